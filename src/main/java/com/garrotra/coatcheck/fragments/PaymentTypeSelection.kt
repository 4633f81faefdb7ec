/*
 * Shows the amount to charge and a list of payment methods, then opens the chosen payment screen.
 * onViewCreated binds the views, reads the amount from the arguments and builds the list. A tap
 * calls changeFragment, which puts a tap-to-pay flag into this fragment's own arguments bundle and
 * replaces the nav host content.
 */
package com.garrotra.coatcheck.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garrotra.coatcheck.R
import com.garrotra.coatcheck.adapters.PaymentTypeSelectionAdapter
import com.garrotra.coatcheck.base.BaseFragment
import com.garrotra.coatcheck.models.AppIntroModel
import com.garrotra.coatcheck.utils.Constants

class PaymentTypeSelection : BaseFragment() {

    private var edtAmount: EditText? = null
    private var imgClose: ImageView? = null
    private var rvSelection: RecyclerView? = null
    /**
     * Raw amount from the arguments; stays empty when no arguments were passed.
     */
    var totalAmount = ""


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_payment_type_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        edtAmount = view.findViewById(R.id.edt_amount)
        imgClose = view.findViewById(R.id.imgClose)
        rvSelection = view.findViewById(R.id.rvSelection)

        if (arguments != null) {
            totalAmount =
                requireArguments().getString(Constants.TOTAL_AMOUNT_FOR_ARGUMENT, "")
            // The currency symbol is put before the raw amount, so "$" and "12.50" show "$12.50".
            edtAmount!!.setText(myApp.currencySymbol + totalAmount)
        }

        imgClose!!.setOnClickListener {
            requireActivity().onBackPressed()
        }
        setPaymentSelectionAdapter()
    }

    private fun setPaymentSelectionAdapter() {
        val list = ArrayList<AppIntroModel>()
        // With no logged-in merchant the list stays empty and no option can be chosen.
        if (loggedInMerchant != null) {
            list.add(AppIntroModel(title = getString(R.string.card_reader)))
            if (myApp.myPreferences.deviceRegistration.is_tap_to_pay) {
                list.add(AppIntroModel(title = getString(R.string.tap_to_pay)))
            }
            if (merchantBusiness.qr_permission) {
                list.add(AppIntroModel(title = "QR"))
            }
        }


        val adapter = PaymentTypeSelectionAdapter(requireContext(),
            list,
            onItemClick = { item, pos ->
                val str = item.title
                if (str == getString(R.string.card_reader)) {
                    changeFragment(CardReaderPaymentFragment.getInstance())
                } else if (str == getString(R.string.tap_to_pay)) {
                    // Tap to pay opens the same card reader screen; only the flag set in
                    // changeFragment sets it apart.
                    changeFragment(CardReaderPaymentFragment.getInstance(), true)
                } else {
                    changeFragment(QRCodeFragment())
                }
            })
        rvSelection!!.adapter = adapter
    }


    private fun changeFragment(fragment: Fragment, isTap2Pay: Boolean = false) {
        val fragmentManager = requireActivity().supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // With null arguments no flag is written and the new fragment also gets null arguments.
        arguments?.putBoolean(Constants.IS_TAP2_PAY, isTap2Pay)
        // The same Bundle is handed on, so the amount and the flag both reach the next screen.
        fragment.arguments = arguments
        fragmentTransaction.replace(R.id.nav_host_fragment, fragment)
        // Putting the transaction on the back stack lets back navigation return to this selection.
        fragmentTransaction.addToBackStack("can_go_back")
        fragmentTransaction.commit()
    }
}
