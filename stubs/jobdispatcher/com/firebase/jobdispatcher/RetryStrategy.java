/*
 * Only the exponential default exists here; the library also offers DEFAULT_LINEAR.
 */
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;

/**
 * Stand-in for Firebase JobDispatcher's retry strategy (the library is not served).
 */
public class RetryStrategy {
    /** Exponential back-off starting at 30 seconds. */
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(JobInfo.BACKOFF_POLICY_EXPONENTIAL, 30000L);

    final int policy;
    final long initialBackoffMs;

    private RetryStrategy(int policy, long initialBackoffMs) {
        this.policy = policy;
        this.initialBackoffMs = initialBackoffMs;
    }
}
