/*
 * Shows each option's title as a tappable row and reports the tapped option, with its current
 * position, to the caller's lambda.
 */
package com.garrotra.coatcheck.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garrotra.coatcheck.R
import com.garrotra.coatcheck.models.AppIntroModel

class PaymentTypeSelectionAdapter(
    context: Context,
    private val list: List<AppIntroModel>,
    private val onItemClick: (AppIntroModel, Int) -> Unit
) : RecyclerView.Adapter<PaymentTypeSelectionAdapter.ViewHolder>() {
    private val mInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The item_payment_type layout's root must be a TextView, since it is cast and used as the
        // whole row.
        return ViewHolder(mInflater.inflate(R.layout.item_payment_type, parent, false) as TextView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = list[position]
        holder.txtTitle.text = model.title
        // adapterPosition is read at tap time, so the index reflects the row's place then rather
        // than when it was bound.
        holder.txtTitle.setOnClickListener { onItemClick.invoke(model, holder.adapterPosition) }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(val txtTitle: TextView) : RecyclerView.ViewHolder(txtTitle)
}
