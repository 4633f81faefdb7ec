/*
 * Loads this device's ticket list from the server into a list whose rows reprint a ticket when
 * tapped. onCreate builds the empty adapter first and fills it with notifyList when the GET
 * answers. The progress dialog shown before the request is dismissed on both the answer path and
 * the error path.
 */
package com.garrotra.coatcheck.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.ParsedRequestListener
import com.garrotra.coatcheck.MyApp
import com.garrotra.coatcheck.R
import com.garrotra.coatcheck.adapters.TicketHistoryListAdapter
import com.garrotra.coatcheck.common.CS20PrintHelper
import com.garrotra.coatcheck.models.ApiError
import com.garrotra.coatcheck.models.TicketModel
import com.garrotra.coatcheck.network.ApiEndPoints
import com.garrotra.coatcheck.utils.CommonFunctions

/**
 * This device's tickets, newest first; Reprint prints one again.
 */
class TicketHistoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket_history)
        title = "Ticket History"
        val rvTicketHistory = findViewById<RecyclerView>(R.id.rvTicketHistory)
        val myApp = MyApp.getInstance()
        val cs20PrintHelper = CS20PrintHelper()
        // The adapter starts empty so the list shows at once. Each row's callback passes that
        // ticket's amount, number and creation time to the print helper under the "Reprint"
        // heading, and ignores the row position.
        val adapter = TicketHistoryListAdapter(this, emptyList()) { ticket, _ ->
            cs20PrintHelper.printTicket(myApp.merchantLogo, "Reprint", "", ticket.amount, ticket.ticket_number, ticket.created_at)
        }
        rvTicketHistory.adapter = adapter

        val progressDialog = CommonFunctions.customProgressDialog(this, "")
        progressDialog.show()
        // The list is scoped by the saved business id and by the id of this device's registration,
        // both read from preferences when the screen opens.
        AndroidNetworking.get(ApiEndPoints.COAT_TICKET_LIST)
            .addQueryParameter("business_id", myApp.myPreferences.businessId)
            .addQueryParameter("device_id", myApp.myPreferences.deviceRegistration.id)
            .build()
            .getAsObjectList(TicketModel::class.java, object : ParsedRequestListener<List<TicketModel>> {
                override fun onResponse(response: List<TicketModel>) {
                    progressDialog.dismiss()
                    adapter.notifyList(response)
                }

                override fun onError(anError: ANError) {
                    progressDialog.dismiss()
                    CommonFunctions.showSnackBar(this@TicketHistoryActivity, rvTicketHistory, ApiError.messageOf(anError))
                }
            })
    }
}
