package com.selnenix.free.todisk.base;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class RequestQueueManager {

    private static RequestQueue requestQueue;

    /**
     * Throws until initRequestQueue has run.
     */
    public static RequestQueue getRequestQueue() {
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
        // Built as Volley.newRequestQueue builds it; the Volley class needs the Apache HTTP classes, which API 35 lacks.
        requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }
}
