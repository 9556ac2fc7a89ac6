// Plain stand-in for Google Play services' PendingResult: the result is already there.
package com.google.android.gms.common.api;

public class PendingResult {
    /** setResultCallback: answers at once. */
    public void a(ResultCallback<Status> callback) {
        callback.onResult(new Status());
    }
}
