/*
 * The amount comes from the arguments with commas removed. For Tap to Pay, the first saved reader
 * with matching connectivity is used straight away; otherwise a reader selection dialog picks one
 * and stores it as the default. takePayment opens the payment dialog as a child. Its dismiss
 * callbacks decide whether to hand the amount back as a PAID_TICKET result or pop back, with the
 * paid flag linking the two callbacks.
 */
package com.garrotra.coatcheck.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.garrotra.coatcheck.R;
import com.garrotra.coatcheck.base.BaseFragment;
import com.garrotra.coatcheck.interfaces.DialogDismissDataListener;
import com.garrotra.coatcheck.models.MerchantCardReader;
import com.garrotra.coatcheck.utils.CommonFunctions;
import com.garrotra.coatcheck.utils.Constants;
import com.stripe.stripeterminal.external.models.PaymentIntent;

/**
 * Takes a paid ticket's payment on a card reader, or on this phone for Tap to Pay. A payment that
 * goes through returns to the home screen, which creates and prints the paid ticket; otherwise
 * the user is taken back to choose again.
 */
public class CardReaderPaymentFragment extends BaseFragment {
    private String amount;
    /**
     * Set only when a PaymentIntent comes back, and read by the failure callback that follows the
     * same dismissal.
     */
    private boolean paid = false;

    public static CardReaderPaymentFragment getInstance() {
        return new CardReaderPaymentFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.progress_dialog_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The amount field shows thousands separators, e.g. "1,250.00".
        amount = requireArguments().getString(Constants.TOTAL_AMOUNT_FOR_ARGUMENT, "").replace(",", "");
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        // For an argument of "1,250.00" this shows "Paying £1250.00" with the default symbol.
        tvMessage.setText("Paying " + myApp.currencySymbol + amount);

        if (requireArguments().getBoolean(Constants.IS_TAP2_PAY, false)) {
            // The first reader whose connectivity equals TAPTOPAY, ignoring case, is used, and the
            // return skips the snackbar. If none matches, the screen stays, showing the message.
            for (MerchantCardReader reader : merchantBusiness.card_readers) {
                if (Constants.TAPTOPAY.equalsIgnoreCase(reader.connectivity)) {
                    takePayment(reader, true);
                    return;
                }
            }
            CommonFunctions.showSnackBar(requireContext(), view, "No Tap to Pay reader");
        } else {
            SelectCardReaderDialogFragment selectCardReader = SelectCardReaderDialogFragment.getInstance();
            // Any item other than a saved reader, null included, pops this screen. A saved reader
            // becomes the default, and a null isUsb is stored as false.
            selectCardReader.setDialogDismissListener(item -> {
                if (item instanceof MerchantCardReader) {
                    MerchantCardReader reader = (MerchantCardReader) item;
                    myApp.getMyPreferences().saveDefaultCardReader(reader);
                    myApp.getMyPreferences().saveIsUsb(Boolean.TRUE.equals(reader.isUsb));
                    takePayment(reader, false);
                } else {
                    getParentFragmentManager().popBackStack();
                }
            });
            // Shown through the child manager so it can be found under this screen by its tag.
            selectCardReader.show(getChildFragmentManager(), "select_card_reader");
        }
    }

    private void takePayment(MerchantCardReader reader, boolean isTapToPay) {
        // amount must parse as a float here; for example, "1250.00" gives 1250.0.
        StripeBluetoothCardReaderPaymentFragment payment = StripeBluetoothCardReaderPaymentFragment.getInstance(reader, Float.parseFloat(amount), isTapToPay);
        payment.setDialogDismissListener(new DialogDismissDataListener() {
            @Override
            public void onDialogDismissPaymentFailed() {
                // Follows every dismissal, a successful payment's too.
                if (!paid) getParentFragmentManager().popBackStack();
            }

            @Override
            public void onDialogDismiss(Object item, String cardName, String cardNumber, boolean isDeclined, boolean isCancelled) {
                if (item instanceof PaymentIntent) {
                    // Set first so the failure callback after this dismissal leaves the back stack
                    // alone.
                    paid = true;
                    Bundle result = new Bundle();
                    result.putString(Constants.TOTAL_AMOUNT_FOR_ARGUMENT, amount);
                    getParentFragmentManager().setFragmentResult(Constants.PAID_TICKET, result);
                    // The result carries the comma-free amount. The inclusive pop removes every
                    // entry down to and including the one named payment_type_selection.
                    getParentFragmentManager().popBackStack("payment_type_selection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else if (item instanceof String) {
                    CommonFunctions.showSnackBar(requireContext(), getView(), (String) item);
                } else {
                    // the payment dialog sets one of its two flags: declined, or else cancelled
                    CommonFunctions.showSnackBar(requireContext(), getView(), isDeclined ? "Payment declined" : "Payment cancelled");
                }
            }
        });
        payment.show(getChildFragmentManager(), "card_reader_payment");
    }
}
