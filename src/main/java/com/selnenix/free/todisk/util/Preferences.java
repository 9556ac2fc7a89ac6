/*
 * Static facade over one private SharedPreferences file named "Prefs". getInstance() must run
 * before any put or get, because the constructor is what sets the shared prefs and editor statics;
 * until then every call hits null. All writes go through that one shared editor, and each put
 * applies at once. Before HONEYCOMB, string sets are emulated with a length key plus indexed
 * string keys.
 */
package com.selnenix.free.todisk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

public class Preferences {
    static Preferences instance;

    static SharedPreferences prefs;
    static SharedPreferences.Editor editor;

    /**
     * Only the first context matters; Factory converts it to the application context and rejects
     * null.
     */
    public static Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Factory(context).create();
        }

        return instance;
    }

    Preferences(Context context) {
        prefs = context.getSharedPreferences(
                "Prefs", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static void putFloat(String key, float value) {
        editor.putFloat(key, value).apply();
    }

    public static void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        editor.putLong(key, value).apply();
    }

    /**
     * Dispatches on the runtime type. A null value or any other type is silently ignored. A Set is
     * cast unchecked, so non-String elements are not caught here.
     */
    public static void put(String key, Object value) {
        if (value instanceof Boolean) {
            putBoolean(key, ((Boolean) value));
        } else if (value instanceof Integer) {
            putInt(key, ((Integer) value));
        } else if (value instanceof Float) {
            putFloat(key, ((Float) value));
        } else if (value instanceof Long) {
            putLong(key, ((Long) value));
        } else if (value instanceof String) {
            putString(key, String.valueOf(value));
        } else if (value instanceof Set<?>) {
            putStringSet(key, (Set<String>) value);
        }
    }

    public static void putString(String key, String value) {
        editor.putString(key, value).apply();
    }

    @SuppressLint("NewApi")
    public static void putStringSet(String key, Set<String> value) {
        // Older path example: with a stored length of 3 and a new one-element set, it writes
        // key#LENGTH=1 and key[0], then removes key[1] and key[2]. On newer devices a null value
        // removes the key instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editor.putStringSet(key, value);
        } else {
            int stringSetLength = 0;
            if (prefs.contains(key + "#LENGTH")) {
                stringSetLength = prefs.getInt(key + "#LENGTH", -1);
            }

            editor.putInt(key + "#LENGTH", value.size());

            int i = 0;
            for (String aValue : value) {
                editor.putString(key + "[" + i + "]", aValue);
                i++;
            }

            for (; i < stringSetLength; i++) {
                editor.remove(key + "[" + i + "]");
            }
        }

        // apply() writes asynchronously on GINGERBREAD and later; commit() writes synchronously
        // before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public static void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static String getString(String key) {
        return prefs.getString(key, null);
    }

    public static String getStringOr(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * On the older path, the set is rebuilt from the indexed keys when key#LENGTH exists; a
     * missing index adds null. Without that length key, defaultValue is returned unchanged.
     */
    public static Set<String> getStringSet(String key, Set<String> defaultValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return prefs.getStringSet(key, defaultValue);
        } else {
            if (prefs.contains(key + "#LENGTH")) {
                // Workaround for pre-HC's lack of StringSets
                defaultValue = new HashSet<String>();
                int stringSetLength = prefs.getInt(key + "#LENGTH", -1);
                if (stringSetLength >= 0) {
                    for (int i = 0; i < stringSetLength; i++) {
                        defaultValue.add(prefs.getString(key + "[" + i + "]", null));
                    }
                }
            }
        }

        return defaultValue;
    }

    public static boolean getBooleanOr(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * Returns -1 when the key is absent.
     */
    public static int getIntOrNegative(String key) {
        return prefs.getInt(key, -1);
    }

    public static void remove(String key) {
        editor.remove(key).apply();
    }

    static private class Factory {
        private final Context appContext;

        public Factory(Context context) {
            if (context == null) {
                throw new IllegalArgumentException(
                        "Context must not be null.");
            }

            this.appContext = context.getApplicationContext();
        }

        public Preferences create() {
            return new Preferences(appContext);
        }
    }
}
