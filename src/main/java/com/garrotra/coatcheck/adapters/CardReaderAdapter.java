/*
 * Backs a single-choice list whose items are either the business's saved readers or readers found
 * by the terminal SDK. Each bind sets the row text and check mark according to the item's type. A
 * click on a saved reader records its id in selectedId and redraws every row before the listener
 * hears of it.
 */
package com.garrotra.coatcheck.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrotra.coatcheck.interfaces.RecyclerViewItemClickListener;
import com.garrotra.coatcheck.models.MerchantCardReader;
import com.stripe.stripeterminal.external.models.Reader;

import java.util.List;

/**
 * Lists the business's readers by name, or discovered readers by serial number. selectedId
 * marks the chosen business reader.
 */
public class CardReaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds MerchantCardReader and Reader objects side by side; updateReaders swaps the reference
     * and redraws all rows.
     */
    private List<Object> cardReaders;
    private final RecyclerViewItemClickListener listener;
    public String selectedId;

    public CardReaderAdapter(List<Object> cardReaders, RecyclerViewItemClickListener listener) {
        this.cardReaders = cardReaders;
        this.listener = listener;
    }

    public void updateReaders(List<Object> cardReaders) {
        this.cardReaders = cardReaders;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CheckedTextView row = (CheckedTextView) holder.itemView;
        Object item = cardReaders.get(position);
        if (item instanceof MerchantCardReader) {
            MerchantCardReader reader = (MerchantCardReader) item;
            row.setText(reader.name);
            // A row is checked only when the reader has an id equal to selectedId, so a null
            // selectedId leaves every row unchecked. For example, selectedId "r2" over readers r1
            // and r2 checks the second row only.
            row.setChecked(reader.id != null && reader.id.equals(selectedId));
        } else if (item instanceof Reader) {
            row.setText(((Reader) item).getSerialNumber());
            row.setChecked(false);
        }
        // Clicking r1 in that example sets selectedId to "r1", and the full redraw unchecks r2, so
        // only one check mark remains. A discovered Reader changes no selection and only reaches
        // the listener, with the row's current position.
        row.setOnClickListener(v -> {
            if (item instanceof MerchantCardReader) {
                selectedId = ((MerchantCardReader) item).id;
                notifyDataSetChanged();
            }
            listener.onItemClick(holder.getAdapterPosition(), item);
        });
    }

    @Override
    public int getItemCount() {
        return cardReaders.size();
    }
}
