/*
 * Forwards a runnable to View.postOnAnimation so it runs on the next animation frame; the class
 * targets Jelly Bean, which has that method.
 */
package com.selnenix.free.todisk.pulltorefresh;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AnimationCompat {
    public static void postOnAnimation(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }

}
