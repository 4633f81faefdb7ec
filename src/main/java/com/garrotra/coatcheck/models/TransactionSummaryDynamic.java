/*
 * Pairs a title, date range and filter with a nested report summary.
 */
package com.garrotra.coatcheck.models;

public class TransactionSummaryDynamic {

    public String title;
    public String from_date;
    public String to_date;
    public String filter;
    public TransactionSummary report;
    public String value;
}
