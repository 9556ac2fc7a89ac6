// Stands in for Volley's TimeoutError (com.android.volley.TimeoutError).
package com.a.a;

public class q extends r {

    public q(Throwable cause) {
        super(cause);
    }
}
