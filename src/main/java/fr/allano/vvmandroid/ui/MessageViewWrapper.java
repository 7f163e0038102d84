package fr.allano.vvmandroid.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import fr.allano.common.android.zentatix.TagCo;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.tools.Configuration;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.actions.Action;
import fr.allano.vvmandroid.ui.actions.MessageAction;
import fr.allano.vvmandroid.ui.actions.MessageActionPolicyResolver;

import java.util.ArrayList;

/**
 * A base class implementing various item-related helpers and
 * item objects/methods that are common to both list items and expanded items
 * <p>
 * Subclasses just have to implement the updateView() method to fill
 * their views.
 * </p>
 */
public abstract class MessageViewWrapper extends LinearLayout
{
    /** Context being used */
    protected Context mContext;
    /** Current message wrapped */
    protected Message mMessage;
    /** Actions list */
    protected ArrayList<MessageAction> mActions = null;
    /** Configuration */
    protected Configuration mConf;

    /**
     * Constructor doing nothing
     * @param context
     */
    public MessageViewWrapper(Context context)
    {
        super(context);
    }

    /** Constructor doing nothing
     * @param context
     * @param attrs
     */
    public MessageViewWrapper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**Constructor doing nothing
     * @param context
     * @param attrs
     * @param defStyle
     */
    public MessageViewWrapper(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
	 * Get the wrapper out of the view
	 * 
	 * @param v
	 *            the view
	 * @return the wrapper
	 */
	public final static MessageViewWrapper getFromView(View v)
	{
		// Only valid for views whose tag was set to their wrapper. Any other tag object makes this
		// cast throw ClassCastException, and a view without a tag gives null.
		return (MessageViewWrapper) v.getTag();
	}

    /**
     * Initialize the wrapper.
     *
     * @param context
     *            a context to access resources
     */
    protected void initViews(Context context)
    {
        mContext = context;
        // Must run before update() or a preference change. computeActions() and the listener both
        // read mContext.
        mConf = VVMApplication.getConfiguration();

        /* Registering onto preference changes to fully update the item if
         * any major parameter is changed (e.g. enabling trash can) */
        mConf.registerPreferenceChangeListener(mSettingsListener);
    }


	/**
	 * @return the message being wrapped
	 */
	public final Message getMessage()
	{
		return mMessage;
	}

	/**
	 * Set a new message to wrap on the view
	 * 
	 * @param msg
	 *            a message to update view with
	 */
	public void setMessage(Message msg)
	{
		mMessage = msg;
	}


	/**
	 * @return the actions list to perform on this message
	 */
	public final ArrayList<MessageAction> getActions()
	{
		return mActions;
	}

	/**
	 * create the pop menu given click on right item
	 *
	 * @param v - current view
	 */
	public void createPopMenu(View v)
    {
    	// Each menu item id is the action's index in mActions, counted over skipped actions too.
    	// handleContextMenuClick can then fetch it by position with get(itemId).
    	PopupMenu popup = new PopupMenu(this.getContext(), v);
    	int i = 0;
    	// j is pre-incremented before use, so menu order values start at 2 and follow the list
    	// order.
    	int j = 1;
		// Requires update() to have run with a non-null message, otherwise mActions is still null.
		for (MessageAction action : mActions)
		{
			if (!action.alreadyUsed() && !action.shallBeDisabled())
			{
				Menu menu = popup.getMenu();
				menu.add(0, i, ++j, action.getText());
			}
			++i;
		}

		/* register popup with OnMenuItemClickListener */
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				/* dismiss the popup window before pushing it on top,
				 * so it won't interfere & 'hide-middle-of-screen' the navigation progress dialog */
				popup.dismiss();

				/* workaround : Post the command on the message queue, so that
				 * the wheel doesn't show up until the popup menu is gone */
				Handler handler = new Handler();
				// Runs 200 ms later on the current thread's looper. The item id is resolved
				// against mActions as it stands when the runnable runs.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						handleContextMenuClick(item);
					}
				}, 200);
				return true;
			}
		});

		popup.show();
    }

	/**
	 * Applies the action matching the clicked popup menu item.
	 */
    public void handleContextMenuClick(MenuItem menu)
    {
        // Item id is the index into mActions assigned in createPopMenu. The cast relies on the
        // list entries being Action instances.
        Action action = this.getActions().get(menu.getItemId());

        // Only these four action ids send a click tag. Every action is applied below whatever its
        // id.
        if (action.getId() == R.id.action_send_mail)
        {
        	/* add new tag in order to know what popup menu click was */
        	TagCo.sendClickEvent("Clic_selection", "Plus_envoi_mail", "Action_send_mail");
        }else if (action.getId() == R.id.action_edit_contact)
        {
        	/* add new tag in order to know what popup menu click was */
        	TagCo.sendClickEvent("Clic_selection", "Plus_modification_contact", "Action_edit_contact");
            
        }else if (action.getId() == R.id.action_move_to_favorites)
        {
        	/* add new tag in order to know what popup menu click was */
        	TagCo.sendClickEvent("Clic_selection", "Plus_sauvegarde", "Action_move_to_favorites");
            
        }else if (action.getId() == R.id.action_add_new_contact)
        {
        	/* add new tag in order to know what popup menu click was */
        	TagCo.sendClickEvent("Clic_selection", "Plus_ajout_contact", "Action_add_new_contact");
        }

        // Interactive apply, so read-only checks and confirmations of the action still happen.
        action.apply();
    }

	/**
	 * Update all view's content
	 */
	public final void update()
	{
		// Without a wrapped message nothing is refreshed, and the view keeps its previous content
		// and actions.
		if (mMessage != null)
		{
			// Order matters: message state is refreshed first, actions are computed from it, then
			// the view is filled, and the view may read mActions.
			updateMessages();

			computeActions();

			updateView();
		}
	}

	/**
	 * Convenience method calling a {@link MessageActionPolicyResolver} based
	 * on current message to get a list of allowed actions in current conditions
	 * (read only mode...)
	 */
	final void computeActions()
	{
		// Replaces the list instead of editing it, so a list obtained earlier through getActions()
		// keeps the old actions.
		mActions = (new MessageActionPolicyResolver(mContext, mMessage)).getAllowedActions();
	}

    /**
     * Update any underlying message logic handled by caching code
     */
    protected abstract void updateMessages();


	/**
	 * Update view's content from underline message
	 */
	protected abstract void updateView();

    /**
     * Internal listener for tuning changes
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        /**
         * Method that recomputes the item's actions if a specific parameter is changed
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key)
        {
            /* Trash can enabled state changed */
            if (key.equals(mContext.getString(R.string.settings_key_enable_trash)))
            {
                // Only the actions are recomputed here. The view is not refilled until update() is
                // called again.
                computeActions();
            }
        }
    };
}
