package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Stand-in for Firebase JobDispatcher's job parameters (the library is not served), over
 * JobScheduler's.
 */
public class JobParameters {
    final android.app.job.JobParameters parameters;

    JobParameters(android.app.job.JobParameters parameters) {
        this.parameters = parameters;
    }

    /** The extras the job was scheduled with. */
    public Bundle getExtras() {
        // Unlike the library, these extras also hold the tag and recurring keys that schedule
        // adds.
        return new Bundle(parameters.getExtras());
    }

    /** The tag. */
    public String getTag() {
        return parameters.getExtras().getString(FirebaseJobDispatcher.EXTRA_TAG);
    }
}
