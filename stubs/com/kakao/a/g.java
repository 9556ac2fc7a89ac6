// Plain stand-in for the Kakao SDK's IApplicationConfig (com.kakao.auth).
package com.kakao.a;

import android.app.Activity;
import android.content.Context;

public interface g {
    Activity a();

    Context b();
}
