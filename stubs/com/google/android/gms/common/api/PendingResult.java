// Plain stand-in for Google Play services' PendingResult: the result is already there.
package com.google.android.gms.common.api;

public class PendingResult {
    /** Answers at once. */
    public void setResultCallback(ResultCallback<Status> callback) {
        callback.onResult(new Status());
    }
}
