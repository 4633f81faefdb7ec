/*
 * Totals for a merchant payment report, printed by TicketTypeSelection through
 * printMerchantPaymentReport.
 */
package com.garrotra.coatcheck.models;

import com.google.gson.annotations.SerializedName;

public class TransactionSummary {

    /**
     * The serialized names equal the field names, so these annotations do not rename anything.
     */
    @SerializedName(value = "total")
    public String total;

    @SerializedName(value = "total_free")
    public String total_free;

    @SerializedName(value = "total_paid")
    public String total_paid;

    @SerializedName(value = "total_paid_amount")
    public String total_paid_amount;

    public String date_range;
    /**
     * Floats that default to 0 when an instance is built through its constructor.
     */
    public float totalPending;
    public float totalFailed;

    public String totalFailedTransactions;
    public String totalPendingTransactions;

}
