// Plain stand-in for the Facebook SDK's FacebookSdk: no Facebook service.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
