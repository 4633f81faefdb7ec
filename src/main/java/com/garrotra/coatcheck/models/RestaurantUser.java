/*
 * A restaurant user's profile, weekly hours and service settings, all held as strings. Each
 * weekday has a status plus two open/close pairs, first and second, so a day can have two separate
 * opening spans. Times, flags and charges are strings too, so callers must parse them before
 * comparing or doing arithmetic.
 */
package com.garrotra.coatcheck.models;

import com.google.gson.annotations.SerializedName;

public class RestaurantUser {

    /**
     * Every field here is a String, including status, charge and on/off values.
     */
    public String id, delete_status, created, modified, name, user_id,
            customer_id, booking_status, tuesday_first_opentime,
            tuesday_first_closetime, tuesday_second_opentime, tuesday_second_closetime,
            friday_first_opentime, friday_first_closetime, friday_second_opentime,
            friday_second_closetime, saturday_first_opentime, saturday_first_closetime,
            saturday_second_opentime, saturday_second_closetime, sunday_first_opentime,
            sunday_first_closetime, sunday_second_opentime, sunday_second_closetime,
            thursday_first_closetime, thursday_second_closetime,
            thursday_first_opentime, thursday_second_opentime, monday_first_opentime,
            monday_second_closetime, monday_first_closetime, monday_second_opentime,
            wednesday_first_opentime, wednesday_first_closetime,
            wednesday_second_opentime, wednesday_second_closetime, currency,
            dine_in, close, gratuity, delivery_charge, service_charge_status,
            minimum_order, monday_status, tuesday_status, wednesday_status,
            thursday_status, friday_status, saturday_status, sunday_status, type, status, username, phone,
            email, address, street_address, contact_name, contact_email, contact_address,
            device_id, online_order, restaurant_name, restaurant_about, restaurant_phone, RTC, restaurant_booktable, restaurant_pickup, restaurant_delivery, app_setting;

    /**
     * Gson reads and writes this field under the JSON key restaurant_logo rather than logo_name.
     */
    @SerializedName(value = "restaurant_logo")
    public String logo_name;
}
