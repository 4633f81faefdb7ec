/*
 * Shows short or long Toast messages; each method does nothing when given null.
 */
package com.garrotra.coatcheck.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    /**
     * The Activity overloads post to the UI thread, so they can be called from a background
     * thread.
     */
    public static void makeToast(Activity activity, String message) {
        if (activity != null)
            activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    public static void makeLongToast(Activity activity, String message) {
        if (activity != null)
            activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }
    /**
     * The Context overloads show the toast on the calling thread, which must have a Looper, such
     * as the main thread.
     */
    public static void makeToast(Context context, String message) {
        if (context != null)
           Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void makeLongToast(Context context, String message) {
        if (context != null)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a long Toast, exactly as makeLongToast(Activity, String) does.
     */
    public static void makeSnackToast(Activity activity, String message) {
        if (activity != null)
            activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }
}
