package com.ralvevan.coresdk.logging;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ralvevan.coresdk.configuration.SdkConfiguration;
import com.ralvevan.coresdk.utils.LogDatabase;
import com.ralvevan.coresdk.utils.SdkLogger;

/**
 * Uploads one deployment's stored spot and custom logs. It runs on the main thread when posted by
 * LogWriteTask.
 */
class UploadRunnable implements Runnable {
    final SdkConfiguration config;
    final long deploymentId;

    UploadRunnable(LogManager.LogWriteTask task, SdkConfiguration configuration, long deploymentId) {
        this.config = configuration;
        this.deploymentId = deploymentId;
    }

    @Override
    public void run() {
        try {
            String sdkAlgorithmUrl = config.getLogServerURL();
            // Same URL rule as the job service: "SDK_ALGORITHM" becomes "CUSTOM_SENSE".
            String customSenseUrl = config.getLogServerURL().replace("SDK_ALGORITHM", "CUSTOM_SENSE");
            String token = config.getUploadToken();

            SQLiteDatabase database = LogDatabase.getInstance().getWritableDatabase();
            // Both fetches share one transaction; type 0 selects spot logs and type 2 custom logs.
            database.beginTransaction();
            String spotLogData = LogDatabase.getInstance().fetchSpotLogs(deploymentId, 0);
            String customLogData = LogDatabase.getInstance().fetchCustomLogs(deploymentId, 2);
            database.setTransactionSuccessful();
            database.endTransaction();

            if (!TextUtils.isEmpty(spotLogData)) {
                SdkLogger.info("LogManager", "Sending Beacon Logs\n" + spotLogData);
                LogUploader.getInstance().upload(sdkAlgorithmUrl, token, deploymentId, spotLogData, new BeaconUploadCallback(this));
            } else {
                SdkLogger.info("LogManager", "No beacon logs to send. Skipping.");
            }

            if (!TextUtils.isEmpty(customLogData)) {
                SdkLogger.info("LogManager", "Sending Custom Logs\n" + customLogData);
                LogUploader.getInstance().upload(customSenseUrl, token, deploymentId, customLogData, new CustomUploadCallback(this));
            } else {
                SdkLogger.info("LogManager", "No custom logs to send. Skipping.");
            }
        } catch (Exception e) {
            // Exceptions are only logged; no rows are released here.
            SdkLogger.logException(e);
        }

    }
}
