// Plain stand-in for the Kakao SDK's KakaoAdapter (com.kakao.auth).
package com.kakao.a;

public abstract class j {
    public abstract i b();

    public abstract g a();
}
