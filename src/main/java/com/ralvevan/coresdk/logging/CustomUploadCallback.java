package com.ralvevan.coresdk.logging;

import com.ralvevan.coresdk.utils.LogDatabase;
import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SDKUtils;
import com.ralvevan.coresdk.utils.SdkLogger;

import app.core.CoreClient;
import app.core.SdkException;

/**
 * Handles the custom log upload started by UploadRunnable. It reads the deployment id from the
 * runnable.
 */
class CustomUploadCallback implements LogUploadCallback {
    final UploadRunnable runnable;

    CustomUploadCallback(UploadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onSuccess() {
        try {
            SdkLogger.info("LogManager", "Custom log upload success");
            LogDatabase.getInstance().deleteSucceededCustomLogs();
            // Shares the upload time key with spot logs, so either kind succeeding updates it.
            Preferences.setLongPref(String.format("bcnsdk-log-upload-time-%s", runnable.deploymentId), System.currentTimeMillis());
        } catch (Exception e) {
            SdkLogger.logException(e);
        }
    }

    @Override
    public void onFailure(SdkException e) {
        SdkLogger.error("LogManager", "Custom log upload failed");
        SdkLogger.logException(e);
        // Only error 2201 while offline releases custom logs. Any other failure, including a null
        // exception, runs the same delete as success.
        if (null != e && 2201 == e.getCode() && !SDKUtils.isNetworkConnected(CoreClient.getInstance(null).context)) {
            LogDatabase.getInstance().releaseCustomLogs();
        } else
            LogDatabase.getInstance().deleteSucceededCustomLogs();
    }
}
