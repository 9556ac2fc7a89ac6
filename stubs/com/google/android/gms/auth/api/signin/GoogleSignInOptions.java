// Plain stand-in for Google Play services' GoogleSignInOptions: no Google service.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /** DEFAULT_SIGN_IN */
    public static final GoogleSignInOptions d = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        /** requestIdToken */
        public Builder a(String clientId) {
            return this;
        }

        /** requestEmail */
        public Builder b() {
            return this;
        }

        /** build */
        public GoogleSignInOptions d() {
            return new GoogleSignInOptions();
        }
    }
}
