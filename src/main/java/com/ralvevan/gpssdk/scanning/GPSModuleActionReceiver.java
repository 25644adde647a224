/*
 * Restores geofence tracking after the device boots. The work is posted to the main thread, where
 * the module is initialized. For a normal or quick-boot power-on action, tracking then resumes for
 * all deployments.
 */
package com.ralvevan.gpssdk.scanning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.module.ModuleInitializer;

import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SdkLogger;

import java.util.HashSet;
import java.util.Set;

public class GPSModuleActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // onReceive returns at once; the posted Runnable does the work later on the main thread.
        Handler intentHandler = new Handler(Looper.getMainLooper());
        intentHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String action = intent.getAction();
                    SdkLogger.info("ON RECEIVE", "Action : " + action);

                    ModuleInitializer.init(context);

                    if (action.equals(Intent.ACTION_BOOT_COMPLETED) ||
                            action.equals("android.intent.action.QUICKBOOT_POWERON") ||
                            action.equals("com.htc.intent.action.QUICKBOOT_POWERON")) {

                        // Emptying the stored set of active fence ids makes configureGeoFences
                        // treat every configured fence as new, so resumeTracking registers each of
                        // them again.
                        Set<String> fenceIds = new HashSet<>();
                        Preferences.setStringSetPref(
                                "bcnsdk-active-geo-fences", fenceIds);

                        GeofenceManager.getInstance(context).resumeTracking();
                    }

                } catch (Exception e) {
                    SdkLogger.logException(e);
                }
            }
        });
    }
}
