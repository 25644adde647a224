package app.net;

import android.content.Context;

import c.b.a.o;
import c.b.a.w.n;

/**
 * One queue per process. It is built from the application context of the first caller, and later
 * context arguments are ignored.
 */
public class RequestQueue {
    private static volatile RequestQueue instance;
    private o queue;

    private RequestQueue(Context context) {
        this.queue = n.a(context.getApplicationContext());
    }

    public static RequestQueue getInstance(Context context) {
        if (instance == null) {
            synchronized (RequestQueue.class) {
                if (instance == null)
                    instance = new RequestQueue(context);
            }
        }
        return instance;
    }

    protected o getQueue() {
        return queue;
    }

    protected <T> void add(c.b.a.n<T> request) {
        queue.a(request);
    }
}
