/*
 * A dialog that lists card readers for selection and reports the choice through a
 * DialogDismissListener. The stripe argument picks the mode. In Stripe mode, Reader objects passed
 * as JSON in the arguments are listed. Otherwise the business's saved MerchantCardReader entries
 * are listed, filtered by the device's tap-to-pay registration, with the stored default
 * preselected. Both kinds share one Object list. The adapter's click callback sorts a chosen item
 * by type into selectedCardReader or stripeReader. Confirm then checks that the active mode has a
 * selection.
 */
package com.garrotra.coatcheck.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.stripe.stripeterminal.external.models.Reader;
import com.garrotra.coatcheck.MyApp;
import com.garrotra.coatcheck.R;
import com.garrotra.coatcheck.adapters.CardReaderAdapter;
import com.garrotra.coatcheck.interfaces.DialogDismissListener;
import com.garrotra.coatcheck.models.MerchantBusinesses;
import com.garrotra.coatcheck.models.MerchantCardReader;
import com.garrotra.coatcheck.utils.Constants;
import com.garrotra.coatcheck.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectCardReaderDialogFragment extends DialogFragment {

    private String title;
    private String info;
    private DialogDismissListener dialogDismissListener;

    private RecyclerView rvReaders;
    private CardReaderAdapter cardReaderAdapter;
    /**
     * Holds Reader items, MerchantCardReader items, or both, which is why it is typed as Object.
     */
    private ArrayList<Object> cardReaders = new ArrayList<>();

    private MaterialButton btnConfirm, btnCancel;
    protected MerchantBusinesses merchantBusiness;

    /**
     * Preloaded with the stored default reader in onViewCreated and replaced by clicks; confirm
     * returns it only in non-Stripe mode.
     */
    private MerchantCardReader selectedCardReader;

    private Reader stripeReader;
    /**
     * Stays false unless the arguments set it, which only the two-argument getInstance does.
     */
    private boolean stripe = false;


    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public SelectCardReaderDialogFragment() {
        // Reads the merchant businesses from preferences at construction; initViews reads its
        // card_readers list in non-Stripe mode.
        merchantBusiness = MyApp.getInstance().getMyPreferences().getMerchantBusinesses();
    }

    /**
     * With only an empty Bundle, the readers string is null, which Gson turns into a null list,
     * and stripe reads false, so this factory always opens in business-reader mode.
     */
    public static SelectCardReaderDialogFragment getInstance() {
        SelectCardReaderDialogFragment fragment = new SelectCardReaderDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Carries the readers across the arguments as a Gson JSON string, together with the mode flag.
     */
    public static SelectCardReaderDialogFragment getInstance(ArrayList<Reader> readers, boolean stripe) {
        SelectCardReaderDialogFragment fragment = new SelectCardReaderDialogFragment();
        Bundle args = new Bundle();
        args.putString("readers", new Gson().toJson(readers));
        args.putBoolean("stripe", stripe);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDialogDismissListener(DialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    @Override
    public int getTheme() {
        return R.style.MyDialog;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_select_cardreader, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            if (getArguments() != null) {
                // Rebuilds the list with a TypeToken for List<Reader>; a null or empty result adds
                // nothing.
                ArrayList<Reader> readers = new Gson().fromJson(getArguments().getString("readers"), new TypeToken<List<Reader>>() {
                }.getType());
                if (readers != null && readers.size() > 0)
                    cardReaders.addAll(readers);

                stripe = getArguments().getBoolean("stripe");
            }

            selectedCardReader = MyApp.getInstance().getMyPreferences().getDefaultCardReader();


            initViews(view);
            setListeners();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    private void initViews(@NonNull View view) {
        try {

            btnConfirm = view.findViewById(R.id.btnConfirm);
            btnCancel = view.findViewById(R.id.btnCancel);
            rvReaders = view.findViewById(R.id.rvCardReaders);

            // When the device is registered for tap to pay, every business reader is listed.
            // Otherwise readers with null connectivity are dropped as well as tap-to-pay ones.
            if (!stripe) {
                ArrayList<MerchantCardReader> businessReaders = merchantBusiness.card_readers;
                if (MyApp.getInstance().getMyPreferences().getDeviceRegistration().is_tap_to_pay)
                    cardReaders.addAll(merchantBusiness.card_readers);
                else {
                    // Without tap to pay, only readers with a non tap-to-pay connectivity are listed
                    for (int i = 0; i < businessReaders.size(); i++) {
                        MerchantCardReader c = businessReaders.get(i);
                        if (c.connectivity != null && !c.connectivity.equalsIgnoreCase(Constants.TAPTOPAY)) {
                            cardReaders.add(c);
                        }
                    }
                }
            }
            // The callback decides which selection field to fill by the clicked item's runtime
            // type; either kind enables confirm.
            cardReaderAdapter = new CardReaderAdapter(cardReaders, (position, item) -> {
                if (item instanceof MerchantCardReader) {
                    selectedCardReader = (MerchantCardReader) item;
                    btnConfirm.setEnabled(true);
                } else if (item instanceof Reader) {
                    stripeReader = (Reader) item;
                    btnConfirm.setEnabled(true);
                }
            });
            rvReaders.setAdapter(cardReaderAdapter);
            rvReaders.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

            // In non-Stripe mode the stored default is highlighted by id and confirm is enabled at
            // once. Stripe mode has no preselection.
            if (!stripe && selectedCardReader != null) {
                cardReaderAdapter.selectedId = selectedCardReader.id;
                cardReaderAdapter.notifyDataSetChanged();
                btnConfirm.setEnabled(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setListeners() {
        try {

            // Checks only the selection for the active mode, shows a snackbar when it is missing,
            // and keeps the dialog open.
            btnConfirm.setOnClickListener(view -> {

                if (stripe && stripeReader == null) {
                    ToastUtils.makeSnackToast(getActivity(), "Please select card reader");
                    return;
                }

                if (!stripe && selectedCardReader == null) {
                    ToastUtils.makeSnackToast(getActivity(), "Please select card reader");
                    return;
                }


                if (dialogDismissListener != null) {
                    if (stripe)
                        dialogDismissListener.onDialogDismiss(stripeReader);
                    else
                        dialogDismissListener.onDialogDismiss(selectedCardReader);
                }
                dismiss();
            });

            // Cancel sends null to the listener, so the caller can tell a cancel apart from a
            // confirmed reader.
            btnCancel.setOnClickListener(view -> {

                if (dialogDismissListener != null) {
                    dialogDismissListener.onDialogDismiss(null);
                }

                dismiss();
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
