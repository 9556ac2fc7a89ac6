// Stands in for Volley's VolleyError (com.android.volley.VolleyError); carries the real error as its cause.
package com.a.a;

import com.android.volley.VolleyError;

public class r extends VolleyError {

    public r(Throwable cause) {
        super(cause);
    }
}
