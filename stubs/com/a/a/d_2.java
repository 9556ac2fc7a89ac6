// Stands in for Volley's DefaultRetryPolicy (com.android.volley.DefaultRetryPolicy).
package com.a.a;

import com.android.volley.DefaultRetryPolicy;

public class d_2 extends DefaultRetryPolicy {

    public d_2(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }
}
