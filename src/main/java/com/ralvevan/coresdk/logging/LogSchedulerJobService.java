package com.ralvevan.coresdk.logging;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.ralvevan.coresdk.configuration.ConfigurationManager;
import com.ralvevan.coresdk.configuration.SdkConfiguration;
import com.ralvevan.coresdk.utils.LogDatabase;
import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SDKUtils;
import com.ralvevan.coresdk.utils.SdkLogger;

import app.core.CoreClient;
import app.core.SdkException;

/**
 * Job that uploads the stored logs of a deployment when it is run by the job dispatcher.
 */

public class LogSchedulerJobService extends JobService {
    /**
     * Bundle key for the deployment id. LogManager.scheduleJob writes the same literal, so both
     * places must change together.
     */
    private static final String DEPLOYMENT_ID = "extra-bp-deployment-id";
    private static final String TAG = "log-upload-scheduler-job";
    /**
     * There is one tag per deployment: id 42 gives "log-upload-scheduler-job-42". Scheduling for
     * one deployment cancels and replaces only that deployment's job.
     */
    public static String getJobTag(long deploymentId) {
        return TAG + '-' + deploymentId;
    }
    /**
     * @param jobParameters is a jobDispatcher object which contains information about the job
     * @return true when the job was handled, false when an error occurred
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {

        SdkLogger.info(TAG, "Job Started (" + jobParameters.getTag() + ")");
        try {
            Bundle args = jobParameters.getExtras();
            // A missing extra reads as deployment id 0.
            final long deploymentId = args.getLong(DEPLOYMENT_ID, 0);
            // Called so the client is set up with this service as context before configurations
            // are restored. Later calls such as CoreClient.getInstance(null) rely on this.
            CoreClient.getInstance(this);
            ConfigurationManager configurationManager = ConfigurationManager.getInstance();
            // Configurations are reloaded from storage because the job may run when nothing is
            // held in memory yet.
            configurationManager.restoreConfigurations(this);
            SdkConfiguration configuration = configurationManager.getConfiguration(deploymentId);
            // Without a configuration there is no URL or token. The job finishes here and
            // uploads nothing.
            if (configuration == null) {
                SdkLogger.info(TAG, "Configuration not received yet! " + "(" + jobParameters.getTag() + ")");
                jobFinished(jobParameters, false);
                return true;
            }
            final String sdkAlgorithmUrl = configuration.getLogServerURL();
            // Custom logs go to the log server URL with "SDK_ALGORITHM" replaced by
            // "CUSTOM_SENSE". If the URL lacks that text, both uploads use the same address.
            final String customSenseUrl = configuration.getLogServerURL().replace("SDK_ALGORITHM", "CUSTOM_SENSE");
            final String uploadToken = configuration.getUploadToken();
            SQLiteDatabase database = LogDatabase.getInstance().getWritableDatabase();
            // Both fetches share one transaction. The 0 and 2 match the LogType column values: 0
            // is the column default, and LogWriteTask writes 2 for GPS points.
            database.beginTransaction();
            final String spotLogData = LogDatabase.getInstance().fetchSpotLogs(deploymentId, 0);
            final String customLogData = LogDatabase.getInstance().fetchCustomLogs(deploymentId, 2);
            database.setTransactionSuccessful();
            database.endTransaction();

            if (!TextUtils.isEmpty(spotLogData) || !TextUtils.isEmpty(customLogData)) {

                SdkLogger.info(TAG, "Sending Logs");
                if (!TextUtils.isEmpty(spotLogData)) {
                    SdkLogger.info("LogManager", "Sending Beacon Logs\n" + spotLogData);
                    // The two uploads run independently. Each callback only releases or deletes
                    // its own kind of log, so a failure of one leaves the other alone.
                    LogUploader.getInstance().upload(sdkAlgorithmUrl, uploadToken, deploymentId, spotLogData, new LogUploadCallback() {
                        @Override
                        public void onSuccess() {

                            try {
                                SdkLogger.info(TAG, "Job Success (" + jobParameters.getTag() + ")");
                                jobFinished(jobParameters, false);
                                LogDatabase.getInstance().deleteSucceededSpotLogs();
                                // Stored per deployment under the same key LogWriteTask reads to
                                // compute the time since the last upload.
                                Preferences.setLongPref(String.format("bcnsdk-log-upload-time-%s", deploymentId), System.currentTimeMillis());
                            } catch (Exception e) {
                                SdkLogger.logException(e);
                            }
                        }

                        @Override
                        public void onFailure(SdkException e) {

                            try {
                                SdkLogger.info(TAG, "Job Failed (" + jobParameters.getTag() + ")");
                                jobFinished(jobParameters, false);
                                // Only error 2201 while the device is offline takes the release
                                // path. Any other failure, including a null exception, calls the
                                // same delete as success.
                                if (null != e && 2201 == e.getCode() && !SDKUtils.isNetworkConnected(CoreClient.getInstance(null).context)) {
                                    LogDatabase.getInstance().releaseSpotLogs();
                                } else
                                    LogDatabase.getInstance().deleteSucceededSpotLogs();
                            } catch (Exception exception) {
                                SdkLogger.logException(exception);
                            }
                        }
                    });
                } else {
                    SdkLogger.info(TAG, "No beacon logs to send. Skipping.");
                }
                if (!TextUtils.isEmpty(customLogData)) {
                    SdkLogger.info(TAG, "Sending Custom Logs\n" + customLogData);
                    LogUploader.getInstance().upload(customSenseUrl, uploadToken, deploymentId, customLogData, new LogUploadCallback() {
                        @Override
                        public void onSuccess() {

                            try {
                                SdkLogger.info(TAG, "Job Success (" + jobParameters.getTag() + ")");
                                jobFinished(jobParameters, false);
                                LogDatabase.getInstance().deleteSucceededCustomLogs();
                                Preferences.setLongPref(String.format("bcnsdk-log-upload-time-%s", deploymentId), System.currentTimeMillis());
                            } catch (Exception e) {
                                SdkLogger.logException(e);
                            }
                        }

                        @Override
                        public void onFailure(SdkException e) {

                            try {
                                SdkLogger.info(TAG, "Job Failed (" + jobParameters.getTag() + ")");
                                jobFinished(jobParameters, false);
                                if (null != e && 2201 == e.getCode() && !SDKUtils.isNetworkConnected(CoreClient.getInstance(null).context)) {
                                    LogDatabase.getInstance().releaseCustomLogs();
                                } else
                                    LogDatabase.getInstance().deleteSucceededCustomLogs();
                            } catch (Exception exception) {
                                SdkLogger.logException(exception);
                            }
                        }
                    });
                } else {
                    SdkLogger.info(TAG, "No custom logs to send. Skipping.");
                }
            } else {
                SdkLogger.info(TAG, "Nothing to send. Skipping. (" + jobParameters.getTag() + ")");
                jobFinished(jobParameters, false);
            }
            // Reached as soon as the uploads are started; their results arrive later through the
            // callbacks.
            return true;

        } catch (Exception e) {

            SdkLogger.info(TAG, "Exception : " + e.toString() + " (" + jobParameters.getTag() + ")");
            // On any exception only the spot logs are released; custom logs are left as they are.
            LogDatabase.getInstance().releaseSpotLogs();
            SdkLogger.logException(e);
        }
        return false;
    }

    /**
     * @param jobParameters is a jobDispatcher object which contains job info
     * @return always false
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {

        SdkLogger.info("LogSchedulerJobService", "Job Stopped (" + jobParameters.getTag() + ")");
        // Releases spot logs and returns false in every case.
        LogDatabase.getInstance().releaseSpotLogs();
        return false;
    }
}
