/*
 * Shared base for screens: gives each subclass the application object, the saved merchant and
 * business, and a progress dialog.
 */
package com.garrotra.coatcheck.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.garrotra.coatcheck.MyApp;
import com.garrotra.coatcheck.models.Merchant;
import com.garrotra.coatcheck.models.MerchantBusinesses;
import com.garrotra.coatcheck.utils.CommonFunctions;

/**
 * The merchant and business are read at construction; the progress dialog once the view exists.
 */
public class BaseFragment extends Fragment {
    protected MyApp myApp;
    protected AlertDialog progressDialog;
    protected Merchant loggedInMerchant;
    protected MerchantBusinesses merchantBusiness;

    /**
     * These values are read once, when the fragment is built, so a fragment built before sign-in
     * keeps null here even after the merchant is saved. MyApp.onCreate must already have run, or
     * getInstance returns nothing to read from.
     */
    public BaseFragment() {
        myApp = MyApp.getInstance();
        loggedInMerchant = myApp.getMyPreferences().getLoggedInMerchant();
        merchantBusiness = myApp.getMyPreferences().getMerchantBusinesses();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses must call super.onViewCreated before using progressDialog, since it stays
        // null until this line runs.
        progressDialog = CommonFunctions.customProgressDialog(requireContext(), "");
    }
}
