package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's trigger (the library is not served): an execution window
 * in seconds from now.
 */
public class y {
    final int start;
    final int end;

    private y(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static y a(int start, int end) {
        return new y(start, end);
    }
}
