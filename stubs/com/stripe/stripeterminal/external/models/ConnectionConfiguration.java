/*
 * Stand-in for the Stripe Terminal SDK (com.stripe.stripeterminal), which no registry serves: a
 * card reader and payment service. Only the types and members this app calls.
 */
package com.stripe.stripeterminal.external.models;

public abstract class ConnectionConfiguration {

    public static class BluetoothConnectionConfiguration extends ConnectionConfiguration {
        public BluetoothConnectionConfiguration(String locationId) {
        }
    }

    public static class UsbConnectionConfiguration extends ConnectionConfiguration {
        public UsbConnectionConfiguration(String locationId) {
        }
    }

    public static class LocalMobileConnectionConfiguration extends ConnectionConfiguration {
        public LocalMobileConnectionConfiguration(String locationId) {
        }
    }
}
