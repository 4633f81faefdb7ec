package com.garrotra.coatcheck;

import android.app.Application;
import android.graphics.Bitmap;

import com.androidnetworking.AndroidNetworking;
import com.garrotra.coatcheck.storageutils.MyPreferences;
import com.stripe.stripeterminal.external.callable.Cancelable;

import java.text.DecimalFormat;

/**
 * The application: holds the preferences and the state that screens share while the app runs.
 */
public class MyApp extends Application {

    /**
     * The server's date format, e.g. "2026-12-17T09:30:00Z".
     */
    public static final String PHP_DATE_TIME_FORMAT_ZULU = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Whole numbers only: 1250.0 gives "1250".
     */
    public static final DecimalFormat df = new DecimalFormat("0");

    private static MyApp instance;
    private MyPreferences myPreferences;

    public Bitmap merchantLogo;
    public String currencySymbol = "£";
    public Cancelable cancelableDiscovery;
    public String lastConnectedReader = "";

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        myPreferences = new MyPreferences(this);
        AndroidNetworking.initialize(getApplicationContext());
    }

    public MyPreferences getMyPreferences() {
        return myPreferences;
    }
}
