package com.ralvevan.coresdk.logging;

import com.ralvevan.coresdk.utils.LogDatabase;
import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SDKUtils;
import com.ralvevan.coresdk.utils.SdkLogger;

import app.core.CoreClient;
import app.core.SdkException;

/**
 * Handles the spot log upload started by UploadRunnable. It reads the deployment id from the
 * runnable.
 */
class BeaconUploadCallback implements LogUploadCallback {
    final UploadRunnable runnable;

    BeaconUploadCallback(UploadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onSuccess() {
        try {
            SdkLogger.info("LogManager", "Beacon log upload success");
            LogDatabase.getInstance().deleteSucceededSpotLogs();
            // Same per-deployment key that LogWriteTask reads to compute the time since the last
            // upload.
            Preferences.setLongPref(String.format("bcnsdk-log-upload-time-%s", runnable.deploymentId), System.currentTimeMillis());

        } catch (Exception e) {
            SdkLogger.logException(e);
        }
    }

    @Override
    public void onFailure(SdkException e) {
        SdkLogger.error("LogManager", "Beacon log upload failed");
        SdkLogger.logException(e);
        // Only error 2201 while offline releases spot logs. Any other failure, including a null
        // exception, runs the same delete as success.
        if (null != e && 2201 == e.getCode() && !SDKUtils.isNetworkConnected(CoreClient.getInstance(null).context)) {
            LogDatabase.getInstance().releaseSpotLogs();
        } else
            LogDatabase.getInstance().deleteSucceededSpotLogs();
    }
}
