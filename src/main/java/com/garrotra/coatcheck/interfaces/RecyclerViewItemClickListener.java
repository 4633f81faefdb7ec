/*
 * Callback for a list row click, passing the row's position and item.
 */
package com.garrotra.coatcheck.interfaces;

public interface RecyclerViewItemClickListener {
    void onItemClick(int position, Object item);
}
