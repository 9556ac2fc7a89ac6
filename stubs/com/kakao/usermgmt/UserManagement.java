// Plain stand-in for the Kakao SDK's UserManagement: no Kakao service; a sign-in answers the account a test set.
package com.kakao.usermgmt;

import android.app.Activity;

import com.kakao.usermgmt.callback.LogoutResponseCallback;

public class UserManagement {
    /** {id, name, image url} of the signed-in account; null = not signed in (tests set it). */
    public static String[] signedInAccount;

    /** Sign-in: the account, or null when cancelled / not signed in. */
    public static String[] logIn(Activity activity) {
        return signedInAccount;
    }

    public static void requestLogout(LogoutResponseCallback callback) {
        signedInAccount = null;
        callback.onCompleteLogout();
    }
}
