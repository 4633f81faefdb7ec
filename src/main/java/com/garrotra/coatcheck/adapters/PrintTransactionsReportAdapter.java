/*
 * Renders report rows with Android's two-line list item, the title above and the value below.
 * notifyList swaps the whole list and redraws every row, so callers pass the complete new report
 * rather than changes.
 */
package com.garrotra.coatcheck.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrotra.coatcheck.models.TransactionSummaryDynamic;

import java.util.List;

/**
 * The report preview: a title and a value a row.
 */
public class PrintTransactionsReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Not final: notifyList replaces the reference, and getItemCount and binding read whichever
     * list was set last.
     */
    private List<TransactionSummaryDynamic> rows;

    public PrintTransactionsReportAdapter(List<TransactionSummaryDynamic> rows) {
        this.rows = rows;
    }

    public void notifyList(List<TransactionSummaryDynamic> rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // simple_list_item_2 supplies text1 and text2, which onBindViewHolder looks up again on
        // each bind.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TransactionSummaryDynamic row = rows.get(position);
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(row.title);
        ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(row.value);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
