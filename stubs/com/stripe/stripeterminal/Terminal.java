/*
 * Stand-in for the Stripe Terminal SDK (com.stripe.stripeterminal), which no registry serves: a
 * card reader and payment service. Only the types and members this app calls. Discovery finds one
 * simulated reader (over Bluetooth only while the device's Bluetooth is on; otherwise the scan
 * times out); connecting fetches a connection token through the app's ConnectionTokenProvider;
 * the simulated card is presented a second after the reader asks for it, unless that is canceled.
 * Callbacks arrive on a worker thread, not the main one.
 */
package com.stripe.stripeterminal;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.callable.Cancelable;
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback;
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider;
import com.stripe.stripeterminal.external.callable.DiscoveryListener;
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback;
import com.stripe.stripeterminal.external.callable.ReaderCallback;
import com.stripe.stripeterminal.external.callable.ReaderListener;
import com.stripe.stripeterminal.external.callable.TerminalListener;
import com.stripe.stripeterminal.external.models.CollectConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionTokenException;
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration;
import com.stripe.stripeterminal.external.models.PaymentIntent;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.SimulatorConfiguration;
import com.stripe.stripeterminal.external.models.TerminalException;
import com.stripe.stripeterminal.external.models.TerminalException.TerminalErrorCode;
import com.stripe.stripeterminal.log.LogLevel;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Terminal {
    private static Terminal instance;

    private final ConnectionTokenProvider tokenProvider;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile Reader connectedReader;
    private Discovery discovery;
    private int readersFound;

    private Terminal(ConnectionTokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * The TerminalListener passed here is never kept or called, so no connection or payment status
     * change reaches it, where the real SDK reports both to it. Calling initTerminal a second time
     * fails with UNEXPECTED_OPERATION.
     */
    public static synchronized Terminal initTerminal(Context context, LogLevel logLevel, ConnectionTokenProvider tokenProvider, TerminalListener listener) throws TerminalException {
        if (instance != null)
            throw new TerminalException(TerminalErrorCode.UNEXPECTED_OPERATION, "Terminal is already initialized");
        instance = new Terminal(tokenProvider);
        return instance;
    }

    public static Terminal getInstance() {
        if (instance == null) throw new IllegalStateException("initTerminal must be called first");
        return instance;
    }

    public void setTerminalListener(TerminalListener terminalListener) {
        // the simulated reader never drops its connection: there is nothing to report to it
    }

    public Reader getConnectedReader() {
        return connectedReader;
    }

    public void setSimulatorConfiguration(SimulatorConfiguration configuration) {
        // the simulated reader always presents a card: there is nothing to configure
    }

    /**
     * Runs until a reader is connected, the scan times out or the returned Cancelable cancels it;
     * callback hears which.
     */
    public synchronized Cancelable discoverReaders(DiscoveryConfiguration configuration, DiscoveryListener listener, Callback callback) {
        Discovery found = new Discovery(callback);
        discovery = found;
        boolean bluetooth = configuration instanceof DiscoveryConfiguration.BluetoothDiscoveryConfiguration;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth && (adapter == null || !adapter.isEnabled())) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> found.finish(new TerminalException(
                    TerminalErrorCode.BLUETOOTH_SCAN_TIMED_OUT, "No reader found within " + configuration.timeout + " seconds")),
                    configuration.timeout * 1000L);
        } else {
            String transport = bluetooth ? "bluetooth" : configuration instanceof DiscoveryConfiguration.UsbDiscoveryConfiguration ? "usb" : "phone";
            readersFound++;
            Reader reader = new Reader("tmr_simulated_" + transport + "_" + readersFound, "SIM-" + transport.toUpperCase() + "-" + readersFound);
            worker.execute(() -> listener.onUpdateDiscoveredReaders(Collections.singletonList(reader)));
        }
        return found;
    }

    public void connectBluetoothReader(Reader reader, ConnectionConfiguration.BluetoothConnectionConfiguration configuration, ReaderListener listener, ReaderCallback callback) {
        // The reader listener and the configuration are both ignored. The real SDK sends reader
        // prompts and update events to the ReaderListener and uses the configuration's location
        // when it connects. Here no prompt or update is ever sent.
        connect(reader, callback);
    }

    public void connectUsbReader(Reader reader, ConnectionConfiguration.UsbConnectionConfiguration configuration, ReaderListener listener, ReaderCallback callback) {
        connect(reader, callback);
    }

    public void connectLocalMobileReader(Reader reader, ConnectionConfiguration.LocalMobileConnectionConfiguration configuration, ReaderCallback callback) {
        connect(reader, callback);
    }

    /**
     * There is no check for a reader that is already connected. A second connect replaces the
     * first reader, where the real SDK fails with ALREADY_CONNECTED_TO_READER. The token fetched
     * from the provider is never looked at: any successful fetch connects.
     */
    private synchronized void connect(Reader reader, ReaderCallback callback) {
        if (discovery != null) discovery.finish(null);
        worker.execute(() -> tokenProvider.fetchConnectionToken(new ConnectionTokenCallback() {
            @Override
            public void onSuccess(String token) {
                connectedReader = reader;
                callback.onSuccess(reader);
            }

            @Override
            public void onFailure(ConnectionTokenException e) {
                callback.onFailure(new TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, e.getMessage()));
            }
        }));
    }

    public void disconnectReader(Callback callback) {
        worker.execute(() -> {
            if (connectedReader == null) {
                callback.onFailure(new TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected"));
            } else {
                connectedReader = null;
                callback.onSuccess();
            }
        });
    }

    /**
     * A client secret is the intent's id, "_secret_" and a key.
     */
    public void retrievePaymentIntent(String clientSecret, PaymentIntentCallback callback) {
        // Nothing is fetched from a server. The intent is built only from the id cut from the
        // secret, with a fixed status of requires_payment_method, whatever the server holds. The
        // real SDK retrieves the intent from Stripe. For "pi_7_secret_x", "_secret_" is found at
        // index 4, so the id is "pi_7". A secret that starts with "_secret_" or lacks it fails.
        worker.execute(() -> {
            int end = clientSecret.indexOf("_secret_");
            if (end <= 0)
                callback.onFailure(new TerminalException(TerminalErrorCode.INVALID_CLIENT_SECRET, "Invalid client secret"));
            else
                callback.onSuccess(new PaymentIntent(clientSecret.substring(0, end), "requires_payment_method"));
        });
    }

    /**
     * The reader waits for the simulated card, which comes a second later unless the returned
     * Cancelable cancels the collection first.
     */
    public Cancelable collectPaymentMethod(PaymentIntent paymentIntent, PaymentIntentCallback callback, CollectConfiguration configuration) {
        Collection collection = new Collection(paymentIntent, callback);
        new Handler(Looper.getMainLooper()).postDelayed(() -> collection.finish(null), 1000);
        return collection;
    }

    /**
     * Only the status moves, from requires_confirmation to requires_capture. No payment is sent
     * anywhere, where the real SDK submits the collected card to Stripe to authorize it.
     */
    public void confirmPaymentIntent(PaymentIntent paymentIntent, PaymentIntentCallback callback) {
        advance(paymentIntent, "requires_confirmation", "requires_capture", callback);
    }

    private void advance(PaymentIntent paymentIntent, String from, String to, PaymentIntentCallback callback) {
        worker.execute(() -> {
            if (connectedReader == null) {
                callback.onFailure(new TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected"));
            } else if (!from.equals(paymentIntent.status)) {
                callback.onFailure(new TerminalException(TerminalErrorCode.UNEXPECTED_OPERATION, "The payment intent's status is " + paymentIntent.status));
            } else {
                paymentIntent.status = to;
                callback.onSuccess(paymentIntent);
            }
        });
    }

    /**
     * Ends once: with success when a reader is connected, otherwise with the error that stopped it.
     */
    private class Discovery implements Cancelable {
        private final Callback callback;
        private boolean done;

        Discovery(Callback callback) {
            this.callback = callback;
        }

        synchronized void finish(TerminalException e) {
            if (done) return;
            done = true;
            worker.execute(() -> {
                if (e == null) callback.onSuccess();
                else callback.onFailure(e);
            });
        }

        @Override
        public void cancel(Callback cancelCallback) {
            finish(new TerminalException(TerminalErrorCode.CANCELED, "Discovery canceled"));
            worker.execute(cancelCallback::onSuccess);
        }
    }

    /**
     * Ends once: with the card collected, or with the error that stopped it.
     */
    private class Collection implements Cancelable {
        private final PaymentIntent paymentIntent;
        private final PaymentIntentCallback callback;
        private boolean done;

        Collection(PaymentIntent paymentIntent, PaymentIntentCallback callback) {
            this.paymentIntent = paymentIntent;
            this.callback = callback;
        }

        synchronized void finish(TerminalException e) {
            if (done) return;
            done = true;
            if (e == null) advance(paymentIntent, "requires_payment_method", "requires_confirmation", callback);
            else worker.execute(() -> callback.onFailure(e));
        }

        @Override
        public void cancel(Callback cancelCallback) {
            finish(new TerminalException(TerminalErrorCode.CANCELED, "Collection canceled"));
            worker.execute(cancelCallback::onSuccess);
        }
    }
}
