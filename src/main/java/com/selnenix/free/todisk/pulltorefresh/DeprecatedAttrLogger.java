/*
 * Writes a warning under the PullToRefresh log tag that names a deprecated attribute and the
 * attribute to use instead.
 */
package com.selnenix.free.todisk.pulltorefresh;

import android.util.Log;

public class DeprecatedAttrLogger {
    public static void logDeprecatedAttr(String oldName, String newName) {
        Log.w("PullToRefresh", "You're using the deprecated " + oldName + " attr, please switch over to " + newName);
    }

}
