// Stands in for Volley's Request (com.android.volley.Request) under its obfuscated name; a(d_2) is setRetryPolicy.
package com.a.a;

import com.android.volley.Request;

public abstract class k<T> extends Request<T> {

    public k(int method, String url, m.a_2 errorListener) {
        super(method, url, errorListener);
    }

    public Request<?> a(d_2 retryPolicy) {
        return setRetryPolicy(retryPolicy);
    }
}
