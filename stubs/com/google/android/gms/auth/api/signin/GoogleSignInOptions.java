// Plain stand-in for Google Play services' GoogleSignInOptions: no Google service.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestIdToken(String clientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        /**
         * Drops requestIdToken and requestEmail, which Play services' options keep.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
