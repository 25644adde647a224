/*
 * This class extends JobScheduler's JobService, while the library's JobService is a plain
 * android.app.Service.
 */
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

/**
 * Stand-in for Firebase JobDispatcher's job service (the library is not served), run by
 * JobScheduler.
 */
public abstract class JobService extends android.app.job.JobService {

    public abstract boolean onStartJob(JobParameters params);

    public abstract boolean onStopJob(JobParameters params);

    /** The job is done; a recurring job is scheduled again. */
    public final void jobFinished(JobParameters params, boolean needsReschedule) {
        jobFinished(params.parameters, needsReschedule);
        if (params.parameters.getExtras().getBoolean(FirebaseJobDispatcher.EXTRA_RECURRING)) {
            JobScheduler scheduler = FirebaseJobDispatcher.scheduler(this);
            JobInfo job = scheduler.getPendingJob(params.parameters.getJobId());
            if (job != null) {
                scheduler.schedule(job);
            }
        }
    }

    @Override
    public boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new JobParameters(params));
    }

    @Override
    public boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new JobParameters(params));
    }
}
