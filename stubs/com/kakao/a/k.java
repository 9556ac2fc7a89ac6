// Plain stand-in for the Kakao SDK's KakaoSDK (com.kakao.auth): holds the adapter given at init.
package com.kakao.a;

public class k {
    private static j adapter;

    public static j a() {
        return adapter;
    }

    public static void a(j kakaoAdapter) {
        adapter = kakaoAdapter;
    }
}
