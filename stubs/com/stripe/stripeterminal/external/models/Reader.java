/*
 * Stand-in for the Stripe Terminal SDK (com.stripe.stripeterminal), which no registry serves: a
 * card reader and payment service. Only the types and members this app calls.
 */
package com.stripe.stripeterminal.external.models;

public class Reader {
    private final String id;
    private final String serialNumber;

    public Reader(String id, String serialNumber) {
        this.id = id;
        this.serialNumber = serialNumber;
    }

    public String getId() {
        return id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
