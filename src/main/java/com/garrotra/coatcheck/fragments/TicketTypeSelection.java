/*
 * Lets the operator start a free or paid coat ticket, print a merchant report, or open ticket
 * history. New Ticket reveals a free/paid radio group: Free calls createTicket at once, while Paid
 * swaps in Theme2PaymentSelection and waits for a PAID_TICKET fragment result that carries the
 * amount before calling createTicket. createTicket posts the ticket to the server, prints the
 * server's reply through the shared cs20PrintHelper, then asks whether a second copy is wanted.
 * The view fields are bound in onViewCreated, so they are null until the view exists.
 */
package com.garrotra.coatcheck.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.android.material.button.MaterialButton;
import com.garrotra.coatcheck.R;
import com.garrotra.coatcheck.activities.TicketHistoryActivity;
import com.garrotra.coatcheck.base.BaseFragment;
import com.garrotra.coatcheck.common.CS20PrintHelper;
import com.garrotra.coatcheck.models.ApiError;
import com.garrotra.coatcheck.models.TicketModel;
import com.garrotra.coatcheck.models.TransactionSummary;
import com.garrotra.coatcheck.network.ApiEndPoints;
import com.garrotra.coatcheck.utils.CommonFunctions;
import com.garrotra.coatcheck.utils.Constants;
import com.garrotra.coatcheck.utils.MoneyTextWatcher1;

import java.util.HashMap;

public class TicketTypeSelection extends BaseFragment {
    /**
     * Bound in onViewCreated; llMainLayout is also the anchor for the error snackbars shown by
     * createTicket.
     */
    ConstraintLayout llMainLayout;
    RadioButton rdFree, rdPaid;
    TextView txtReport, txtTicketHistory, txtNewTicket;
    RadioGroup rdFreePaid;

    /**
     * Created in onViewCreated and reused for every ticket print, reprint and report print from
     * this view.
     */
    private CS20PrintHelper cs20PrintHelper;

    public static TicketTypeSelection getInstance() {
        // Returns a new instance with no arguments set.
        return new TicketTypeSelection();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_type_selection, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        llMainLayout = view.findViewById(R.id.llMainLayout);
        rdFree = view.findViewById(R.id.rdFree);
        rdPaid = view.findViewById(R.id.rdPaid);
        txtReport = view.findViewById(R.id.txtReport);
        rdFreePaid = view.findViewById(R.id.rdFreePaid);
        txtNewTicket = view.findViewById(R.id.txtNewTicket);
        txtTicketHistory = view.findViewById(R.id.txtTicketHistory);

        txtNewTicket.setOnClickListener(v -> {

            // Only reveals the choice; no ticket is made until Free or Paid is clicked.
            rdFreePaid.setVisibility(View.VISIBLE);
        });

        cs20PrintHelper = new CS20PrintHelper();

        rdFree.setOnClickListener(v -> {
            // A click listener fires on every tap, even on a button that is already checked, so
            // each tap of Free creates and prints another ticket; hiding the group first closes
            // the choice.
            rdFreePaid.setVisibility(View.GONE);
            createTicket("free", "");
        });

        // A payment that went through comes back here with its amount, to be ticketed.
        getParentFragmentManager().setFragmentResultListener(Constants.PAID_TICKET, getViewLifecycleOwner(),
                (key, result) -> createTicket("paid", result.getString(Constants.TOTAL_AMOUNT_FOR_ARGUMENT)));

        // Paid tickets go through payment selection first; the result listener above creates them.
        rdPaid.setOnClickListener(v -> {
            rdFreePaid.setVisibility(View.GONE);
            // The replace puts this fragment on the back stack and destroys its view, so the
            // result listener is registered again in onViewCreated when Back returns here, and a
            // result set meanwhile is delivered once the new view is started.
            changeFragment(new Theme2PaymentSelection());
        });

        txtReport.setOnClickListener(v -> {
            PrintReportOptionsDialogFragment printReportOptionsDialogFragment = PrintReportOptionsDialogFragment.getInstance();
            // Shown through the child fragment manager, so the dialog belongs to this fragment.
            printReportOptionsDialogFragment.show(getChildFragmentManager(), "options");
            printReportOptionsDialogFragment.setDialogDismissListener(item -> {
                // Only a TransactionSummary is printed; any other item, including null, fails the
                // instanceof check and nothing happens.
                if (item instanceof TransactionSummary) {
                    cs20PrintHelper.printMerchantPaymentReport((TransactionSummary) item, myApp.merchantLogo);
                }
            });
        });

        txtTicketHistory.setOnClickListener(v -> {
            // Opens history as a separate activity, so it is not placed on any fragment back
            // stack.
            startActivity(new Intent(requireContext(), TicketHistoryActivity.class));
        });
    }

    private void enterAmountDialog() {
        final Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_enter_amount);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        EditText etAmount = dialog.findViewById(R.id.etAmount);
        MaterialButton btnCancel = dialog.findViewById(R.id.btnCancel);
        MaterialButton btnConfirm = dialog.findViewById(R.id.btnConfirm);

        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });

        btnConfirm.setOnClickListener(v -> {
            if (etAmount.getText().toString().isEmpty()) {
                etAmount.setError("Please enter amount");
                etAmount.requestFocus();
            } else {
                changeFragment(new Theme2PaymentSelection());
            }
        });

        etAmount.addTextChangedListener(new MoneyTextWatcher1(etAmount));

        // properties for the dialog
        window.setGravity(Gravity.CENTER);
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.gravity = Gravity.CENTER;
        wlp.windowAnimations = R.style.DialogAnimation;
        window.setAttributes(wlp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    private void changeFragment(Fragment mFragment) {
        // Uses the activity's fragment manager, so the new fragment replaces whatever fills
        // nav_host_fragment and not just this fragment's children.
        final FragmentManager supportFragmentManager = requireActivity().getSupportFragmentManager();
        final FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        Bundle mBundle = new Bundle();
        // An empty Bundle replaces any arguments the fragment already had, so fragments swapped in
        // here get no arguments from this method.
        mFragment.setArguments(mBundle);
        transaction.replace(R.id.nav_host_fragment, mFragment, "payment_type_selection");
        // Every fragment swapped in here shares the same tag and back stack name.
        transaction.addToBackStack("payment_type_selection");
        transaction.commit();
    }

    /**
     * Creates a free or paid ticket on the server, prints it, then offers a second copy. The
     * progress dialog is dismissed in both callbacks.
     */
    private void createTicket(String type, String amount) {
        try {
            progressDialog.show();
            HashMap<String, String> bodyParams = new HashMap<>();
            bodyParams.put("ticket_number", myApp.getMyPreferences().getMerchantBusinesses().name + "1");
            bodyParams.put("business_id", myApp.getMyPreferences().getBusinessId());
            // The id of the stored device registration is sent as device_id, not its device_id
            // field.
            bodyParams.put("device_id", myApp.getMyPreferences().getDeviceRegistration().id);
            // The phone number is sent empty; free tickets send an empty amount too.
            bodyParams.put("phone_number", "");
            // For a paid ticket this is the TOTAL_AMOUNT_FOR_ARGUMENT string from the fragment
            // result, passed through unchanged; it is null if the result bundle lacks that key.
            bodyParams.put("amount", amount);
            // The only two callers, both in onViewCreated, pass the literal "free" or "paid".
            bodyParams.put("type", type);

            // Body parameters are sent form-encoded, business_id is also appended to the URL as a
            // query parameter, and the response is parsed into a TicketModel.
            AndroidNetworking.post(ApiEndPoints.coat_ticket_create)
                    .addBodyParameter(bodyParams)
                    .addQueryParameter("business_id", myApp.getMyPreferences().getBusinessId())
                    .build()
                    .getAsObject(TicketModel.class, new ParsedRequestListener<TicketModel>() {
                        @Override
                        public void onResponse(TicketModel ticketModel) {
                            try {
                                progressDialog.dismiss();
                                // Prints from the server's response, so the amount, number and
                                // time on paper are the values the server returned, not the ones
                                // sent.
                                cs20PrintHelper.printTicket(myApp.merchantLogo, "", "", ticketModel.amount, ticketModel.ticket_number, ticketModel.created_at);
                                // If printing throws, the catch below skips the second-copy prompt
                                // as well.
                                showSecondCopyDialog(ticketModel);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(ANError error) {
                            error.printStackTrace();
                            try {
                                progressDialog.dismiss();
                                // Only a 400 response is parsed as ApiError to show its message;
                                // any other code, or a body that is not an ApiError, shows a
                                // generic text.
                                if (error.getErrorCode() == 400) {
                                    ApiError apiError = error.getErrorAsObject(ApiError.class);
                                    CommonFunctions.showSnackBar(requireContext(), llMainLayout, apiError != null ? apiError.getMessage() : "Unknown Error");
                                } else {
                                    CommonFunctions.showSnackBar(requireContext(), llMainLayout, "Unknown Error");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cannot be closed by Back or an outside tap. OK reprints the same ticket data; Cancel closes
     * it without a second copy.
     */
    private void showSecondCopyDialog(TicketModel ticketModel) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireContext(), R.style.AppDialog);
        dialogBuilder.setTitle("Is Second Copy Required ?");
        dialogBuilder.setPositiveButton("OK", (dialog, whichButton) -> {
            dialog.dismiss();
            cs20PrintHelper.printTicket(myApp.merchantLogo, "", "", ticketModel.amount, ticketModel.ticket_number, ticketModel.created_at);
        });
        dialogBuilder.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.dismiss());
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }
}
