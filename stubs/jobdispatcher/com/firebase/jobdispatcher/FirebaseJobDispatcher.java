/*
 * schedule and cancel return nothing here, while the library's versions return an int result code.
 */
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/**
 * Stand-in for Firebase JobDispatcher (the library is not served), scheduling on Android's own
 * JobScheduler. A tag maps to one job id, so a job with the same tag replaces the earlier one.
 */
public class FirebaseJobDispatcher {
    static final String EXTRA_TAG = "jobdispatcher-tag";
    static final String EXTRA_RECURRING = "jobdispatcher-recurring";

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.context = driver.context;
    }

    static JobScheduler scheduler(Context context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Cancels the job with this tag. */
    public void cancel(String tag) {
        scheduler(context).cancel(tag.hashCode());
    }

    /** A new job builder. */
    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job: its window becomes the minimum latency and the deadline. */
    public void schedule(Job job) {
        JobScheduler scheduler = scheduler(context);
        if (!job.replaceCurrent && scheduler.getPendingJob(job.tag.hashCode()) != null) {
            return;
        }
        PersistableBundle extras = new PersistableBundle();
        for (String key : job.extras.keySet()) {
            Object value = job.extras.get(key);
            if (value instanceof Long) {
                extras.putLong(key, (Long) value);
            } else if (value instanceof String) {
                extras.putString(key, (String) value);
            }
        }
        extras.putString(EXTRA_TAG, job.tag);
        extras.putBoolean(EXTRA_RECURRING, job.recurring);

        JobInfo.Builder builder = new JobInfo.Builder(job.tag.hashCode(), new ComponentName(context, job.service))
                .setMinimumLatency(job.trigger.start * 1000L)
                .setOverrideDeadline(job.trigger.end * 1000L)
                .setPersisted(job.lifetime == 2)
                .setBackoffCriteria(job.retry.initialBackoffMs, job.retry.policy)
                .setExtras(extras);
        // Only constraint 2 is applied here; the library also honours its unmetered-network,
        // charging and idle constraints.
        for (int constraint : job.constraints) {
            if (constraint == 2) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            }
        }
        scheduler.schedule(builder.build());
    }
}
