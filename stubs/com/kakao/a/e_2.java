// Plain stand-in for the Kakao SDK's AuthType (com.kakao.auth).
package com.kakao.a;

public enum e_2 {
    KAKAO_LOGIN_ALL
}
