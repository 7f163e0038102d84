/*
 * Shows one stored message as a list row: the caller's contact name and picture or else the raw
 * sender, the relative date, duration, type label and icon, bold text while unread, and a
 * soon-deleted mark. update(Message) stores the message before the inherited update runs;
 * updateMessages and updateView both read that stored mMessage, the first reloading the contact
 * data that the second uses.
 */
package fr.allano.vvmandroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.allano.common.android.contacts.ContactWrapper;
import fr.allano.common.android.tools.DateTimeUtils;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.tools.Configuration;
import fr.allano.vvmandroid.ui.MessageListWrapper;

/**
 * A message row: caller (contact name and picture), date, duration, type, read state and the
 * soon-deleted mark.
 */
public class MessageItemView extends MessageListWrapper
{
	/**
	 * These are the columns requested when querying the messages shown by this view.
	 */
	public static final String[] MESSAGE_QUERY_FIELDS = new String[] { "_id", "MESSAGE_ID", "SENDER",
			"DEPOSIT_DATE", "DURATION", "STATUS", "TYPE", "TAG", "SUBJECT", "CONTACT_ID",
			"LIFETIME", "NEW_LIFETIME", "FILE", "SYNC" };

	private ImageView mPicture;
	private TextView mName;
	private TextView mDate;
	private TextView mDuration;
	private TextView mType;
	private View mSoonDeleted;

	public MessageItemView(Context context)
	{
		super(context);
		// Each constructor inflates and looks up the children only after the base constructor, so
		// the fields stay null until super returns.
		initViews(context);
	}

	public MessageItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}

	public MessageItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews(context);
	}

	@Override
	protected void initViews(Context context)
	{
		super.initViews(context);
		LayoutInflater.from(context).inflate(R.layout.message_item_view, this, true);
		mPicture = (ImageView) findViewById(R.id.message_item_picture);
		mName = (TextView) findViewById(R.id.message_item_name);
		mDate = (TextView) findViewById(R.id.message_item_date);
		mDuration = (TextView) findViewById(R.id.message_item_duration);
		mType = (TextView) findViewById(R.id.message_item_type);
		mSoonDeleted = findViewById(R.id.message_item_soon_deleted);
		// The row is its own tag, so code holding only the View can get this object back with
		// getTag.
		setTag(this);
	}

	/**
	 * Shows the given message.
	 *
	 * @param message the message to show
	 */
	public void update(Message message)
	{
		setMessage(message);
		update();
	}

	@Override
	protected void updateMessages()
	{
		mMessage.refreshContactInfo();
	}

	@Override
	protected void updateView()
	{
		final ContactWrapper contact = mMessage.getCachedContactInfo();
		String name = (contact != null) ? contact.getDisplayName() : mMessage.getSender();
		// Names longer than MAX_NAME_LENGTH keep that many characters and end with
		// LONG_NAME_INSTEAD; a null name, from a null display name or sender, reaches setText
		// unchanged.
		if (name != null && name.length() > Configuration.MAX_NAME_LENGTH)
		{
			name = name.substring(0, Configuration.MAX_NAME_LENGTH) + Configuration.LONG_NAME_INSTEAD;
		}
		mName.setText(name);

		final Bitmap picture = (contact != null) ? contact.getImage() : null;
		// Both branches set the visibility, so a row reused for another message never keeps an
		// earlier picture.
		if (mConf.showContactPicture() && picture != null)
		{
			mPicture.setImageBitmap(picture);
			mPicture.setVisibility(View.VISIBLE);
		}
		else
		{
			mPicture.setVisibility(View.GONE);
		}

		mDate.setText(DateTimeUtils.formatRelativeDate(mContext, mMessage.getDepositDate()));
		mDuration.setText(DateTimeUtils.secondsToString((int) mMessage.getDuration()));

		final Message.Type type = mMessage.getType();
		mType.setText(type.getTextId());
		// android.R.id.empty marks a type with no icon and becomes 0, which clears any start
		// drawable left from a previous message.
		mType.setCompoundDrawablesWithIntrinsicBounds(
				(type.getIconId() != android.R.id.empty) ? type.getIconId() : 0, 0, 0, 0);

		// Unread messages stand out in bold
		final boolean unread = Message.Status.UNREAD == mMessage.getStatus();
		mName.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
		mDate.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);

		// The mark needs both the configuration switch and isSoonDeleted for this message.
		mSoonDeleted.setVisibility(
				(mConf.showSoonDeletedIndicator() && mConf.isSoonDeleted(mMessage)) ? View.VISIBLE : View.GONE);
	}
}
