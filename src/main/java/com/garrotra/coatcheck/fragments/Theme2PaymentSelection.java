/*
 * Collects the amount in a field watched by MoneyTextWatcher1. On Confirm, the field's text, as it
 * stands, goes into the arguments of a new PaymentTypeSelection that replaces this screen.
 */
package com.garrotra.coatcheck.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garrotra.coatcheck.R;
import com.garrotra.coatcheck.utils.Constants;
import com.garrotra.coatcheck.utils.MoneyTextWatcher1;

/**
 * The amount screen of a paid ticket: Confirm opens payment type selection with the amount.
 */
public class Theme2PaymentSelection extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_enter_amount, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText etAmount = view.findViewById(R.id.etAmount);
        etAmount.addTextChangedListener(new MoneyTextWatcher1(etAmount));

        // Cancel acts as the system back button, leaving for whatever is behind this screen.
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> requireActivity().onBackPressed());

        view.findViewById(R.id.btnConfirm).setOnClickListener(v -> {
            // Only empty text is refused. The text is passed on unparsed; the card reader and QR
            // screens strip any commas themselves.
            if (etAmount.getText().toString().isEmpty()) {
                etAmount.setError("Please enter amount");
                etAmount.requestFocus();
            } else {
                PaymentTypeSelection paymentTypeSelection = new PaymentTypeSelection();
                Bundle bundle = new Bundle();
                bundle.putString(Constants.TOTAL_AMOUNT_FOR_ARGUMENT, etAmount.getText().toString());
                paymentTypeSelection.setArguments(bundle);
                getParentFragmentManager().beginTransaction()
                        .replace(R.id.nav_host_fragment, paymentTypeSelection)
                        .addToBackStack("can_go_back")
                        .commit();
            }
        });
    }
}
