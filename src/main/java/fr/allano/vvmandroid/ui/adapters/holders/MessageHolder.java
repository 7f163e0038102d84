/*
 * Holds one message row's item view and checkbox, and forwards taps on the row and on the checkbox
 * to a RecyclerViewListener along with the row's current layout position.
 */
package fr.allano.vvmandroid.ui.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.ui.adapters.RecyclerViewListener;
import fr.allano.vvmandroid.widget.MessageItemView;

public class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private RecyclerViewListener mListener;
    public MessageItemView msgItem;
    public CheckBox check;

    public MessageHolder(View itemView, RecyclerViewListener listener) {
        super(itemView);
        msgItem = (MessageItemView)itemView.findViewById(R.id.message_item);
        check = (CheckBox)itemView.findViewById(R.id.message_check);

        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked is read inside the click handler, so it reports the state after the
                // tap toggled it; with a null listener the tap is ignored.
                if (mListener != null) mListener.onItemCheckClick(MessageHolder.this, getLayoutPosition(), check.isChecked());
            }
        });

        itemView.setOnClickListener(this);
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) mListener.onItemClick(this, getLayoutPosition());
    }
}
