// Plain stand-in for the Kakao SDK's LogoutResponseCallback.
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {
    public abstract void onCompleteLogout();
}
