/*
 * Lazily creates one Volley request queue bound to the application context and shares it.
 * HttpManager, in the same package, cancels and adds requests through it.
 */
package app.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;

public class RequestQueue {
    private static volatile RequestQueue instance;
    private com.android.volley.RequestQueue queue;

    private RequestQueue(Context context) {
        this.queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Only the first call's context is used; later contexts are ignored once the queue exists.
     */
    public static RequestQueue getInstance(Context context) {
        if (instance == null) {
            synchronized (RequestQueue.class) {
                if (instance == null)
                    instance = new RequestQueue(context);
            }
        }
        return instance;
    }

    protected com.android.volley.RequestQueue getQueue() {
        return queue;
    }

    protected <T> void add(Request<T> request) {
        queue.add(request);
    }
}
