// Plain stand-in for the Kakao SDK's AuthType.
package com.kakao.auth;

public enum AuthType {
    KAKAO_LOGIN_ALL
}
