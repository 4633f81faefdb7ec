/*
 * Tells the user with a toast, naming the reader's serial number, when the terminal SDK reports
 * that a connected reader dropped; this class handles no other terminal event.
 */
package com.garrotra.coatcheck.common

import android.app.Activity

import com.garrotra.coatcheck.utils.ToastUtils
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.Reader

/**
 * Terminal's listener until a payment dialog takes its place.
 */
class CustomTerminalEventListener(private val activity: Activity) : TerminalListener {
    override fun onUnexpectedReaderDisconnect(reader: Reader) {
        ToastUtils.makeToast(activity, "Reader ${reader.serialNumber} disconnected")
    }
}
