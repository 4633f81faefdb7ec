/*
 * Shows the report summaries as chips and keeps one filter value selected across them. A tap
 * stores the chip's filter in selectedFilter and redraws every chip so the check marks follow it.
 * Then it tells the listener which summary was picked.
 */
package com.garrotra.coatcheck.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrotra.coatcheck.R;
import com.garrotra.coatcheck.interfaces.RecyclerViewItemClickListener;
import com.garrotra.coatcheck.models.TransactionSummaryDynamic;
import com.google.android.material.chip.Chip;

import java.util.List;

/**
 * One chip a report summary, titled; selectedFilter is the filter of the checked one.
 */
public class ReportSummaryFiltersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<TransactionSummaryDynamic> filters;
    private final RecyclerViewItemClickListener listener;
    public String selectedFilter;

    public ReportSummaryFiltersAdapter(List<TransactionSummaryDynamic> filters, RecyclerViewItemClickListener listener) {
        this.filters = filters;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_filter, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Chip chip = (Chip) holder.itemView;
        TransactionSummaryDynamic filter = filters.get(position);
        chip.setText(filter.title);
        // A summary with a null filter is never checked. Summaries sharing one filter value are
        // checked together, since the match is on the value, not the position.
        chip.setChecked(filter.filter != null && filter.filter.equals(selectedFilter));
        chip.setOnClickListener(v -> {
            selectedFilter = filter.filter;
            // The redraw happens before the listener runs, so the listener already sees the
            // updated selectedFilter.
            notifyDataSetChanged();
            listener.onItemClick(holder.getAdapterPosition(), filter);
        });
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }
}
