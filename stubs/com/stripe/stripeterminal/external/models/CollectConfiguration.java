/*
 * Stand-in for the Stripe Terminal SDK (com.stripe.stripeterminal), which no registry serves: a
 * card reader and payment service. Only the types and members this app calls.
 */
package com.stripe.stripeterminal.external.models;

public class CollectConfiguration {

    public static class Builder {
        public CollectConfiguration build() {
            return new CollectConfiguration();
        }
    }
}
