package com.garrotra.coatcheck.network;

public class ApiEndPoints {
    /**
     * The business's server. A setting, the system property coatcheck.base_url, points runs and
     * tests at their own server; without it the app talks to this machine.
     */
    public static final String BASE_URL = System.getProperty("coatcheck.base_url", "http://localhost:8080/api/");

    public static final String SIGN_IN = BASE_URL + "merchant/login";
    public static final String coat_ticket_create = BASE_URL + "coat_ticket/create";
    public static final String COAT_TICKET_LIST = BASE_URL + "coat_ticket/list";
    public static final String MERCHANT_REPORT_SUMMARY = BASE_URL + "coat_ticket/report_summary";
    public static final String CONNECTION_TOKEN = BASE_URL + "stripe/connection_token";
    public static final String PAYMENT_INTENT = BASE_URL + "stripe/payment_intent";
    public static final String CAPTURE_PAYMENT_INTENT = BASE_URL + "stripe/capture_payment_intent";
    public static final String QR_PAYMENT = BASE_URL + "qr_payment/create";
}
