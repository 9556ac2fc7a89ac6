/*
 * Callback that RequestSender uses to report a finished request or a Volley error.
 */
package com.selnenix.free.todisk.network;

import com.android.volley.VolleyError;

public interface RequestListener {

    void onSuccess(Request result);
    void onError(VolleyError error);

}
