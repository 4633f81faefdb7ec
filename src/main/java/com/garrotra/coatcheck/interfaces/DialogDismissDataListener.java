package com.garrotra.coatcheck.interfaces;

/**
 * Two outcomes: a failed payment, or an item with ids and tax/tip choices.
 */
public interface DialogDismissDataListener {
    void onDialogDismissPaymentFailed();
    void onDialogDismiss(Object item, String connectConfigurationId, String sessionId, boolean isTaxChecked, boolean isTipChecked);
}
