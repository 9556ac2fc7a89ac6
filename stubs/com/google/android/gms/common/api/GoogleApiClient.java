// Plain stand-in for Google Play services' GoogleApiClient: no Google service.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** enableAutoManage */
        public Builder a(Activity activity, OnConnectionFailedListener listener) {
            return this;
        }

        /** addApi */
        public Builder a(Object api, GoogleSignInOptions options) {
            return this;
        }

        /** build */
        public GoogleApiClient b() {
            return new GoogleApiClient();
        }
    }
}
