/*
 * Persists the app's session and device settings in one private SharedPreferences file. Model
 * objects (merchant, businesses, logged-in restaurant user, device registration, default card
 * reader) are stored as Gson JSON strings under fixed keys and rebuilt on read. Plain values such
 * as country, printer, tokens, serial number and battery level are stored directly. Instances
 * opened with the same file name share the same stored data, so a value saved through one instance
 * can be read through another. Reads give null, an empty string or a fixed default for a key that
 * was never written, and logout clears the whole file.
 */
package com.garrotra.coatcheck.storageutils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.garrotra.coatcheck.common.Validators;
import com.garrotra.coatcheck.models.DeviceRegistration;
import com.garrotra.coatcheck.models.Merchant;
import com.garrotra.coatcheck.models.MerchantBusinesses;
import com.garrotra.coatcheck.models.MerchantCardReader;
import com.garrotra.coatcheck.models.RestaurantUser;

import java.util.HashMap;
import java.util.Map;

public class MyPreferences {

    private static final String KEY_COUNTRY = "selected_country";
    /**
     * Opened once in the constructor and used by every getter and setter below.
     */
    private SharedPreferences myPreferences;
    private String KEY_MERCHANT_CARD_READER = "cardreader_details";
    private String KEY_CARD_READER_RESTART = "card_reader_restart";
    private String KEY_LOGGED_IN_USER = "logged_in_restaurant";
    private String KEY_PRINTER = "printer";
    private String KEY_MERCHANT_BUSINESSES = "merchant_businesses";
    private String KEY_MERCHANT = "merchant";
    /**
     * Name of the preferences file; changing it would leave values saved under the old name
     * unreachable.
     */
    private String PREFERENCE_SETTINGS = "coatCheck";
    private String KEY_DEVICE_ID = "device_id";

    public MyPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app.
        myPreferences = context.getSharedPreferences(PREFERENCE_SETTINGS, Context.MODE_PRIVATE);
    }

    public void saveMerchant(Merchant merchant) {
        if (myPreferences != null) {
            // apply updates the in-memory copy at once and writes to disk in the background, so a
            // get right after this already sees the new value.
            myPreferences.edit().putString(KEY_MERCHANT, new Gson().toJson(merchant)).apply();
        }
    }

    public Merchant getLoggedInMerchant() {
        if (myPreferences != null) {
            String custom = myPreferences.getString(KEY_MERCHANT, null);

            // A missing key and an empty string both count as no merchant, so Gson is never handed
            // empty input.
            if (Validators.isNullOrEmpty(custom)) {
                return null;
            } else {
                // Gson maps JSON fields to class fields by name, so renaming a Merchant field
                // leaves that field unset when older stored JSON is read.
                return new Gson().fromJson(custom, Merchant.class);
            }
        } else {
            return null;
        }
    }

    public void saveMerchantBusinesses(MerchantBusinesses businesses) {
        if (myPreferences != null) {
            myPreferences.edit().putString(KEY_MERCHANT_BUSINESSES, new Gson().toJson(businesses)).apply();
        }
    }

    public MerchantBusinesses getMerchantBusinesses() {
        if (myPreferences != null) {
            String custom = myPreferences.getString(KEY_MERCHANT_BUSINESSES, null);

            if (Validators.isNullOrEmpty(custom)) {
                return null;
            } else {
                return new Gson().fromJson(custom, MerchantBusinesses.class);
            }
        } else {
            return null;
        }
    }

    public void saveSelectedCountry(String country) {
        if (myPreferences != null) {
            myPreferences.edit().putString(KEY_COUNTRY, country).apply();
        }
    }

    public String getSelectedCountry() {
        if (myPreferences != null) {
            // Gives "UK" when no country was ever saved, but a saved empty string comes back as
            // null.
            String val = myPreferences.getString(KEY_COUNTRY, "UK");

            if (Validators.isNullOrEmpty(val)) {
                return null;
            } else {
                return val;
            }
        } else {
            return null;
        }
    }

    public void saveDefaultPrinter(String printer) {
        if (myPreferences != null) {
            myPreferences.edit().putString(KEY_PRINTER, printer).apply();
        }
    }

    public String getDefaultPrinter() {
        if (myPreferences != null) {
            String custom = myPreferences.getString(KEY_PRINTER, null);

            if (Validators.isNullOrEmpty(custom)) {
                return null;
            } else {
                return custom;
            }
        } else {
            return null;
        }
    }

    public void saveLoggedInRestaurant(RestaurantUser restaurant) {
        if (myPreferences == null) return;
        // A null user leaves the previously saved user in place instead of overwriting it.
        if (restaurant == null) return;

        SharedPreferences.Editor myEditor = myPreferences.edit();

        Gson gson = new Gson();
        String json = gson.toJson(restaurant);
        myEditor.putString(KEY_LOGGED_IN_USER, json);
        myEditor.apply();
    }

    public RestaurantUser getLoggedInRestaurant() {
        if (myPreferences != null) {
            String custom = myPreferences.getString(KEY_LOGGED_IN_USER, null);

            if (Validators.isNullOrEmpty(custom)) {
                return null;
            } else {
                return new Gson().fromJson(custom, RestaurantUser.class);
            }
        } else {
            return null;
        }
    }

    public void logoutMerchant() {
        if (myPreferences != null) {
            // clear removes every key in the file, not only merchant data: tokens, device id,
            // country, printer and card reader settings all go too.
            myPreferences.edit().clear().apply();
        }
    }

    /**
     * Same effect as logoutMerchant: the whole file is emptied.
     */
    public void logout() {
        if (myPreferences != null) {
            myPreferences.edit().clear().apply();
        }
    }


    public void saveBusinessId(String businessId) {
        SharedPreferences.Editor prefsEditor = myPreferences.edit();
        // Stored under "id", which getBusinessToken() sends as the "business-id" header.
        prefsEditor.putString("id", businessId);
        prefsEditor.apply();
    }

    public String getBusinessId() {
        return myPreferences.getString("id", null);
    }

    public void savePaymentTheme(String themeP) {
        myPreferences.edit().putString("payment_theme", themeP).apply();
    }

    public String getPaymentTheme() {
        // Gives "theme1" until a theme is saved.
        return myPreferences.getString("payment_theme", "theme1");
    }

    public void saveDeviceRegistration(DeviceRegistration device) {
        if (myPreferences != null) {
            myPreferences.edit().putString("device", new Gson().toJson(device)).apply();
        }
    }

    public DeviceRegistration getDeviceRegistration() {
        if (myPreferences != null) {
            String custom = myPreferences.getString("device", null);

            if (Validators.isNullOrEmpty(custom)) {
                return null;
            } else {
                return new Gson().fromJson(custom, DeviceRegistration.class);
            }
        }
        return null;
    }


    public void saveCardReaderConnect(String cardReaderconnect) {
        myPreferences.edit().putString("cardReader__", cardReaderconnect).apply();
    }

    public String getCardReaderConnect() {
        // These three getters give "" rather than null when nothing was saved.
        return myPreferences.getString("cardReader__", "");
    }


    public void saveSerialNumber(String serial) {
        myPreferences.edit().putString("serial_number", serial).apply();
    }

    public String getSerialNumber() {
        return myPreferences.getString("serial_number", "");
    }


    public void saveLocationId(String locationId) {
        myPreferences.edit().putString("locationId__", locationId).apply();
    }

    public String getLocationId() {
        return myPreferences.getString("locationId__", "");
    }


    public void saveIsUsb(boolean isUsb) {
        myPreferences.edit().putBoolean("is_usb_enable", isUsb).apply();
    }

    public boolean getIsUbEnableStatus() {
        return myPreferences.getBoolean("is_usb_enable", false);
    }

    public void saveReStartFromCardReader(boolean isRestartFromCardReader) {
        if (myPreferences != null) {
            // commit writes synchronously and returns only after the write finishes, unlike the
            // apply used by the other setters.
            myPreferences.edit().putBoolean(KEY_CARD_READER_RESTART, isRestartFromCardReader).commit();
        }
    }

    public boolean isReStartFromCardReader() {
        if (myPreferences != null) {
            return myPreferences.getBoolean(KEY_CARD_READER_RESTART, false);
        } else {
            return false;
        }
    }

    public void setAndroidDeviceId(String deviceId) {
        if (myPreferences != null) {
            myPreferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
    }


    public String getAndroidDeviceId() {
        if (myPreferences != null) {
            return myPreferences.getString(KEY_DEVICE_ID, null);
        } else {
            return null;
        }
    }

    /**
     * Reads any string key; the map version below uses it for the two token keys.
     */
    public String getBusinessToken(String key) {
        return myPreferences.getString(key, null);
    }

    /**
     * Adds a header only when its value is non-null: with a business id saved but no tokens, the
     * map holds just "business-id". HashMap iteration order is not fixed.
     */
    public Map<String, String> getBusinessToken() {

        String xToken = getBusinessToken("x-token");
        String xRefreshToken = getBusinessToken("x-refresh-token");
        String businessId = getBusinessId();

        Map<String, String> headers = new HashMap<>();

        if (businessId != null) {
            headers.put("business-id", businessId);
        }
        if (xToken != null) {
            headers.put("x-token", xToken);
        }
        if (xRefreshToken != null) {
            headers.put("x-refresh-token", xRefreshToken);
        }

        return headers;
    }

    public void saveBusinessToken(String xToken, String xRefreshToken) {
        SharedPreferences.Editor prefsEditor = myPreferences.edit();
        // Passing null for a token removes that key; both writes go out in one apply.
        prefsEditor.putString("x-token", xToken);
        prefsEditor.putString("x-refresh-token", xRefreshToken);
        prefsEditor.apply();
    }

    public void saveBatteryLevel(float level) {
        myPreferences.edit().putFloat("terminal_battery_level", level).apply();
    }

    public float getBatteryLevel() {
        // 0f until a battery level is saved.
        return myPreferences.getFloat("terminal_battery_level", 0f);
    }

    public MerchantCardReader getDefaultCardReader() {
        if (myPreferences != null) {
            String custom = myPreferences.getString(KEY_MERCHANT_CARD_READER, null);

            if (Validators.isNullOrEmpty(custom)) {
                return null;
            } else {
                return new Gson().fromJson(custom, MerchantCardReader.class);
            }
        } else {
            return null;
        }
    }

    public void saveDefaultCardReader(MerchantCardReader cardReader) {
        if (myPreferences != null) {
            // Written under the same key that getDefaultCardReader reads.
            myPreferences.edit().putString(KEY_MERCHANT_CARD_READER, new Gson().toJson(cardReader)).apply();
        }
    }

}
