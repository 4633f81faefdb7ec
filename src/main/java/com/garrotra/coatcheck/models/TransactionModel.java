/*
 * A card payment record; amounts and dates are strings, and checked defaults to false.
 */
package com.garrotra.coatcheck.models;

public class TransactionModel {
    public String id;
    public String card_number;
    public String total;
    public String payment_type;
    public String created;
    public String status;
    public String payment_date;
    public String brand;
    public String card_brand;
    public String payment_method;
    public String order_grand_total;
    /**
     * Starts false and is the only non-string field.
     */
    public boolean checked;
}
