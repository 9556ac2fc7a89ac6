// Stands in for Volley's Response (com.android.volley.Response): b_2 is Response.Listener (a = onResponse),
// a_2 is Response.ErrorListener (a = onErrorResponse, given Volley's error as an r, q or p).
package com.a.a;

import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class m {

    public interface b_2<T> extends Response.Listener<T> {
        void a(T response);

        @Override
        default void onResponse(T response) {
            a(response);
        }
    }

    public interface a_2 extends Response.ErrorListener {
        void a(r error);

        @Override
        default void onErrorResponse(VolleyError error) {
            a(error instanceof r ? (r) error
                    : error instanceof TimeoutError ? new q(error)
                    : error instanceof ServerError ? new p(error) : new r(error));
        }
    }
}
