/*
 * Posts the business id and the comma-free amount, then turns the answer's url field into a bitmap
 * and shows it. The progress dialog covers the request and is dismissed on both paths. A missing
 * url or an encoding failure ends in a snackbar with the exception message instead of an image.
 */
package com.garrotra.coatcheck.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.garrotra.coatcheck.R;
import com.garrotra.coatcheck.base.BaseFragment;
import com.garrotra.coatcheck.models.ApiError;
import com.garrotra.coatcheck.network.ApiEndPoints;
import com.garrotra.coatcheck.utils.CommonFunctions;
import com.garrotra.coatcheck.utils.Constants;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Shows the server's payment link for the amount as a QR code for the customer to scan.
 */
public class QRCodeFragment extends BaseFragment {
    private ImageView imgQrCode;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_qr_code, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imgQrCode = view.findViewById(R.id.imgQrCode);
        // Commas are removed, so for "1,250.00" both the server and the label get "1250.00".
        String amount = requireArguments().getString(Constants.TOTAL_AMOUNT_FOR_ARGUMENT, "").replace(",", "");
        TextView tvAmount = view.findViewById(R.id.tvAmount);
        tvAmount.setText(myApp.currencySymbol + amount);
        // Close acts as the system back button.
        view.findViewById(R.id.imgClose).setOnClickListener(v -> requireActivity().onBackPressed());

        HashMap<String, String> bodyParams = new HashMap<>();
        bodyParams.put("business_id", myApp.getMyPreferences().getBusinessId());
        bodyParams.put("amount", amount);
        // progressDialog exists here only because super.onViewCreated ran first.
        progressDialog.show();
        AndroidNetworking.post(ApiEndPoints.QR_PAYMENT)
                .addBodyParameter(bodyParams)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
                        try {
                            // getString throws JSONException when url is absent, and qrCode throws
                            // WriterException when it cannot encode; both land in the catch.
                            imgQrCode.setImageBitmap(qrCode(response.getString("url")));
                        } catch (JSONException | WriterException e) {
                            CommonFunctions.showSnackBar(requireContext(), getView(), "Something went wrong " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        progressDialog.dismiss();
                        CommonFunctions.showSnackBar(requireContext(), getView(), ApiError.messageOf(error));
                    }
                });
    }

    private static Bitmap qrCode(String text) throws WriterException {
        // Asks for 512 by 512 pixels; the matrix's own width and height are read back below for
        // sizing.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Pixels run row after row, so (x, y) sits at index y*width+x; with width 512, (3,
                // 2) goes to index 1027. Set modules are black and the rest white.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // ARGB_8888 keeps each int colour exactly as written into the array.
        return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
