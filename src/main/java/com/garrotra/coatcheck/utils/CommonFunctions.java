/*
 * Static helpers for the UI and for dates: hiding or toggling the soft keyboard, showing a
 * snackbar, building a progress dialog, checking connectivity, and parsing or formatting date
 * strings in the device's default locale. The largest, formatUnknownDateTime, converts a date
 * string from one pattern to another. For five known output patterns it also rewrites the day with
 * an English ordinal suffix. The helpers share no state, and each date method builds its own
 * SimpleDateFormat per call, so no formatter is shared between threads.
 */
package com.garrotra.coatcheck.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.garrotra.coatcheck.R;
import com.garrotra.coatcheck.common.Validators;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommonFunctions {

    public static void hideKeyboard(Activity context, View view) {
        // Any failure, such as a null view, is caught and printed, so the call never throws.
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showSnackBar(Context context, View anchorView,
                                    String msg) {
        // With no anchor view nothing is shown; the snackbar needs a view to find its parent
        // layout.
        if (anchorView != null) {
            Snackbar snackbar = Snackbar.make(anchorView, msg, Snackbar.LENGTH_LONG);
            snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.eclipse_color));
            snackbar.show();
        }
    }

    public static void openKeyboard(Activity context, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInputFromWindow flips the keyboard's state, so it hides a keyboard that is
            // already showing.
            imm.toggleSoftInputFromWindow(view.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the dialog but does not show it; the caller must call show() and dismiss().
     */
    public static AlertDialog customProgressDialog(Context context, String message) {
        AlertDialog.Builder progressDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.progress_dialog_layout, null);
        TextView tvMessage = dialogView.findViewById(R.id.tvMessage);
        // With a null or empty message the layout's own text in tvMessage stays.
        if (!Validators.isNullOrEmpty(message)) {
            tvMessage.setText(message);
        }
        progressDialog.setView(dialogView);
        // Not cancelable, so back presses and outside taps do not close it.
        progressDialog.setCancelable(false);
        AlertDialog dialog = progressDialog.create();
        // The transparent background and zero dim leave only the inflated layout visible over the
        // screen.
        dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0);
        return dialog;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected; with no active
        // network it is false.
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    public static String getCurrentTimeFormatted(String desiredFormat) {

        // Uses the device's default locale and time zone for names and the clock.
        SimpleDateFormat dateFormat = new SimpleDateFormat(desiredFormat, Locale.getDefault());

        Date date = new Date();

        return dateFormat.format(date);
    }

    /**
     * Parses dateStr with previousFormat, then formats it with desiredFormat. For the five
     * patterns matched below, ignoring case, the day gets an ordinal suffix and loses its leading
     * zero through the "d" pattern. A day of 05 becomes "5th", 22 becomes "22nd" and 13 becomes
     * "13th". Any other desired pattern returns the plain formatted string.
     */
    public static String formatUnknownDateTime(String dateStr, String previousFormat, String desiredFormat) {
        SimpleDateFormat previousFormatSimple = new SimpleDateFormat(previousFormat, Locale.getDefault());
        SimpleDateFormat desiredFormatSimple = new SimpleDateFormat(desiredFormat, Locale.getDefault());

        Date date;
        String str = null;

        try {
            // A ParseException here skips to the catch while str is still null, so the method
            // returns null.
            date = previousFormatSimple.parse(dateStr);
            str = desiredFormatSimple.format(date);

            // Reparsing the formatted string gives the date used to read the day of month.
            Date date1 = desiredFormatSimple.parse(str);

            if (desiredFormat.equalsIgnoreCase("dd MMM yyyy")) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date1);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                // Days 11 to 18 take "th" however they end; for example 12 takes "th", not "nd".
                if ((day > 10) && (day < 19)) {
                    return new SimpleDateFormat("d'th' MMM yyyy").format(date);
                } else {
                    // Otherwise the last digit decides: 21 gives 1, so "21st"; 23 gives 3, so
                    // "23rd"; 30 gives 0, so "th".
                    int dayInUnits = day % 10;
                    switch (dayInUnits) {
                        case 1:
                            return new SimpleDateFormat("d'st' MMM yyyy").format(date);

                        case 2:
                            return new SimpleDateFormat("d'nd' MMM yyyy").format(date);
                        case 3:
                            return new SimpleDateFormat("d'rd' MMM yyyy").format(date);
                        default:
                            return new SimpleDateFormat("d'th' MMM yyyy").format(date);
                    }
                }
            } else if (desiredFormat.equalsIgnoreCase("dd MMM")) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date1);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                if ((day > 10) && (day < 19)) {
                    return new SimpleDateFormat("d'th' MMM").format(date);
                } else {
                    int dayInUnits = day % 10;
                    switch (dayInUnits) {
                        case 1:
                            return new SimpleDateFormat("d'st' MMM").format(date);

                        case 2:
                            return new SimpleDateFormat("d'nd' MMM").format(date);
                        case 3:
                            return new SimpleDateFormat("d'rd' MMM").format(date);
                        default:
                            return new SimpleDateFormat("d'th' MMM").format(date);
                    }
                }
            } else if (desiredFormat.equalsIgnoreCase("EEE dd MMM")) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date1);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                if ((day > 10) && (day < 19)) {
                    return new SimpleDateFormat("EEE d'th' MMM").format(date);
                } else {
                    int dayInUnits = day % 10;
                    switch (dayInUnits) {
                        case 1:
                            return new SimpleDateFormat("EEE d'st' MMM").format(date);

                        case 2:
                            return new SimpleDateFormat("EEE d'nd' MMM").format(date);
                        case 3:
                            return new SimpleDateFormat("EEE d'rd' MMM").format(date);
                        default:
                            return new SimpleDateFormat("EEE d'th' MMM").format(date);
                    }
                }
            } else if (desiredFormat.equalsIgnoreCase("EEE dd MMM, yyyy")) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date1);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                if ((day > 10) && (day < 19)) {
                    return new SimpleDateFormat("EEE d'th' MMM, yyyy").format(date);
                } else {
                    int dayInUnits = day % 10;
                    switch (dayInUnits) {
                        case 1:
                            return new SimpleDateFormat("EEE d'st' MMM, yyyy").format(date);

                        case 2:
                            return new SimpleDateFormat("EEE d'nd' MMM, yyyy").format(date);
                        case 3:
                            return new SimpleDateFormat("EEE d'rd' MMM, yyyy").format(date);
                        default:
                            return new SimpleDateFormat("EEE d'th' MMM, yyyy").format(date);
                    }
                }
            } else if (desiredFormat.equalsIgnoreCase("EEE dd MMM 'at' hh:mm a")) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date1);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                if ((day > 10) && (day < 19)) {
                    return new SimpleDateFormat("EEE d'th' MMM 'at' hh:mm a").format(date);
                } else {
                    int dayInUnits = day % 10;
                    switch (dayInUnits) {
                        case 1:
                            return new SimpleDateFormat("EEE d'st' MMM 'at' hh:mm a").format(date);

                        case 2:
                            return new SimpleDateFormat("EEE d'nd' MMM 'at' hh:mm a").format(date);
                        case 3:
                            return new SimpleDateFormat("EEE d'rd' MMM 'at' hh:mm a").format(date);
                        default:
                            return new SimpleDateFormat("EEE d'th' MMM 'at' hh:mm a").format(date);
                    }
                }
            } else {
                // Any other desired pattern returns the plain formatted string, without a suffix.
                return str;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // Gives null if the first parse failed, or the plain formatted string if only the
            // reparse failed.
            return str;
        }

    }

    public static Date convertStringDateToDate(String dateStr, String currentFormat) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(currentFormat, Locale.getDefault());

        // If parsing fails, this current time is returned instead, so callers cannot tell a bad
        // string from now.
        Date date = new Date();

        try {
            date = simpleDateFormat.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public static String formatMiliToDesireFormat(long miliTimestamp, String desireFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(desireFormat, Locale.getDefault());
        // format(Object) takes the Long as milliseconds since the epoch and uses the default time
        // zone.
        return sdf.format(miliTimestamp);
    }

}
