/*
 * Stand-in for the Stripe Terminal SDK (com.stripe.stripeterminal), which no registry serves: a
 * card reader and payment service. Only the types and members this app calls.
 */
package com.stripe.stripeterminal.external.models;

/**
 * A payment as the reader knows it: its id and where it stands (requires_payment_method,
 * requires_confirmation, then requires_capture; the server captures it).
 */
public class PaymentIntent {
    private final String id;
    public String status;

    public PaymentIntent(String id, String status) {
        this.id = id;
        this.status = status;
    }

    public String getId() {
        return id;
    }
}
