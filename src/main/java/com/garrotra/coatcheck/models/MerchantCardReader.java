/*
 * A card reader's identity and connection settings; connectivity, ip and port are all kept as
 * strings.
 */
package com.garrotra.coatcheck.models;

public class MerchantCardReader {

    public String id;
    public String card_reader_id;
    public String name;
    public String merchant_key;
    public String merchant_secret;
    public String serial_number;
    /**
     * Boxed Boolean defaulting to false, so it is null only if set that way.
     */
    public Boolean isUsb = false;
    public String connectivity;
    public String ip;
    public String port;
    public String s_location_id;
    public String s_terminal_id;
}
