/*
 * Single callback that hands back the item a dialog produced on dismissal.
 */
package com.garrotra.coatcheck.interfaces;

public interface DialogDismissListener {
    void onDialogDismiss(Object item);
}
