package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's trigger (the library is not served): an execution window
 * in seconds from now.
 */
public class Trigger {
    final int start;
    final int end;

    private Trigger(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * There are no checks here; the library rejects a negative start or an end before the start.
     */
    public static Trigger executionWindow(int start, int end) {
        return new Trigger(start, end);
    }
}
