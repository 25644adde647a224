package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;

/**
 * Stand-in for Firebase JobDispatcher's job service (the library is not served), run by
 * JobScheduler. a(r) starts the job and b(r) stops it.
 */
public abstract class s extends JobService {

    public abstract boolean a(r params);

    public abstract boolean b(r params);

    /** The job is done; a recurring job is scheduled again. */
    public final void a(r params, boolean needsReschedule) {
        jobFinished(params.parameters, needsReschedule);
        if (params.parameters.getExtras().getBoolean(e_2.EXTRA_RECURRING)) {
            JobScheduler scheduler = e_2.scheduler(this);
            JobInfo job = scheduler.getPendingJob(params.parameters.getJobId());
            if (job != null) {
                scheduler.schedule(job);
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        return a(new r(params));
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return b(new r(params));
    }
}
