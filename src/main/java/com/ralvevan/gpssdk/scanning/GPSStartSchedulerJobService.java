/*
 * Runs the one-off job that GeofenceManager.scheduleJob queues for a deployment's next daily start
 * time, and starts tracking that deployment when the job fires.
 */
package com.ralvevan.gpssdk.scanning;

import android.os.Bundle;

import app.module.ModuleInitializer;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.ralvevan.coresdk.utils.SdkLogger;

public class GPSStartSchedulerJobService extends JobService {

    /**
     * There is one tag per deployment, so scheduling again for the same id replaces its pending
     * job.
     */
    public static String getJobTag(long deploymentId) {
        return "gps-start-scheduler-job-" + deploymentId;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        SdkLogger.info("gps-start-scheduler-job", "Job Started (" + params.getTag() + ")");

        try {
            ModuleInitializer.init(this);

            Bundle jobBundle = params.getExtras();
            // A job without this extra gives id 0, for which startTracking does nothing unless a
            // configuration exists for 0.
            long deploymentId = jobBundle.getLong("extra-bp-deployment-id", 0L);

            // startTracking queues the next start job itself, so each run sets up the following
            // day's.
            GeofenceManager.getInstance(this).startTracking(deploymentId);

            jobFinished(params, false);
            return true;

        } catch (Exception e) {
            SdkLogger.logException(e);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        SdkLogger.info("gps-start-scheduler-job", "Job Stopped (" + params.getTag() + ")");
        return false;
    }
}
