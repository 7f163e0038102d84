/*
 * Binds a list of Message objects to MessageHolder rows in a RecyclerView, with an optional
 * selection mode. setList stores the caller's list and redraws. onBindViewHolder shows each row's
 * checkbox only in selection mode and ticks it from the message's focus flag, so setFocusItems and
 * setSelectedItems change the ticks by writing to the messages themselves and redrawing. Row taps
 * go straight to the listener given at construction.
 */
package fr.allano.vvmandroid.ui.adapters.recycler;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.tools.Configuration;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.adapters.RecyclerViewListener;
import fr.allano.vvmandroid.ui.adapters.holders.MessageHolder;

import java.util.ArrayList;

public class MessageRecyclerAdapter extends RecyclerView.Adapter<MessageHolder> {

    /**
     * Null until setList is called and again after clear; getItemCount then reports 0 rows.
     */
    private ArrayList<Message> items;
    private final Context mContext;
    private final RecyclerViewListener mListener;
    /**
     * Application configuration, observed for preference changes
     */
    protected final Configuration mConf;
    /**
     * When true, every bound row shows its checkbox.
     */
    private boolean mSelectionMode = false;

    public MessageRecyclerAdapter(Context context, RecyclerViewListener listener) {
        super();

        mContext = context;
        mListener = listener;

        mConf = VVMApplication.getConfiguration();
        // mSettingsListener is a field initializer, which runs before this constructor body, so
        // the listener is already set when it is registered here.
        mConf.registerPreferenceChangeListener(mSettingsListener);
    }

    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    public Message getItem (int position){
        return items.get(position);
    }

    public ArrayList<Message> getItems() {return items;}

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.message_list_holder, viewGroup, false);
        return new MessageHolder(v, mListener);
    }

    @Override
    public void onBindViewHolder(MessageHolder viewHolder, int position) {

        if (position >= 0) {

            Message msg = items.get(position);
            viewHolder.msgItem.update(msg);

            if (mSelectionMode)
                viewHolder.check.setVisibility(View.VISIBLE);
            else
                viewHolder.check.setVisibility(View.GONE);

            viewHolder.check.setChecked(msg.hasFocus());
        }
    }

    /**
     * Keeps the given list itself, so later changes to it or to its messages show on the next
     * redraw.
     */
    public void setList(ArrayList<Message> list) {
        this.items = list;

        notifyDataSetChanged();
    }

    public void clear() {
        this.items = null;
        notifyDataSetChanged();
    }

    /**
     * Listener registered on the {@link fr.allano.vvmandroid.tools.Configuration}
     * preferences; it currently ignores the changes.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        }
    };

    public void setSelectedItems(boolean value) {

        mSelectionMode = value;
        // Leaving selection mode clears the focus flag on every message, so no tick remains the
        // next time selection mode is entered.
        if (!mSelectionMode)
            setFocusItems(false);

        notifyDataSetChanged();
    }

    public void setFocusItems(boolean value) {

        if (items != null) {
            for (Message data: items) {
                data.setFocus(value);
            }
        }

        notifyDataSetChanged();
    }
}
