// Plain stand-in for Google Play services' Auth: no Google service.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public class Auth {
    /** GOOGLE_SIGN_IN_API */
    public static final Object f = new Object();
    /** GoogleSignInApi */
    public static final GoogleSignInApi k = new GoogleSignInApi();
}
