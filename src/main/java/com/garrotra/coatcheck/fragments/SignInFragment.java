/*
 * Checks that both fields are filled, then posts the username, the password and this device's
 * Android id. A successful answer is parsed into SignInResponse, and its merchant, business,
 * business id and device registration are saved before the home screen replaces this one. An error
 * shows ApiError.messageOf's text in a snackbar and leaves the form as it was.
 */
package com.garrotra.coatcheck.fragments;

import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.garrotra.coatcheck.R;
import com.garrotra.coatcheck.base.BaseFragment;
import com.garrotra.coatcheck.models.ApiError;
import com.garrotra.coatcheck.models.DeviceRegistration;
import com.garrotra.coatcheck.models.Merchant;
import com.garrotra.coatcheck.models.MerchantBusinesses;
import com.garrotra.coatcheck.network.ApiEndPoints;
import com.garrotra.coatcheck.storageutils.MyPreferences;
import com.garrotra.coatcheck.utils.CommonFunctions;

import java.util.HashMap;

/**
 * Signs the merchant in on this device, saves what the server answers, then opens the home
 * screen.
 */
public class SignInFragment extends BaseFragment {
    private EditText etUsername, etPassword;

    /**
     * The answer is parsed into these three fields, and each is saved as it comes; business also
     * supplies the stored business id.
     */
    static class SignInResponse {
        Merchant merchant;
        MerchantBusinesses business;
        DeviceRegistration device;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_in, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etUsername = view.findViewById(R.id.etUsername);
        etPassword = view.findViewById(R.id.etPassword);
        view.findViewById(R.id.btnSignIn).setOnClickListener(v -> {
            // Username is checked first, so if both fields are empty only the username gets the
            // error and focus. Only empty text fails; spaces pass.
            if (etUsername.getText().toString().isEmpty()) {
                etUsername.setError("Please enter username");
                etUsername.requestFocus();
            } else if (etPassword.getText().toString().isEmpty()) {
                etPassword.setError("Please enter password");
                etPassword.requestFocus();
            } else {
                signIn();
            }
        });
    }

    private void signIn() {
        MyPreferences preferences = myApp.getMyPreferences();
        // The Android id is stored first and then read back for the request, so the saved id and
        // the sent id are the same.
        preferences.setAndroidDeviceId(Settings.Secure.getString(requireContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        HashMap<String, String> bodyParams = new HashMap<>();
        bodyParams.put("username", etUsername.getText().toString());
        bodyParams.put("password", etPassword.getText().toString());
        bodyParams.put("device_id", preferences.getAndroidDeviceId());
        // Uses the dialog created in BaseFragment.onViewCreated; it is dismissed on both the
        // answer and the error.
        progressDialog.show();
        AndroidNetworking.post(ApiEndPoints.SIGN_IN)
                .addBodyParameter(bodyParams)
                .build()
                .getAsObject(SignInResponse.class, new ParsedRequestListener<SignInResponse>() {
                    @Override
                    public void onResponse(SignInResponse response) {
                        progressDialog.dismiss();
                        preferences.saveMerchant(response.merchant);
                        preferences.saveMerchantBusinesses(response.business);
                        // The business id is saved apart from the business, for screens that read
                        // it alone, such as the ticket list and QR requests.
                        preferences.saveBusinessId(response.business.id);
                        preferences.saveDeviceRegistration(response.device);
                        // The home screen is built after the saves and replaces sign-in without a
                        // back stack entry, so back does not return to this form.
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.nav_host_fragment, TicketTypeSelection.getInstance())
                                .commit();
                    }

                    @Override
                    public void onError(ANError error) {
                        progressDialog.dismiss();
                        CommonFunctions.showSnackBar(requireContext(), getView(), ApiError.messageOf(error));
                    }
                });
    }
}
