// Plain stand-in for the Naver login SDK's OAuthLogin: no Naver service; a sign-in answers the account a test set.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

public class OAuthLogin {
    /** {id, name, image url} of the signed-in account; null = not signed in (tests set it). */
    public static String[] signedInAccount;
    private static final OAuthLogin instance = new OAuthLogin();

    public static OAuthLogin getInstance() {
        return instance;
    }

    /** Sign-in: the account, or null when cancelled / not signed in. */
    public String[] logIn(Activity activity) {
        return signedInAccount;
    }

    public void logout(Context context) {
        signedInAccount = null;
    }
}
