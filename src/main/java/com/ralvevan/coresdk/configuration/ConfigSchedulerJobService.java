/*
 * Background job, run by Firebase JobDispatcher, that syncs the configuration for the deployment
 * id carried in the job extras. onStartJob initialises the core client, registers a
 * ConfigurationListener with ConfigurationManager and starts the fetch, then returns true, so the
 * job stays open until one of the callbacks calls jobFinished. Success finishes the job without a
 * retry. Error 2201 while the network is down finishes it with a retry request. Any other failure
 * starts CoreApiConnector and finishes the job in that connector's callbacks, resetting
 * ConfigurationManager when the stored configuration expiry has passed.
 */
package com.ralvevan.coresdk.configuration;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.ralvevan.coresdk.utils.Preferences;
import com.ralvevan.coresdk.utils.SDKUtils;
import com.ralvevan.coresdk.utils.SdkLogger;

import app.core.CoreClient;
import app.core.SdkException;
import sdk.bootstrap.CoreApiConnector;
import sdk.bootstrap.ResultListener;

public class ConfigSchedulerJobService extends JobService {
    private final static String TAG = "config-sync-scheduler-job";

    /**
     * Gives one tag per deployment id, so jobs for different deployments do not share a tag; for
     * example, 42 gives "config-sync-scheduler-job-42".
     */
    public static String jobTag(long deploymentId) {
        return "config-sync-scheduler-job-" + deploymentId;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        SdkLogger.info(TAG, "Job Started (" + params.getTag() + ")");
        try {
            // initialize sdk
            CoreClient.getInstance(this);

            // A missing extra yields 0, which is then sent to the fetch as the string "0".
            long deploymentId = params.getExtras().getLong("extra-bp-deployment-id", 0L);
            // setup config listener to get notified when config sync is done
            ConfigurationListener configurationListener = new ConfigurationListener() {

                @Override
                public void onSuccess() {
                    try {
                        SdkLogger.info(TAG, "Job Success (" + params.getTag() + ")");
                        // Passing false tells the dispatcher not to reschedule the job.
                        ConfigSchedulerJobService.this.jobFinished(params, false);
                    } catch (Exception e) {
                        SdkLogger.logException(e);
                    }
                }

                @Override
                public void onFailure(SdkException error) {
                    try {
                        SdkLogger.info(TAG, "Job Failed (" + params.getTag() + ")");
                        // connection error while the network is down
                        if (2201 == error.getCode() && !SDKUtils.isNetworkConnected(ConfigSchedulerJobService.this)) {
                            ConfigSchedulerJobService.this.jobFinished(params, true);
                        }
                        // otherwise run the core api connector
                        else {
                            ResultListener listener = new ResultListener() {

                                @Override
                                public void onReady() {
                                    try {
                                        ConfigSchedulerJobService.this.jobFinished(params, false);
                                    } catch (Exception e) {
                                        SdkLogger.logException(e);
                                    }
                                }

                                @Override
                                public void onFailure(SdkException error) {
                                    try {
                                        // The job is finished without a retry before the expiry
                                        // check, so the check runs whatever the result of the
                                        // connector.
                                        ConfigSchedulerJobService.this.jobFinished(params, false);

                                        // check if config has expired
                                        long currentTime = System.currentTimeMillis();
                                        long configExpires = Preferences.getLongPref("bcnsdk-config-sdk-expires", -1L);

                                        // Resets only when an expiry has actually been stored
                                        // (neither the -1 default nor 0) and lies in the past;
                                        // with an expiry of 1000 and a current time of 2000, the
                                        // reset runs.
                                        if (currentTime > configExpires && 0 != configExpires && -1 != configExpires) {
                                            ConfigurationManager.getInstance().reset();
                                        }
                                    } catch (Exception e) {
                                        SdkLogger.logException(e);
                                    }
                                }
                            };
                            CoreApiConnector.attach(listener).start();
                        }
                    } catch (Exception e) {
                        SdkLogger.logException(e);
                    }
                }
            };
            // sync configuration
            // The deployment id is sent as its decimal string.
            ConfigurationManager.register(configurationListener).fetchConfiguration(String.valueOf(deploymentId));

        } catch (Exception e) {
            SdkLogger.logException(e);
            // Returning false reports that no work is pending, since no listener will call
            // jobFinished after the failure.
            return false;
        }

        // True keeps the job alive while the fetch runs asynchronously; each callback path above
        // must end in jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        SdkLogger.info(TAG, "Job Stopped (" + params.getTag() + ")");
        // False asks the dispatcher not to reschedule a job that was stopped early.
        return false;
    }
}
