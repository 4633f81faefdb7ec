/*
 * A merchant business's settings and service flags as public fields, with no behaviour of its own.
 * TicketTypeSelection uses name to build each new ticket_number. The card_readers list holds
 * MerchantCardReader entries and stays null until assigned.
 */
package com.garrotra.coatcheck.models;

import java.util.ArrayList;

public class MerchantBusinesses {

    public String id;
    public String type;
    public String name;
    public String access_number;
    public String admin_password;
    public String supervisor_password;
    public String address;
    public String restaurant_id;
    public String statement_descriptor;
    public String statement_description;
    public String email;
    public String image;
    public String image_url;
    public String pouch_weight;
    public boolean pouch_service;
    public boolean qr_permission = false;
    public boolean load_wallet;
    public String finance_user_id;
    public String finance_user_phone_number;
    public boolean issuing_service;
    public boolean epos_service;
    public boolean connect_service;
    public boolean online_service;
    public boolean merchant_service;
    public String s_account_id;
    public String s_location_id;
    public ArrayList<MerchantCardReader> card_readers;
    public boolean send_receipt;
    public boolean tip;
    public String thumb_url;
    public String created_at;
    public boolean load_bank = false;
    /**
     * The two print settings are strings, not booleans, defaulting to "true" for merchant and
     * "false" for customer, so readers must compare text.
     */
    public String auto_merchant_print = "true";
    public String auto_customer_print = "false";
    /**
     * Held as a float, so a version with more than one dot cannot be stored here.
     */
    public float android_partner_app_version;
    public boolean print_logo;
    public String header_a;
    public String footer_a;
    public String header_b;
    public String footer_b;
}
