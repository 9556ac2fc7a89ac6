// Stands in for Volley's RequestQueue (com.android.volley.RequestQueue): wraps the real queue; a() is start(), a(k) is add.
package com.a.a;

import com.android.volley.RequestQueue;

public class l {

    private final RequestQueue queue;

    public l(RequestQueue queue) {
        this.queue = queue;
    }

    public void a() {
        queue.start();
    }

    public <T> k<T> a(k<T> request) {
        queue.add(request);
        return request;
    }
}
