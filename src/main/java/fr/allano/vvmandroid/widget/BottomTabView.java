package fr.allano.vvmandroid.widget;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.storage.VVMProvider;

/**
 * The bottom bar of the main screen: the messages, saved messages, greetings and more tabs, with
 * the unread count as a badge on the messages tab.
 */
public class BottomTabView extends LinearLayout implements View.OnClickListener
{
	/**
	 * Told when a tab is selected.
	 */
	public interface OnTabChangedListener
	{
		/**
		 * @param id the selected tab: R.id.action_messages, action_save, action_gretting or action_more
		 */
		void onTabChanged(int id);
	}

	private static final int[] TAB_IDS = { R.id.action_messages, R.id.action_save, R.id.action_gretting, R.id.action_more };

	private OnTabChangedListener mListener;
	private TextView mBadge;

	public BottomTabView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.bottom_tab_view, this, true);
		for (int id : TAB_IDS)
		{
			findViewById(id).setOnClickListener(this);
		}
		mBadge = (TextView) findViewById(R.id.bottom_tab_badge);
	}

	public void setOnTabChangedListener(OnTabChangedListener listener)
	{
		mListener = listener;
	}

	/**
	 * Selects the tab at the given position and tells the listener, even when it is already selected.
	 *
	 * @param index position of the tab, 0 being the messages tab
	 */
	public void setSelectedItem(int index)
	{
		select(TAB_IDS[index]);
	}

	@Override
	public void onClick(View v)
	{
		select(v.getId());
	}

	private void select(int id)
	{
		for (int tabId : TAB_IDS)
		{
			findViewById(tabId).setSelected(tabId == id);
		}
		if (mListener != null)
		{
			mListener.onTabChanged(id);
		}
	}

	/**
	 * Refreshes the badge of the messages tab.
	 *
	 * @return the number of unread messages
	 */
	public int refresh()
	{
		int count = 0;
		Cursor c = getContext().getContentResolver().query(VVMProvider.Messages.CONTENT_URI, new String[] { "_id" },
				"STATUS = ? AND (SYNC != ? OR SYNC IS NULL)",
				new String[] { String.valueOf(Message.Status.UNREAD.value()), String.valueOf(Message.SyncState.DELETED.value()) },
				null);
		if (c != null)
		{
			count = c.getCount();
			c.close();
		}
		mBadge.setText(String.valueOf(count));
		mBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		return count;
	}
}
