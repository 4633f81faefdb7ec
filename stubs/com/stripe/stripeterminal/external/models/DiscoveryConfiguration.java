/*
 * Stand-in for the Stripe Terminal SDK (com.stripe.stripeterminal), which no registry serves: a
 * card reader and payment service. Only the types and members this app calls.
 */
package com.stripe.stripeterminal.external.models;

/**
 * How to look for readers: over Bluetooth or USB for at most timeout seconds, or this phone
 * itself for Tap to Pay.
 */
public abstract class DiscoveryConfiguration {
    public final int timeout;
    public final boolean isSimulated;

    DiscoveryConfiguration(int timeout, boolean isSimulated) {
        this.timeout = timeout;
        this.isSimulated = isSimulated;
    }

    public static class BluetoothDiscoveryConfiguration extends DiscoveryConfiguration {
        public BluetoothDiscoveryConfiguration(int timeout, boolean isSimulated) {
            super(timeout, isSimulated);
        }
    }

    public static class UsbDiscoveryConfiguration extends DiscoveryConfiguration {
        public UsbDiscoveryConfiguration(int timeout, boolean isSimulated) {
            super(timeout, isSimulated);
        }
    }

    public static class LocalMobileDiscoveryConfiguration extends DiscoveryConfiguration {
        public LocalMobileDiscoveryConfiguration(boolean isSimulated) {
            super(0, isSimulated);
        }
    }
}
