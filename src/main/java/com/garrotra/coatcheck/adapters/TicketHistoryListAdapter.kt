/*
 * Shows a list of TicketModel rows in a RecyclerView, each with the ticket number, type, creation
 * date, an optional amount and a reprint control. The whole list is held in ticketList, and
 * notifyList swaps it out and redraws. A tap on a row's reprint view passes that row's model and
 * position to the onItemClicked callback supplied by the owner.
 */
package com.garrotra.coatcheck.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrotra.coatcheck.R
import com.garrotra.coatcheck.common.Validators
import com.garrotra.coatcheck.models.TicketModel

class TicketHistoryListAdapter(
    context: Context?,
    var ticketList: List<TicketModel>, private var onItemClicked: (TicketModel, Int) -> Unit
) : RecyclerView.Adapter<TicketHistoryListAdapter.ViewHolder>() {
    /**
     * Set once in the init block from the constructor's context; onCreateViewHolder uses it to
     * inflate each row.
     */
    private val mInflater: LayoutInflater

    // replaces the data and refreshes the list
    fun notifyList(ticketList: List<TicketModel>) {
        this.ticketList = ticketList
        // No finer change information is given, so every visible row is rebound from the new list.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout params resolve.
        val view: View = mInflater.inflate(R.layout.item_ticket_history, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the textview in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = ticketList[position]
        holder.txtTicketNumber.text = model.ticket_number
        holder.txtTicketType.text = model.type
        holder.txtDate.text = model.created_at
        // The amount is hidden first because holders are recycled; without this reset, a row
        // reusing a holder from a paid ticket would keep showing the old amount.
        holder.txtTicketAmount.visibility = View.GONE
        // The amount shows only when it is non-empty and the type is not exactly "free"; equals is
        // case-sensitive, so "Free" still shows it.
        if (!Validators.isNullOrEmpty(model.amount) && !model.type.equals("free")) {
            holder.txtTicketAmount.visibility = View.VISIBLE
            holder.txtTicketAmount.text = model.amount
        }

        // The listener is set again on every bind, so it always reports the row most recently
        // bound to this holder.
        holder.txtRePrint.setOnClickListener{
            onItemClicked.invoke(ticketList.get(position),position)
        }

    }

    // total number of rows
    override fun getItemCount(): Int {
        return ticketList.size
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        var txtTicketNumber: TextView
        var txtTicketType: TextView
        var txtDate: TextView
        var txtTicketAmount: TextView
        var txtRePrint: TextView

        override fun onClick(view: View) {
        }

        init {
            txtRePrint = itemView.findViewById(R.id.txtRePrint)
            txtTicketNumber = itemView.findViewById(R.id.txtTicketNumber)
            txtTicketType = itemView.findViewById(R.id.txtTicketType)
            txtDate = itemView.findViewById(R.id.txtDate)
            txtTicketAmount = itemView.findViewById(R.id.txtTicketAmount)
            itemView.setOnClickListener(this)
        }
    }

    // data is passed into the constructor
    init {
        mInflater = LayoutInflater.from(context)
    }
}
