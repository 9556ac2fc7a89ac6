// Plain stand-in for the Kakao SDK's KakaoSDK: holds the adapter given at init.
package com.kakao.auth;

public class KakaoSDK {
    private static KakaoAdapter adapter;

    public static KakaoAdapter getAdapter() {
        return adapter;
    }

    public static void init(KakaoAdapter kakaoAdapter) {
        adapter = kakaoAdapter;
    }
}
