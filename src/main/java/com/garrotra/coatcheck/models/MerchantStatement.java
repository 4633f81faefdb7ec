/*
 * A statement record with string dates and a float net_total defaulting to 0.
 */
package com.garrotra.coatcheck.models;

public class MerchantStatement {

    public String id;
    public String transaction_type;
    public String from_date;
    public String to_date;
    public float net_total;
}
