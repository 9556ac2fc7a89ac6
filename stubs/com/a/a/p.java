// Stands in for Volley's ServerError (com.android.volley.ServerError).
package com.a.a;

public class p extends r {

    public p(Throwable cause) {
        super(cause);
    }
}
