package com.selnenix.free.todisk.base;

import android.content.Context;

import com.a.a.a.j;
import com.a.a.l;

public class RequestQueueManager {

    private static l requestQueue;

    /**
     * Throws until initRequestQueue has run.
     */
    public static l getRequestQueue() {
        if (requestQueue != null) {
            return requestQueue;
        } else {
            throw new IllegalStateException("RequestQueue is not initialized.");
        }
    }

    /**
     * <strong>it must be invoked first</strong>
     */
    public static void initRequestQueue(Context context) {
        if (context == null) {
            throw new NullPointerException("context must not be null.");
        }
        // Each call replaces the queue held here.
        requestQueue = j.a(context, new com.a.a.a.a.a_2());
        requestQueue.a();
    }
}
