// Plain stand-in for the Facebook SDK's LoginManager: no Facebook service; a sign-in answers the account a test set.
package com.facebook.login;

import android.app.Activity;

public class LoginManager {
    /** {id, name, image url} of the signed-in account; null = not signed in (tests set it). */
    public static String[] signedInAccount;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /** Sign-in: the account, or null when cancelled / not signed in. */
    public String[] logIn(Activity activity) {
        return signedInAccount;
    }

    public void logOut() {
        signedInAccount = null;
    }
}
