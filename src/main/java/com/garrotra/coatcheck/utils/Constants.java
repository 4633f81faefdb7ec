/*
 * Holds shared string keys and two int codes; only PERMISSION_CODE_LOCATION is final, so the other
 * static fields can be reassigned at runtime.
 */
package com.garrotra.coatcheck.utils;

public class Constants {
    public static String TOTAL_AMOUNT_FOR_ARGUMENT = "total_amount_for_argument";
    public static String TYPE = "type";
    public static String TAPTOPAY = "TAPTOPAY";
    public static String IS_TAP2_PAY = "is_tap2_pay";
    public static String CARD_READER_MESSAGE = "card_reader_status";
    public static String PAID_TICKET = "paid_ticket";
    public static final int PERMISSION_CODE_LOCATION = 99;
    public static int CODE_WEBVIEW_INTENT = 14;
}
