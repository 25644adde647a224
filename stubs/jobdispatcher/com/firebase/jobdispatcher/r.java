package com.firebase.jobdispatcher;

import android.app.job.JobParameters;
import android.os.Bundle;

/**
 * Stand-in for Firebase JobDispatcher's job parameters (the library is not served), over
 * JobScheduler's.
 */
public class r {
    final JobParameters parameters;

    r(JobParameters parameters) {
        this.parameters = parameters;
    }

    /** The extras the job was scheduled with. */
    public Bundle a() {
        return new Bundle(parameters.getExtras());
    }

    /** The tag. */
    public String c() {
        return parameters.getExtras().getString(e_2.EXTRA_TAG);
    }
}
