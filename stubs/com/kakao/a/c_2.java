// Plain stand-in for the Kakao SDK's ApprovalType (com.kakao.auth).
package com.kakao.a;

public enum c_2 {
    INDIVIDUAL
}
