/*
 * Stand-in for the Stripe Terminal SDK (com.stripe.stripeterminal), which no registry serves: a
 * card reader and payment service. Only the types and members this app calls.
 */
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.BatteryStatus;
import com.stripe.stripeterminal.external.models.ReaderDisplayMessage;
import com.stripe.stripeterminal.external.models.ReaderEvent;
import com.stripe.stripeterminal.external.models.ReaderInputOptions;
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate;
import com.stripe.stripeterminal.external.models.TerminalException;

public interface ReaderListener {
    void onStartInstallingUpdate(ReaderSoftwareUpdate update, Cancelable cancelable);

    void onReportReaderSoftwareUpdateProgress(float progress);

    void onFinishInstallingUpdate(ReaderSoftwareUpdate update, TerminalException e);

    void onReportAvailableUpdate(ReaderSoftwareUpdate update);

    void onRequestReaderDisplayMessage(ReaderDisplayMessage message);

    void onReportReaderEvent(ReaderEvent event);

    void onRequestReaderInput(ReaderInputOptions options);

    void onReportLowBatteryWarning();

    void onBatteryLevelUpdate(float batteryLevel, BatteryStatus batteryStatus, boolean isCharging);
}
