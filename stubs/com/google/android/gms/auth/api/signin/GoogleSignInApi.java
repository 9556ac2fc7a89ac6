// Plain stand-in for Google Play services' GoogleSignInApi (the type of Auth.GoogleSignInApi): no Google service;
// a sign-in answers the account a test set.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class GoogleSignInApi {
    /** {id, name, image url} of the signed-in account; null = not signed in (tests set it). */
    public static String[] signedInAccount;

    /** Sign-in: the account, or null when cancelled / not signed in. */
    public String[] logIn(Activity activity) {
        return signedInAccount;
    }

    public PendingResult signOut(GoogleApiClient client) {
        signedInAccount = null;
        return new PendingResult();
    }
}
