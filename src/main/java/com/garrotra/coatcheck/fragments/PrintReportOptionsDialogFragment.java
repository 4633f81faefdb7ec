/*
 * A dialog that fetches transaction summaries from the merchant report summary endpoint, shows one
 * filter chip per returned entry, previews the chosen summary's totals, and hands that summary to
 * a dismiss listener for printing. onViewCreated runs initViews, then setListeners, then
 * fetchReports. The network callback uses the progress dialog and filter adapter that initViews
 * creates. The response refills the shared dynamics list and auto-selects its first entry through
 * clickReport. That sets reportSummary, which the confirm and print buttons then read.
 */
package com.garrotra.coatcheck.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.android.material.button.MaterialButton;
import com.garrotra.coatcheck.MyApp;
import com.garrotra.coatcheck.R;
import com.garrotra.coatcheck.adapters.PrintTransactionsReportAdapter;
import com.garrotra.coatcheck.adapters.ReportSummaryFiltersAdapter;
import com.garrotra.coatcheck.interfaces.DialogDismissListener;
import com.garrotra.coatcheck.models.ApiError;
import com.garrotra.coatcheck.models.Merchant;
import com.garrotra.coatcheck.models.TransactionSummary;
import com.garrotra.coatcheck.models.TransactionSummaryDynamic;
import com.garrotra.coatcheck.network.ApiEndPoints;
import com.garrotra.coatcheck.utils.CommonFunctions;
import com.garrotra.coatcheck.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PrintReportOptionsDialogFragment extends DialogFragment {

    /**
     * Read from the arguments in onViewCreated; with the Bundle from getInstance the strings are
     * null and reject is false, and none of them is read again below.
     */
    private String title;
    private String info;
    private boolean reject;

    private CardView cvPrintFilterSelection;
    private RadioGroup rgDateRange;

    private TextView tvTitle, tvInfo, tvDate;
    protected AlertDialog progressDialog;
    private DialogDismissListener dialogDismissListener;

    private MaterialButton btnConfirm, btnConfirmPrint, btnCancel, btnCancelPrint;
    protected MyApp myApp;

    private RecyclerView rvFilters, rvReportList;

    private ReportSummaryFiltersAdapter filtersAdapter;
    private PrintTransactionsReportAdapter printTransactionsReportAdapter;

    protected Merchant loggedInMerchant;

    /**
     * These initial values are replaced with today's date in initViews before fetchReports builds
     * its query.
     */
    private String fromDate = "2019-06-01";
    private String toDate = "2020-12-31";

    private Calendar todayCalendar;
    private Calendar fromCalendar;
    private Calendar toCalendar;

    private ConstraintLayout constViewReport;
    /**
     * Backs filtersAdapter by reference, so the fetch callback clears and refills it in place
     * instead of replacing it.
     */
    private ArrayList<TransactionSummaryDynamic> dynamics = new ArrayList<>();
    /**
     * Stays null until clickReport runs, either from a chip click or from the first-entry
     * auto-selection; both confirm handlers check it before use.
     */
    TransactionSummary reportSummary;


    /**
     * Captures the app singleton and the logged-in merchant at construction, and starts all three
     * calendars at the current time.
     */
    public PrintReportOptionsDialogFragment() {

        myApp = MyApp.getInstance();
        loggedInMerchant = myApp.getMyPreferences().getLoggedInMerchant();

        todayCalendar = Calendar.getInstance();
        fromCalendar = Calendar.getInstance();
        toCalendar = Calendar.getInstance();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog window to full width while letting its height follow the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Attaches an empty Bundle so getArguments() is non-null when onViewCreated reads from it.
     */
    public static PrintReportOptionsDialogFragment getInstance() {
        PrintReportOptionsDialogFragment fragment = new PrintReportOptionsDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void setDialogDismissListener(DialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    @Override
    public int getTheme() {
        return R.style.MyDialog;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_print_report_options_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any exception in setup is printed and swallowed; the order matters because setListeners
        // and fetchReports use the views and progress dialog created in initViews.
        try {
            title = getArguments().getString("title");
            info = getArguments().getString("info");
            reject = getArguments().getBoolean("reject");
            initViews(view);
            setListeners();
            fetchReports();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews(@NonNull View view) {
        try {

            progressDialog = CommonFunctions.customProgressDialog(getActivity(), "Loading...");

            // Both calendars are still at the current time, so the first request asks for a single
            // day, today, as both from_date and to_date in yyyy-MM-dd form.
            fromDate = CommonFunctions.formatMiliToDesireFormat(fromCalendar.getTimeInMillis(), "yyyy-MM-dd");
            toDate = CommonFunctions.formatMiliToDesireFormat(toCalendar.getTimeInMillis(), "yyyy-MM-dd");

            constViewReport = view.findViewById(R.id.constViewReport);
            cvPrintFilterSelection = view.findViewById(R.id.cvPrintFilterSelection);
            rgDateRange = view.findViewById(R.id.rgDateRange);
            btnConfirm = view.findViewById(R.id.btnConfirm);
            btnConfirmPrint = view.findViewById(R.id.btnConfirmPrint);
            btnCancel = view.findViewById(R.id.btnCancel);
            btnCancelPrint = view.findViewById(R.id.btnCancelPrint);
            tvInfo = view.findViewById(R.id.tvInfo);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvDate = view.findViewById(R.id.tvDate);

            rvFilters = view.findViewById(R.id.rvFilters);
            rvReportList = view.findViewById(R.id.rvReportList);
            rvFilters.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

            // The chip click callback ignores the position and passes the item straight to
            // clickReport.
            filtersAdapter = new ReportSummaryFiltersAdapter(dynamics, (position, item) -> {
                clickReport(item);
            });
            rvFilters.setAdapter(filtersAdapter);

            // The report list starts empty; its rows are supplied through notifyList when confirm
            // is pressed.
            printTransactionsReportAdapter = new PrintTransactionsReportAdapter(new ArrayList<>());
            rvReportList.setAdapter(printTransactionsReportAdapter);

            // Confirm stays disabled until clickReport has picked a summary.
            btnConfirm.setEnabled(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the item's embedded report the current summary and writes a display date into it,
     * converting from_date from the PHP Zulu format to dd MMM yyyy. For the last_3_days filter the
     * text becomes "Date: <from> to <to>"; every other filter shows only the start date. A
     * non-matching item type raises a ClassCastException, which is caught, leaving the previous
     * selection and button state unchanged.
     */
    private void clickReport(Object item) {
        try {
            TransactionSummaryDynamic dynamic = (TransactionSummaryDynamic) item;
            reportSummary = dynamic.report;
            reportSummary.date_range = "Date: " + CommonFunctions.formatUnknownDateTime(dynamic.from_date, MyApp.PHP_DATE_TIME_FORMAT_ZULU, "dd MMM yyyy");
            if (dynamic.filter.equalsIgnoreCase("last_3_days")) {
                reportSummary.date_range = "Date: " + CommonFunctions.formatUnknownDateTime(dynamic.from_date, MyApp.PHP_DATE_TIME_FORMAT_ZULU, "dd MMM yyyy") + " to " +
                        CommonFunctions.formatUnknownDateTime(dynamic.to_date, MyApp.PHP_DATE_TIME_FORMAT_ZULU, "dd MMM yyyy");
            }
            btnConfirm.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setListeners() {
        try {

            // Each branch starts from fresh Calendar instances, so shifts do not build up across
            // repeated selections. Today sets both ends to today. Yesterday moves both ends back
            // one day. The three-day option moves only the start back three days, so the range
            // spans four calendar dates including today.
            rgDateRange.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId == R.id.rbToday) {

                    fromCalendar = Calendar.getInstance();
                    toCalendar = Calendar.getInstance();

                    fromDate = CommonFunctions.formatMiliToDesireFormat(fromCalendar.getTimeInMillis(), "yyyy-MM-dd");
                    toDate = CommonFunctions.formatMiliToDesireFormat(toCalendar.getTimeInMillis(), "yyyy-MM-dd");


                } else if (checkedId == R.id.rbYesterday) {

                    fromCalendar = Calendar.getInstance();
                    toCalendar = Calendar.getInstance();

                    fromCalendar.add(Calendar.DATE, -1);
                    toCalendar.add(Calendar.DATE, -1);

                    fromDate = CommonFunctions.formatMiliToDesireFormat(fromCalendar.getTimeInMillis(), "yyyy-MM-dd");
                    toDate = CommonFunctions.formatMiliToDesireFormat(toCalendar.getTimeInMillis(), "yyyy-MM-dd");


                } else if (checkedId == R.id.rb3days) {

                    fromCalendar = Calendar.getInstance();
                    toCalendar = Calendar.getInstance();

                    fromCalendar.add(Calendar.DATE, -3);

                    fromDate = CommonFunctions.formatMiliToDesireFormat(fromCalendar.getTimeInMillis(), "yyyy-MM-dd");
                    toDate = CommonFunctions.formatMiliToDesireFormat(toCalendar.getTimeInMillis(), "yyyy-MM-dd");


                }
            });

            // Switches from the filter card to the report view and builds four label/value rows
            // from the selected summary; with no summary selected nothing changes.
            btnConfirm.setOnClickListener(view -> {

                if (reportSummary != null) {
                    tvDate.setText(reportSummary.date_range);
                    cvPrintFilterSelection.setVisibility(View.GONE);
                    constViewReport.setVisibility(View.VISIBLE);

                    ArrayList<TransactionSummaryDynamic> list = new ArrayList<>();
                    TransactionSummaryDynamic tickets = new TransactionSummaryDynamic();
                    tickets.title = "Total Tickets";
                    tickets.value = reportSummary.total;
                    list.add(tickets);

                    tickets = new TransactionSummaryDynamic();
                    tickets.title = "Total Paid Tickets";
                    tickets.value = reportSummary.total_paid;
                    list.add(tickets);

                    tickets = new TransactionSummaryDynamic();
                    tickets.title = "Total Free Tickets";
                    tickets.value = reportSummary.total_free;
                    list.add(tickets);

                    tickets = new TransactionSummaryDynamic();
                    tickets.title = "Total Payments";
                    // The payment total is shown as the currency symbol joined to the amount's
                    // string form, with no further formatting.
                    tickets.value = myApp.currencySymbol + reportSummary.total_paid_amount;
                    list.add(tickets);

                    printTransactionsReportAdapter.notifyList(list);
                }
            });

            // The summary reaches the listener only when both a listener and a selection exist;
            // the dialog closes in every case.
            btnConfirmPrint.setOnClickListener(view -> {

                if (dialogDismissListener != null && reportSummary != null) {
                    dialogDismissListener.onDialogDismiss(reportSummary);
                }

                dismiss();
            });

            // Both cancel buttons close the dialog without notifying the listener, so the caller
            // receives nothing on cancel.
            btnCancel.setOnClickListener(view -> dismiss());

            btnCancelPrint.setOnClickListener(view -> dismiss());


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchReports() {
        try {

            // The progress dialog is shown on the UI thread, and only while the fragment is
            // attached to an activity.
            if (getActivity() != null)
                getActivity().runOnUiThread(() -> progressDialog.show());

            // Requests summaries for the stored business and registered device over the current
            // date range; dynamic=1 is sent with every call, and the body is parsed as a list of
            // TransactionSummaryDynamic.
            AndroidNetworking.get(ApiEndPoints.MERCHANT_REPORT_SUMMARY)
                    .addQueryParameter("business_id", myApp.getMyPreferences().getBusinessId())
                    .addQueryParameter("device_id", myApp.getMyPreferences().getDeviceRegistration().id)
                    .addQueryParameter("from_date", fromDate)
                    .addQueryParameter("to_date", toDate)
                    .addQueryParameter("dynamic", "1")
                    .build()
                    .getAsObjectList(TransactionSummaryDynamic.class, new ParsedRequestListener<List<TransactionSummaryDynamic>>() {
                        @Override
                        public void onResponse(List<TransactionSummaryDynamic> response) {

                            try {
                                // List and adapter updates are posted to the UI thread and skipped
                                // entirely when the fragment no longer has an activity.
                                if (getActivity() != null)
                                    getActivity().runOnUiThread(() -> {
                                        progressDialog.dismiss();
                                        dynamics.clear();
                                        dynamics.addAll(response);
                                        filtersAdapter.notifyDataSetChanged();

                                        // On a non-empty response, the first entry's filter is
                                        // stored as the adapter's highlighted chip and that entry
                                        // is selected, which enables confirm; the second notify
                                        // redraws the highlight. An empty response leaves confirm
                                        // disabled.
                                        if (dynamics.size() > 0) {
                                            filtersAdapter.selectedFilter = dynamics.get(0).filter;
                                            clickReport(dynamics.get(0));
                                            filtersAdapter.notifyDataSetChanged();

                                        }
                                    });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            try {
                                Log.e("onErroronError", "onError " + anError.getErrorBody());
                                // Only HTTP 400 bodies are parsed into ApiError and shown as a
                                // toast; other failures are just logged. The progress dialog is
                                // then dismissed.
                                if (anError.getErrorCode() == 400) {
                                    ApiError error = anError.getErrorAsObject(ApiError.class);
                                    if (error != null)
                                        ToastUtils.makeLongToast(getActivity(), error.getMessage());
                                }
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
