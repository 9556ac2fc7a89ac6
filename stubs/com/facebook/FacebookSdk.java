// Plain stand-in for the Facebook SDK's FacebookSdk: no Facebook service.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    /** sdkInitialize */
    public static void a(Context context) {
    }
}
