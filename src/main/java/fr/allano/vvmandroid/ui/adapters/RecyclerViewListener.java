/*
 * Callbacks for row taps and row checkbox taps, the latter with the new checked state.
 */
package fr.allano.vvmandroid.ui.adapters;

import android.support.v7.widget.RecyclerView;

public interface RecyclerViewListener {

    void onItemClick(RecyclerView.ViewHolder holder, int position);
    void onItemCheckClick(RecyclerView.ViewHolder holder, int position, boolean focus);

}
