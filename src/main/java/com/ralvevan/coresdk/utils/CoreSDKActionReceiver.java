/*
 * Receives system and SDK broadcasts and acts on them on the main thread. When Bluetooth turns off
 * it stops active scans, and when Bluetooth turns on or a resume-scan broadcast arrives it resumes
 * them. A connectivity broadcast with a network present is only logged.
 */
package com.ralvevan.coresdk.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import app.core.CoreClient;

import com.ralvevan.blesdk.scanning.ScanManager;

public class CoreSDKActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The work is posted to the main looper, so the scan manager is always called from the
        // main thread and only after onReceive has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Any exception is caught and logged, including the null pointer thrown when an
                // intent has no action, so a bad broadcast cannot escape the posted task.
                try {
                    String action = intent.getAction();
                    SdkLogger.info("ON RECEIVE", "Action : " + action);
                    CoreClient.getInstance(context);
                    if ((action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || action.equals("com.ralvevan.NET_AVAILABLE")) && SDKUtils.isNetworkConnected(context)) {
                        SdkLogger.info("BaseSDKActionReceiver", "Connected to network. Nothing to do.");
                    }
                    // Bluetooth going off stops the active scans and keeps them for resuming;
                    // Bluetooth on, or a restarted scan service, resumes them.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // An intent without the Bluetooth state extra reads it as ERROR, which matches
                    // neither STATE_OFF nor STATE_ON. Non-Bluetooth actions therefore reach only
                    // the resume-scan check.
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) && state == BluetoothAdapter.STATE_OFF) {
                        ScanManager.getInstance().stopActiveScans(2002);
                    } else if ((action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) && state == BluetoothAdapter.STATE_ON)
                            || action.equals("com.ralvevan.beaconplusbasesdk.RESUME_SCAN")) {
                        ScanManager.getInstance().resumeActiveScans();
                    }

                } catch (Exception e) {
                    SdkLogger.logException(e);
                }
            }
        });
    }
}
