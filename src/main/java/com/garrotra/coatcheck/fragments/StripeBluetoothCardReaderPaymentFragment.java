/*
 * Runs one card-present payment through the Stripe Terminal SDK inside a dialog. It gets Bluetooth
 * permissions, initializes the Terminal, then either reuses the connected reader or discovers and
 * connects one, and asks the backend for a PaymentIntent that it collects, confirms and captures.
 * Each step starts the next from its success callback. Status text goes out as local broadcasts,
 * which the dialog's own receiver turns into message text and button visibility. The outcome
 * reaches the caller through DialogDismissDataListener, and state shared across steps sits in the
 * fragment fields and in MyApp, mainly lastConnectedReader and the card reader's s_terminal_id.
 */
package com.garrotra.coatcheck.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.stripe.stripeterminal.Terminal;
import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.callable.Cancelable;
import com.stripe.stripeterminal.external.callable.DiscoveryListener;
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback;
import com.stripe.stripeterminal.external.callable.ReaderCallback;
import com.stripe.stripeterminal.external.callable.ReaderListener;
import com.stripe.stripeterminal.external.callable.TerminalListener;
import com.stripe.stripeterminal.external.models.BatteryStatus;
import com.stripe.stripeterminal.external.models.CollectConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionConfiguration;
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration;
import com.stripe.stripeterminal.external.models.PaymentIntent;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.ReaderDisplayMessage;
import com.stripe.stripeterminal.external.models.ReaderEvent;
import com.stripe.stripeterminal.external.models.ReaderInputOptions;
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate;
import com.stripe.stripeterminal.external.models.SimulateReaderUpdate;
import com.stripe.stripeterminal.external.models.SimulatedCard;
import com.stripe.stripeterminal.external.models.SimulatorConfiguration;
import com.stripe.stripeterminal.external.models.TerminalException;
import com.stripe.stripeterminal.log.LogLevel;
import com.garrotra.coatcheck.MyApp;
import com.garrotra.coatcheck.R;
import com.garrotra.coatcheck.adapters.CardReaderAdapter;
import com.garrotra.coatcheck.common.CustomTerminalEventListener;
import com.garrotra.coatcheck.common.CustomTokenProvider;
import com.garrotra.coatcheck.common.Validators;
import com.garrotra.coatcheck.interfaces.DialogDismissDataListener;
import com.garrotra.coatcheck.models.ApiError;
import com.garrotra.coatcheck.models.MerchantBusinesses;
import com.garrotra.coatcheck.models.MerchantCardReader;
import com.garrotra.coatcheck.network.ApiEndPoints;
import com.garrotra.coatcheck.utils.Constants;
import com.garrotra.coatcheck.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the TerminalListener from initialize onward, so it hears about unexpected disconnects.
 * It is passed as the ReaderListener only on the USB and Bluetooth connect paths, so update,
 * display and battery callbacks come from those readers and not from a local mobile one.
 */
public class StripeBluetoothCardReaderPaymentFragment extends DialogFragment implements ReaderListener, TerminalListener {
    private ProgressBar pbLoading;
    private TextView tvMessage;
    private MaterialButton btnCancel, btnConfirm, btnReStart;
    private DialogDismissDataListener dialogDismissListener;
    /**
     * Amount in major currency units. generatePaymentIntentParams multiplies it by 100 before
     * formatting, so 12.5 is sent as the formatted form of 1250.
     */
    private Float amount;
    /**
     * Deserialized from the JSON argument in onViewCreated. Its s_terminal_id is overwritten with
     * the id of the connected reader before any backend request is built.
     */
    private MerchantCardReader cardReader;
    private RecyclerView rvReaders;
    private CardReaderAdapter cardReaderAdapter;
    /**
     * Handle returned by discoverReaders. onDismiss cancels it so that scanning stops with the
     * dialog. initialize cancels the separate myApp.cancelableDiscovery instead.
     */
    private Cancelable cancelableDiscovery;
    /**
     * Set while the SDK waits for a card. onDismiss cancels it, which ends that wait with a
     * CANCELED failure.
     */
    private Cancelable cancelableCollect;
    /**
     * Read from preferences when the fragment is constructed. Its id goes to the token provider
     * and into both request bodies, and its s_account_id chooses the transaction_type.
     */
    private MerchantBusinesses merchantBusinesses = MyApp.getInstance().getMyPreferences().getMerchantBusinesses();
    boolean readersFound = false;
    boolean readerSelectionDisplayed = false;
    /**
     * Backing list handed to CardReaderAdapter. Discovery replaces its contents through
     * updateReaders when no reader matches the configured serial number.
     */
    private ArrayList<Object> cardReaderObjects = new ArrayList<>();
    private LinearLayout llReaderView, llLoaderView;
    /**
     * When true, discovery and connection use the local mobile configuration, ahead of the USB
     * preference and the Bluetooth default.
     */
    private boolean isTapToPay;
    /**
     * Status value for retryable failures. The receiver answers it by showing the restart button
     * and hiding Cancel and the spinner.
     */
    private static final int RE_DISCOVER = 101;
    /**
     * Set in initViews. sendMessage uses it as the broadcast context, so no message can be sent
     * before initViews has run.
     */
    private MyApp myApp;
    /**
     * Set to true only when initialize disconnects a reader of a different connectivity, so that
     * onUnexpectedReaderDisconnect stays silent for that disconnect. Each initialize resets it to
     * false.
     */
    private boolean isReaderDisconnectedManually = false;

    @Override
    public void onStart() {
        super.onStart();
        // Widens the dialog window to the full screen width while its height follows the content.
        // This must run in onStart, once the dialog window exists.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A Bundle cannot hold the reader model, so it is stored as a Gson JSON string and parsed back
     * in onViewCreated. The amount and the tap-to-pay flag go in as plain values.
     */
    public static StripeBluetoothCardReaderPaymentFragment getInstance(MerchantCardReader cardReader, float amount, boolean isTapToPay) {
        StripeBluetoothCardReaderPaymentFragment fragment = new StripeBluetoothCardReaderPaymentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("card_reader", new Gson().toJson(cardReader));
        bundle.putFloat("amount", amount);
        bundle.putBoolean(Constants.TAPTOPAY, isTapToPay);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The listener is held only in this field and not in the arguments. onDismiss clears it after
     * its final call.
     */
    public void setDialogDismissListener(DialogDismissDataListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_stripe_bluetooth_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered before any step can broadcast, so the first "Discovering readers..." text
        // reaches tvMessage. onDismiss unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter(Constants.CARD_READER_MESSAGE));
        // Arguments must be read before initViews, because the adapter's click handler and every
        // later step use cardReader.
        if (getArguments() != null) {
            cardReader = new Gson().fromJson(getArguments().getString("card_reader"), MerchantCardReader.class);
            amount = getArguments().getFloat("amount");
            isTapToPay = getArguments().getBoolean(Constants.TAPTOPAY, false);
        }


        // Order matters: initViews builds the views that the receiver and discovery touch and also
        // calls enableBluetooth, then askForPermission starts initialize directly or after the
        // permission result with code 100.
        initViews(view);
        setListeners();
        askForPermission();
    }


    /**
     * <h2>initViews</h2>
     * <p>
     * This method is use to initialise views
     *
     * @param view - contains instance of root view
     */
    private void initViews(@NonNull View view) {
        myApp = MyApp.getInstance();
        pbLoading = view.findViewById(R.id.pbLoading);
        tvMessage = view.findViewById(R.id.tvMessage);
        btnCancel = view.findViewById(R.id.btnCancel);
        btnConfirm = view.findViewById(R.id.btnConfirm);
        btnReStart = view.findViewById(R.id.btnReStart);
        llReaderView = view.findViewById(R.id.llReadersView);
        llLoaderView = view.findViewById(R.id.llLoaderView);
        llReaderView.setVisibility(View.GONE);
        rvReaders = view.findViewById(R.id.rvCardReaders);
        rvReaders.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter list holds plain Objects, so only Reader items react to a click. A chosen
        // reader brings the loader view back and is connected with the configured location id.
        cardReaderAdapter = new CardReaderAdapter(cardReaderObjects, (position, data) -> {
            if (data instanceof Reader) {
                llLoaderView.setVisibility(View.VISIBLE);
                llReaderView.setVisibility(View.GONE);
                connectReader((Reader) data, cardReader.s_location_id);
            }
        });
        rvReaders.setAdapter(cardReaderAdapter);
        // Cancel stays hidden until a status 2 message makes it visible.
        btnCancel.setVisibility(View.GONE);

        enableBluetooth();

    }

    private void enableBluetooth() {
        try {
            // The SDK check keeps the request to Android 12 and later. The result of this request,
            // code 2, does not start initialize; only code 100 does.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
            } else {
                // On Android 12 and later the adapter comes from BluetoothManager, on older
                // versions from the default adapter. Bluetooth is switched on only when it is off.
                // Any exception, such as from a device without an adapter, is caught and printed.
                BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    bluetoothAdapter = bluetoothManager.getAdapter();
                } else {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * <h2>setListeners</h2>
     * <p>
     * This method is use to setup listeners
     */
    private void setListeners() {
        // Cancel only dismisses; onDismiss does the cancellation and unregistering.
        btnCancel.setOnClickListener(v -> {
            dismissAllowingStateLoss();
        });

        // Tapping the message copies its current text, such as a terminal error code and message,
        // to the clipboard.
        tvMessage.setOnClickListener(view -> {
            ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("label", tvMessage.getText().toString());
            clipboardManager.setPrimaryClip(clipData);
        });

        // The flag is saved to preferences before the process is killed, so it is the only state
        // that carries over into the restarted app.
        btnReStart.setOnClickListener(view -> {
            MyApp.getInstance().getMyPreferences().saveReStartFromCardReader(true);
            triggerRebirth(requireContext());
        });
    }

    /**
     * Builds a restart-task intent for the launcher component, starts it and then exits the
     * process with status 0. The new process begins with no Terminal initialized and no reader
     * connected.
     */
    public static void triggerRebirth(Context context) {
        Intent intent = Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
        context.startActivity(intent);
        Runtime.getRuntime().exit(0);
    }

    private void turnOnOffDeviceBluetooth() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.disable();
            }
            new Handler(Objects.requireNonNull(Looper.myLooper())).postDelayed(() -> {
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                }
            }, 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initialize() {
        try {
            // Stops any discovery still held on MyApp before the Terminal is touched.
            if (myApp.cancelableDiscovery != null)
                myApp.cancelableDiscovery.cancel(callback);
            // The Terminal is initialized once per process. Later calls only log, so the token
            // provider and event listener from the first initialization stay in place.
            if (!Terminal.isInitialized()) {
                Terminal.initTerminal(getActivity().getApplicationContext(), LogLevel.VERBOSE, new CustomTokenProvider(cardReader.s_location_id, merchantBusinesses.id), new CustomTerminalEventListener(getActivity()));
            } else {
                LogUtils.e("Terminal already initialized");
            }
        } catch (TerminalException e) {
            LogUtils.e("Terminal Error::" + e.getErrorMessage());
            if (dialogDismissListener != null)
                dialogDismissListener.onDialogDismiss("Location services are required in order to initialize the Terminal", "", "", false, false);
            dismissAllowingStateLoss();
            return;
        }
        // The listener is set again on every call because each dialog is a new fragment instance.
        Terminal.getInstance().setTerminalListener(this);
        Reader connectedReader = Terminal.getInstance().getConnectedReader();
        isReaderDisconnectedManually = false;
        // An existing connection is reused only when myApp.lastConnectedReader matches this card
        // reader's connectivity, ignoring case. A match skips discovery and goes straight to the
        // payment intent.
        if (connectedReader != null) {
            if (myApp.lastConnectedReader.equalsIgnoreCase(cardReader.connectivity)) {
                requireActivity().runOnUiThread(() -> {
                    this.stripeReader = connectedReader;
                    cardReader.s_terminal_id = connectedReader.getId();
                    createPaymentIntent();
                });
            } else {
                // The flag is raised before the disconnect, so the SDK's disconnect report is not
                // shown as unexpected. Discovery starts at once, without waiting for
                // disConnectCallback.
                isReaderDisconnectedManually = true;
                Terminal.getInstance().disconnectReader(disConnectCallback);
                myApp.lastConnectedReader = "";
                discoverReaders();
            }
        } else
            discoverReaders();
    }

    /**
     * Clears lastConnectedReader again when the disconnect succeeds. A failure is only logged.
     */
    final Callback disConnectCallback = new Callback() {
        @Override
        public void onSuccess() {
            LogUtils.e("On success");
            myApp.lastConnectedReader = "";
        }

        @Override
        public void onFailure(@NonNull TerminalException e) {
            LogUtils.e("on failure: " + e.getErrorMessage());

        }
    };


    /**
     * Shared completion callback for cancelling discovery and card collection. Both outcomes are
     * only logged.
     */
    final Callback callback = new Callback() {
        @Override
        public void onSuccess() {
            LogUtils.e("On success");
        }

        @Override
        public void onFailure(@NonNull TerminalException e) {
            LogUtils.e("on failure: " + e.getErrorMessage());
        }
    };

    /**
     * Passed as the completion callback of discoverReaders, so its onFailure is where discovery
     * ends in error. CANCELED comes from onDismiss and is only logged, a Bluetooth scan timeout
     * offers the restart button, and any other error shows its message with Cancel.
     */
    final Callback cancelDiscoveryCallback = new Callback() {
        @Override
        public void onSuccess() {
            LogUtils.e("On success");
        }

        @Override
        public void onFailure(@NonNull TerminalException e) {
            if (e.getErrorCode() == TerminalException.TerminalErrorCode.CANCELED) {
                LogUtils.e("on CANCELED: " + e.getErrorMessage());
            } else if (e.getErrorCode() == TerminalException.TerminalErrorCode.BLUETOOTH_SCAN_TIMED_OUT) {
                sendMessage("Discovering readers taking more time than expected, Please Retry.", RE_DISCOVER);
            } else {
                sendMessage("" + e.getErrorMessage(), 2);
            }
            LogUtils.e("on failure: " + e.getErrorMessage());
        }
    };


    /**
     * Android 12 and later need both BLUETOOTH_SCAN and BLUETOOTH_CONNECT before discovery. Both
     * are requested with code 100 through the fragment, so the result reaches this class's
     * onRequestPermissionsResult. Older versions initialize straight away.
     */
    private void askForPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //ver = 31
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 100);
                } else
                    initialize();
            } else {
                initialize();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void discoverReaders() {
        try {
            LogUtils.e("Discovering Readers");
            // The simulator configuration is applied only when isSimulated is true, and the same
            // flag is passed into every discovery configuration below.
            if (isSimulated) {
                SimulatorConfiguration simulatorConfiguration = new SimulatorConfiguration(SimulateReaderUpdate.RANDOM, new SimulatedCard("4242424242424242"), 0L);
                Terminal.getInstance().setSimulatorConfiguration(simulatorConfiguration);
            }
            sendMessage("Discovering readers...", 0);
            DiscoveryConfiguration discoveryConfiguration;
            // The discovery type chosen here must match the connect call chosen in connectReader.
            // Both check isTapToPay first, then the USB preference, with Bluetooth as the default.
            // The 30 is the discovery timeout given to the SDK.
            if (isTapToPay) {
                discoveryConfiguration = new DiscoveryConfiguration.LocalMobileDiscoveryConfiguration(isSimulated);
            } else if (MyApp.getInstance().getMyPreferences().getIsUbEnableStatus()) {
                discoveryConfiguration = new DiscoveryConfiguration.UsbDiscoveryConfiguration(30, isSimulated);
            } else {
                discoveryConfiguration = new DiscoveryConfiguration.BluetoothDiscoveryConfiguration(30, isSimulated);
            }
            cancelableDiscovery = Terminal.getInstance().discoverReaders(discoveryConfiguration, new DiscoveryListener() {
                @Override
                public void onUpdateDiscoveredReaders(@NonNull List<Reader> list) {
                    LogUtils.e("TERMINAL:::Discovery result::" + list.size());
                    getActivity().runOnUiThread(() -> {
                        // With exactly one reader found, it is connected at once, without checking
                        // its serial number.
                        if (list.size() == 1) {
                            llLoaderView.setVisibility(View.VISIBLE);
                            llReaderView.setVisibility(View.GONE);
                            connectReader(list.get(0), cardReader.s_location_id);
                        } else {
                            // With zero or several readers, only those whose serial number equals
                            // cardReader.serial_number, ignoring case, are kept. Both serials must
                            // be non-null. The first match is connected. When nothing matches, the
                            // whole list is shown for the user to pick, so an update with zero
                            // readers shows an empty picker.
                            List<Reader> readerList = new ArrayList<>();
                            for (int i = 0; i < list.size(); i++) {
                                LogUtils.e("List:::Serial numner::" + list.get(i).getSerialNumber() + " card reader serial number " + cardReader.serial_number);
                                if (cardReader.serial_number != null && list.get(i).getSerialNumber() != null && Objects.equals(list.get(i).getSerialNumber().toLowerCase(Locale.getDefault()), cardReader.serial_number.toLowerCase(Locale.getDefault()))) {
                                    readerList.add(list.get(i));
                                }
                            }
                            if (!readerList.isEmpty()) {
                                llLoaderView.setVisibility(View.VISIBLE);
                                llReaderView.setVisibility(View.GONE);
                                connectReader(readerList.get(0), cardReader.s_location_id);
                            } else {
                                llLoaderView.setVisibility(View.GONE);
                                llReaderView.setVisibility(View.VISIBLE);
                                // Copied into an Object list because the adapter holds mixed item
                                // types.
                                ArrayList<Object> readers = new ArrayList<>(list);
                                cardReaderAdapter.updateReaders(readers);
                            }
                        }
                    });
                }
            }, cancelDiscoveryCallback);
        } catch (Exception e) {
            // Catches errors thrown while discovery is being set up. Errors that arrive later come
            // through cancelDiscoveryCallback instead.
            sendMessage("Something went wrong " + e.getMessage(), 2);
            e.printStackTrace();
        }
    }

    /**
     * The reader that was last connected or reused. It is assigned on the UI thread just before
     * the payment intent is created.
     */
    Reader stripeReader;

    /**
     * Three connection paths, matching the discovery types. On success each stores
     * cardReader.connectivity in myApp.lastConnectedReader so that a later initialize can reuse
     * the connection, then sets s_terminal_id on the UI thread and creates the payment intent. On
     * failure each shows the error code and message with status 2.
     */
    private void connectReader(Reader reader, String locationId) {
        sendMessage("Connecting to terminal: " + reader.getSerialNumber(), 0);
        if (isTapToPay) {
            ConnectionConfiguration.LocalMobileConnectionConfiguration localMobileConnectionConfiguration = new ConnectionConfiguration.LocalMobileConnectionConfiguration(locationId);
            // The local mobile connect takes no ReaderListener, so this class's update and display
            // callbacks are not wired for that reader.
            Terminal.getInstance().connectLocalMobileReader(reader, localMobileConnectionConfiguration, new ReaderCallback() {
                @Override
                public void onSuccess(@NonNull Reader reader) {
                    myApp.lastConnectedReader = cardReader.connectivity;
                    getActivity().runOnUiThread(() -> {
                        stripeReader = reader;
                        cardReader.s_terminal_id = reader.getId();
                        createPaymentIntent();
                    });
                }

                @Override
                public void onFailure(@NonNull TerminalException e) {
                    e.printStackTrace();
                    sendMessage("Terminal Exception\n" + "Code:" + e.getErrorCode().toString() + "\n" + e.getErrorMessage() + "\n", 2);
                }
            });
        } else if (MyApp.getInstance().getMyPreferences().getIsUbEnableStatus()) {
            Terminal.getInstance().connectUsbReader(reader, new ConnectionConfiguration.UsbConnectionConfiguration(locationId), this, new ReaderCallback() {
                @Override
                public void onSuccess(@NonNull Reader reader) {
                    myApp.lastConnectedReader = cardReader.connectivity;
                    getActivity().runOnUiThread(() -> {
                        stripeReader = reader;
                        cardReader.s_terminal_id = reader.getId();
                        createPaymentIntent();
                    });
                }

                @Override
                public void onFailure(@NonNull TerminalException e) {
                    e.printStackTrace();
                    sendMessage("Terminal Exception\n" + "Code:" + e.getErrorCode().toString() + "\n" + e.getErrorMessage() + "\n", 2);
                }
            });
        } else {
            ConnectionConfiguration.BluetoothConnectionConfiguration bluetoothConnectionConfiguration = new ConnectionConfiguration.BluetoothConnectionConfiguration(locationId);
            // Only the Bluetooth path also saves connectivity, serial number and location id to
            // preferences.
            Terminal.getInstance().connectBluetoothReader(reader, bluetoothConnectionConfiguration, this, new ReaderCallback() {
                @Override
                public void onSuccess(@NonNull Reader reader) {
                    myApp.lastConnectedReader = cardReader.connectivity;
                    myApp.getMyPreferences().saveCardReaderConnect(cardReader.connectivity);
                    myApp.getMyPreferences().saveSerialNumber(reader.getSerialNumber());
                    myApp.getMyPreferences().saveLocationId(locationId);
                    getActivity().runOnUiThread(() -> {
                        stripeReader = reader;
                        cardReader.s_terminal_id = reader.getId();
                        createPaymentIntent();
                    });
                }

                @Override
                public void onFailure(@NonNull TerminalException e) {
                    e.printStackTrace();
                    sendMessage("Terminal Exception\n" + "Code:" + e.getErrorCode().toString() + "\n" + e.getErrorMessage() + "\n", 2);
                }
            });
        }
    }

    /**
     * Builds the form body for the payment intent request. For example, 3.5 becomes 350 before
     * MyApp.df formats it. transaction_type is "connect" when the business has an s_account_id and
     * "merchant" otherwise. The terminal id falls back to cardReader.id when no connected reader
     * id was stored.
     */
    private HashMap<String, String> generatePaymentIntentParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("amount", MyApp.df.format(amount * 100));
        params.put("currency", "GBP");
        params.put("transaction_type", merchantBusinesses.s_account_id == null ? "merchant" : "connect");
        params.put("business_id", merchantBusinesses.id);
        if (cardReader.s_terminal_id != null)
            params.put("s_terminal_id", cardReader.s_terminal_id);
        else
            params.put("s_terminal_id", cardReader.id);
        return params;
    }

    /**
     * The backend creates the intent and returns payment_intent.client_secret. The SDK then
     * retrieves the intent by that secret, and collection starts on the UI thread. A response
     * without the key, or a parse error, shows a generic error with status 2.
     */
    private void createPaymentIntent() {
        AndroidNetworking.post(ApiEndPoints.PAYMENT_INTENT).addBodyParameter(generatePaymentIntentParams()).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.has("payment_intent")) {
                        JSONObject jsonObject = response.getJSONObject("payment_intent");
                        String clientSecret = jsonObject.getString("client_secret");
                        Terminal.getInstance().retrievePaymentIntent(clientSecret, new PaymentIntentCallback() {
                            @Override
                            public void onSuccess(@NonNull PaymentIntent paymentIntent) {
                                sendMessage("Please present card", 0);
                                getActivity().runOnUiThread(() -> collectPaymentMethod(paymentIntent));
                            }

                            @Override
                            public void onFailure(@NonNull TerminalException e) {
                                LogUtils.e("Error while retriving intent");
                                // A decline or cancellation also ends the dialog through
                                // paymentDeclinedByStripe. "Payment Failed" is still broadcast in
                                // every case.
                                if (e.getErrorCode() == TerminalException.TerminalErrorCode.DECLINED_BY_STRIPE_API || e.getErrorCode() == TerminalException.TerminalErrorCode.CANCELED) {
                                    paymentDeclinedByStripe(e.getErrorCode());
                                }
                                e.printStackTrace();
                                sendMessage("Payment Failed", 2);
                            }
                        });
                    } else {
                        sendMessage("Something went wrong", 2);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    sendMessage("Something went wrong " + e.getMessage(), 2);
                }
            }

            @Override
            public void onError(ANError error) {
                error.printStackTrace();
                LogUtils.e("MOTO PAYMENT ERROR");
                LogUtils.e(error.getErrorBody());
                // Only codes above 400 are parsed as ApiError. A 400 itself, a network error or a
                // body that is not an ApiError gets the generic message.
                if (error.getErrorCode() > 400) {
                    ApiError apiError = error.getErrorAsObject(ApiError.class);
                    sendMessage("Payment Failed: " + (apiError != null ? apiError.getMessage() : ""), 2);
                } else
                    sendMessage("Payment Failed: ", 2);
            }
        });
    }

    /**
     * Reports the failure with the declined flag or the cancelled flag set, never both. cardName
     * and cardNumber hold whatever was last set, which is empty unless a capture response filled
     * them. Dismissal is posted to the UI thread because Terminal callbacks can arrive off it,
     * even after the dialog has gone.
     */
    private void paymentDeclinedByStripe(TerminalException.TerminalErrorCode errorCode) {
        // A null code does nothing. Callers pass only DECLINED_BY_STRIPE_API or CANCELED.
        if (errorCode != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (dialogDismissListener != null)
                    dialogDismissListener.onDialogDismiss(null, cardName, cardNumber, errorCode == TerminalException.TerminalErrorCode.DECLINED_BY_STRIPE_API, errorCode == TerminalException.TerminalErrorCode.CANCELED);
                dismissAllowingStateLoss();
            });
        }
    }

    /**
     * Uses a default CollectConfiguration. The handle kept in cancelableCollect lets onDismiss
     * stop the wait for a card. On success, processPayment is called directly on the thread that
     * delivered the callback.
     */
    private void collectPaymentMethod(PaymentIntent paymentIntent) {
        try {
            LogUtils.e("Collecting Payment method");
            CollectConfiguration collectConfiguration = new CollectConfiguration.Builder().build();

            cancelableCollect = Terminal.getInstance().collectPaymentMethod(paymentIntent, new PaymentIntentCallback() {
                @Override
                public void onSuccess(@NonNull PaymentIntent paymentIntent) {
                    LogUtils.e("Processing payment intent");
                    sendMessage("Processing payment", 0);
                    processPayment(paymentIntent);
                }

                @Override
                public void onFailure(@NonNull TerminalException e) {
                    // A decline or cancellation dismisses with the matching flag. Any other error
                    // leaves the dialog open with its message and the Cancel button. A CANCELED
                    // failure caused by onDismiss can arrive after the listener has been cleared,
                    // and then only the dismiss call runs.
                    if (e.getErrorCode() == TerminalException.TerminalErrorCode.DECLINED_BY_STRIPE_API || e.getErrorCode() == TerminalException.TerminalErrorCode.CANCELED) {
                        paymentDeclinedByStripe(e.getErrorCode());
                    }
                    sendMessage("Error while processing payment", 2);
                    LogUtils.e(new Gson().toJson(e));
                    LogUtils.e("Error while collecting payment method:" + e.getErrorCode());
                    e.printStackTrace();
                }
            }, collectConfiguration);
        } catch (Exception e) {
            sendMessage("Something went wrong " + e.getMessage(), 2);
            e.printStackTrace();
        }
    }


    /**
     * Confirms the collected intent through the SDK and passes a successful result straight on to
     * capture. A failure shows the SDK's own error message with status 2, after the same decline
     * or cancel handling as collection.
     */
    private void processPayment(PaymentIntent paymentIntent) {

        try {
            LogUtils.e("Process payment intent");
            Terminal.getInstance().confirmPaymentIntent(paymentIntent, new PaymentIntentCallback() {
                @Override
                public void onSuccess(@NonNull PaymentIntent paymentIntent) {
                    capturePaymentIntent(paymentIntent);
                }

                @Override
                public void onFailure(@NonNull TerminalException e) {
                    if (e.getErrorCode() == TerminalException.TerminalErrorCode.DECLINED_BY_STRIPE_API || e.getErrorCode() == TerminalException.TerminalErrorCode.CANCELED) {
                        paymentDeclinedByStripe(e.getErrorCode());
                    }
                    LogUtils.e(e.getErrorMessage());
                    LogUtils.e("Process payment error");
                    sendMessage(e.getErrorMessage(), 2);
                }
            });
        } catch (Exception e) {
            sendMessage("Something went wrong " + e.getMessage(), 2);
            e.printStackTrace();
        }
    }


    /**
     * Capture body: the intent id, the business id, and the same terminal id fallback as in
     * generatePaymentIntentParams.
     */
    private HashMap<String, String> getCapturePaymentIntentParams(String paymentIntentId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("payment_intent_id", paymentIntentId);
        params.put("business_id", merchantBusinesses.id);
        if (cardReader.s_terminal_id != null)
            params.put("s_terminal_id", cardReader.s_terminal_id);
        else
            params.put("s_terminal_id", cardReader.id);
        return params;
    }

    /**
     * Card brand and last four digits from the latest capture response. Both are reset to empty
     * before each parse and are also passed on when paymentDeclinedByStripe reports a failure.
     */
    String cardName = "";
    String cardNumber = "";

    /**
     * Asks the backend to capture the confirmed intent. status 1 falls into the receiver's default
     * branch, which keeps the spinner and hides both buttons. The card fields are read from
     * charges.data[0].payment_method_details.card_present.
     */
    private void capturePaymentIntent(PaymentIntent paymentIntent) {
        try {
            AndroidNetworking.post(ApiEndPoints.CAPTURE_PAYMENT_INTENT).addBodyParameter(getCapturePaymentIntentParams(paymentIntent.getId())).build().getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    LogUtils.e("Response", " " + response.toString());
                    sendMessage("Payment successful", 1);
                    try {
                        if (response != null) {
                            cardName = "";
                            cardNumber = "";
                            // org.json's getJSONObject and getJSONArray throw JSONException for a
                            // missing key. Such an error is caught below, and a status 2 message
                            // replaces the success text.
                            JSONObject charges = response.getJSONObject("charges");
                            if (charges != null) {
                                JSONArray data = charges.getJSONArray("data");
                                // No charge listed: the payment is reported without card details.
                                if (data.length() > 0) {
                                    JSONObject chargesData = data.getJSONObject(0);
                                    JSONObject payment_method_details = chargesData.getJSONObject("payment_method_details");
                                    if (payment_method_details != null) {
                                        JSONObject cardPresent = payment_method_details.getJSONObject("card_present");

                                        if (cardPresent != null && cardPresent.has("brand"))
                                            cardName = cardPresent.getString("brand");

                                        if (cardPresent != null && cardPresent.has("last4"))
                                            cardNumber = cardPresent.getString("last4");
                                    }
                                }
                            }
                        } else {
                            sendMessage("Something went wrong ", 2);
                        }
                    } catch (JSONException e) {
                        sendMessage("Something went wrong " + e.getMessage(), 2);
                        e.printStackTrace();
                    }
                    // Runs after the parsing whether it succeeded or not. The caller receives the
                    // PaymentIntent with whatever card fields were read, and the dialog closes.
                    getActivity().runOnUiThread(() -> {
                        if (dialogDismissListener != null)
                            dialogDismissListener.onDialogDismiss(paymentIntent, cardName, cardNumber, false, false);
                        dismissAllowingStateLoss();
                    });

                }

                @Override
                public void onError(ANError error) {
                    // A capture error leaves the dialog open with a status 2 message. The message
                    // is built from the error code in the same way as in createPaymentIntent.
                    error.printStackTrace();
                    if (error.getErrorCode() > 400) {
                        ApiError apiError = error.getErrorAsObject(ApiError.class);
                        sendMessage("Payment Failed: " + (apiError != null ? apiError.getMessage() : ""), 2);
                    } else {
                        sendMessage("Payment Failed: ", 2);
                    }

                    LogUtils.e("MOTO PAYMENT ERROR");
                    LogUtils.e(error.getErrorBody());
                }
            });
        } catch (Exception e) {
            sendMessage("Something went wrong " + e.getMessage(), 2);
            e.printStackTrace();
        }
    }

    /**
     * Carries every status update as a local broadcast through the application context, so SDK and
     * network callbacks on any thread can use it. status is always added; message only when it is
     * non-null.
     */
    private void sendMessage(String message, int status) {
        Intent intent = new Intent(Constants.CARD_READER_MESSAGE);
        intent.putExtra("status", status);
        LogUtils.e("TERMINAL::" + message);
        if (message != null)
            intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(myApp).sendBroadcast(intent);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored. View updates happen only while an activity is
            // attached, and a missing status counts as 0.
            if (intent.getExtras() != null) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        String message = intent.getStringExtra("message");
                        int status = intent.getIntExtra("status", 0);
                        // An empty message leaves the current text in place, but its status still
                        // changes the buttons.
                        if (!Validators.isNullOrEmpty(message)) {
                            if (getActivity() != null)
                                getActivity().runOnUiThread(() -> tvMessage.setText(intent.getStringExtra("message")));
                        }
                        // status 2 shows Cancel, RE_DISCOVER shows Restart, and every other value,
                        // including 0 and 1, shows the spinner with both buttons hidden.
                        if (status == 2) {
                            pbLoading.setVisibility(View.GONE);
                            btnCancel.setVisibility(View.VISIBLE);
                            btnReStart.setVisibility(View.GONE);
                        } else if (status == RE_DISCOVER) {
                            pbLoading.setVisibility(View.GONE);
                            btnReStart.setVisibility(View.VISIBLE);
                            btnCancel.setVisibility(View.GONE);
                        } else {
                            btnCancel.setVisibility(View.GONE);
                            pbLoading.setVisibility(View.VISIBLE);
                            btnReStart.setVisibility(View.GONE);
                        }
                    });
            }
        }
    };

    /**
     * Runs on every dismissal, including after a successful payment, so
     * onDialogDismissPaymentFailed follows any onDialogDismiss call, and is the last call the
     * listener gets. Discovery and a card collection are cancelled and the receiver unregistered,
     * but the reader is not disconnected, so the next initialize can reuse it.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        LogUtils.e("Dismissed");
        if (cancelableDiscovery != null)
            cancelableDiscovery.cancel(callback);
        if (cancelableCollect != null)
            cancelableCollect.cancel(callback);
        if (dialogDismissListener != null)
            dialogDismissListener.onDialogDismissPaymentFailed();
        // Once this is null, late SDK or network callbacks that reach paymentDeclinedByStripe or
        // the capture dismissal skip the listener.
        dialogDismissListener = null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onStartInstallingUpdate(@NonNull ReaderSoftwareUpdate readerSoftwareUpdate, @NonNull Cancelable cancelable) {
        // The update callbacks use status 0, so the spinner stays up while the reader updates.
        sendMessage("Update installing", 0);

    }

    @Override
    public void onReportReaderSoftwareUpdateProgress(float progress) {
        // progress is a fraction, so 0.42 is shown as the MyApp.df form of 42 followed by a
        // percent sign.
        sendMessage("Updating " + MyApp.df.format(progress * 100) + "%", 0);
    }

    @Override
    public void onFinishInstallingUpdate(@Nullable ReaderSoftwareUpdate readerSoftwareUpdate, @Nullable TerminalException e) {
        sendMessage("Finishing Updating", 0);
    }

    @Override
    public void onReportAvailableUpdate(@NonNull ReaderSoftwareUpdate readerSoftwareUpdate) {
        sendMessage("Update available", 0);
    }

    @Override
    public void onRequestReaderDisplayMessage(@NonNull ReaderDisplayMessage readerDisplayMessage) {
        // Shows the SDK's display message constant through its toString, prefixed with "Message".
        sendMessage("Message\n" + readerDisplayMessage.toString(), 0);
    }

    @Override
    public void onReportReaderEvent(@NonNull ReaderEvent readerEvent) {
    }

    @Override
    public void onRequestReaderInput(@NonNull ReaderInputOptions readerInputOptions) {
    }

    @Override
    public void onReportLowBatteryWarning() {
        // A status 0 warning replaces the current text and keeps the spinner up.
        sendMessage("Low battery please recharge the reader", 0);
    }

    @Override
    public void onBatteryLevelUpdate(float v, @NonNull BatteryStatus batteryStatus, boolean b) {
        // Only the battery level is saved to preferences; the battery status and the boolean flag
        // are ignored.
        MyApp.getInstance().getMyPreferences().saveBatteryLevel(v);
    }

    /**
     * When true, discoverReaders applies a simulator configuration and asks for simulated readers
     * of the chosen type.
     */
    boolean isSimulated = false;

    @Override
    public int getTheme() {
        return R.style.MyDialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 100 from askForPermission starts initialize. The grant results are not
        // checked, so initialize also runs after a denial. Code 2 from enableBluetooth ends here
        // without any effect.
        if (requestCode == 100) {
            initialize();
        }
    }

    @Override
    public void onUnexpectedReaderDisconnect(@NonNull Reader reader) {
        // Offers the restart button with the reader's serial number, unless initialize caused the
        // disconnect on purpose.
        if (!isReaderDisconnectedManually)
            sendMessage("Unexpected Reader Disconnect " + reader.getSerialNumber() + ", Please Retry.", RE_DISCOVER);
    }
}
