package com.firebase.jobdispatcher;

import android.app.job.JobInfo;

/**
 * Stand-in for Firebase JobDispatcher's retry strategy (the library is not served).
 */
public class x {
    /** Exponential back-off starting at 30 seconds. */
    public static final x d = new x(JobInfo.BACKOFF_POLICY_EXPONENTIAL, 30000L);

    final int policy;
    final long initialBackoffMs;

    private x(int policy, long initialBackoffMs) {
        this.policy = policy;
        this.initialBackoffMs = initialBackoffMs;
    }
}
