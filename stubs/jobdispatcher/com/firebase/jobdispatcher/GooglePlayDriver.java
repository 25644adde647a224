/*
 * Unlike the library's driver, this one checks no Google Play availability.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

/**
 * Stand-in for Firebase JobDispatcher's driver (the library is not served): it only holds the
 * context whose JobScheduler runs the jobs.
 */
public class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}
