package com.garrotra.coatcheck.interfaces;

/**
 * onDialogDismiss carries the payment with its card's brand and last four digits, a message, or
 * null with the declined or cancelled flag set; onDialogDismissPaymentFailed follows every
 * dismissal.
 */
public interface DialogDismissDataListener {
    void onDialogDismissPaymentFailed();
    void onDialogDismiss(Object item, String cardName, String cardNumber, boolean isDeclined, boolean isCancelled);
}
