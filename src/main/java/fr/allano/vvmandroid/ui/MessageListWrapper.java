package fr.allano.vvmandroid.ui;

import android.content.Context;
import android.util.AttributeSet;

import fr.allano.vvmandroid.ui.actions.MessageActionPolicyResolver;

/**
 * A base class implementing various MessageWrapper-related helpers and
 * wrapper-related objects/methods ; but more importantly :
 * <ol>
 * <li> providing an overridable method that launch action on a click event ; and</li>
 * <li> ... and also ensuring an extending class won't miss to implement another one !</li>
 * </ol>
 */
public abstract class MessageListWrapper extends MessageViewWrapper
{
	/**
	 * Base constructor.
	 *
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public MessageListWrapper(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}


	/**
	 * @param context
	 * @param attrs
	 */
	public MessageListWrapper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	/**
	 * @param context
	 */
	public MessageListWrapper(Context context)
	{
		super(context);
	}

	/**
	 * Applies the main action of the wrapped message on item click.
	 *
	 * @return always <b>true</b>
	 */
    public boolean handleItemClick()
    {
        // Uses mContext and mMessage as set by initViews() and setMessage(). apply() runs the
        // action non-silently, so it may show dialogs or start activities.
        MessageActionPolicyResolver.getMainAction(mContext, mMessage).apply();

        /* Returning true will prevent the list activity's callback from doing anything on item click */
        return true;
    }
}
