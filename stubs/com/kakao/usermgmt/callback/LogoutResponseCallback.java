// Plain stand-in for the Kakao SDK's LogoutResponseCallback; d() = onCompleteLogout.
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {
    public abstract void d();
}
