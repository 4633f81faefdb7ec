/*
 * Thin wrappers over android.util.Log that log only while logEnabled is true, using the fixed TAG
 * unless a tag is passed.
 */
package com.garrotra.coatcheck.utils;

import android.util.Log;

public class LogUtils {
    private static String TAG = "####";
    /**
     * Private and set to true with no setter, so every call logs.
     */
    private static boolean logEnabled = true;

    public static void e(String string) {
        if (logEnabled)
            Log.e(TAG, string);
    }

    public static void d(String tag, String string) {
        if (logEnabled)
            Log.d(tag, string);
    }

    public static void d(String string) {
        if (logEnabled)
            Log.d(TAG, string);
    }

    public static void w(String tag, String string) {
        if (logEnabled)
            Log.w(tag, string);

    }

    public static void w(String string) {
        if (logEnabled)
            Log.w(TAG, string);

    }

    public static void e(String... strings) {
        if (logEnabled)
            Log.e(TAG, StringAppender(strings));
    }


    /**
     * Joins the parts in order with no separator; a null part appears as the text "null".
     */
    public static String StringAppender(String... strings) {
        StringBuilder sb = new StringBuilder();
        for (String str :
                strings) {
            sb.append(str);
        }
        return sb.toString();
    }

}
