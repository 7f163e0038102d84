/*
 * Message detail panel that inflates its layout, wires the action-bar buttons and keeps them in
 * step with the MediaBar inside MediaPanel. The play toggle and the MediaBar drive each other
 * through OnPlayPauseListener, and the speaker toggle saves its choice in the configuration. The
 * AudioMonitor listener registered in initViews pauses and restores playback around interruptions
 * until reset unregisters it. updateView refreshes the item view and media panel, sets button
 * states, stores the reply and move-to MessageAction objects in button tags and installs a
 * listener that marks the message read past a threshold. Button clicks log a TagCo event and apply
 * the tagged action.
 */
package fr.allano.vvmandroid.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ToggleButton;

import fr.allano.common.android.zentatix.TagCo;
import fr.allano.common.android.ui.toolkit.MediaBar;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.media.AudioMonitor;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.tools.Configuration;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.actions.MessageAction;
import fr.allano.vvmandroid.ui.actions.MessageActionPolicyResolver;
import fr.allano.vvmandroid.widget.MessageItemView;

import java.util.ArrayList;

/**
 * Main interaction elements for a message (play back, speaker, reply actions,
 * etc.)
 *
 */
public class ContactPanel extends MessageViewWrapper {

	public static final String[] MESSAGE_QUERY_FIELDS = new String[] { "_id", "SENDER",
			"DEPOSIT_DATE", "STATUS", "TYPE", "TAG",
			"LIFETIME", "NEW_LIFETIME", "FILE", "SYNC" };

	// Inner members
	protected LayoutInflater inflater = null;

	// Message view
	private Button mCallBackButton;
	private Button mSendSMSButton;
	private Button mMoveToButton;
	/**
	 * Read once in initViews; every later speaker read and write in this panel goes through this
	 * object.
	 */
	protected Configuration mConf;
	private MessageItemView msgItem;

	// Action bar widgets
	private Button mMoreOptionsButton;
	private ToggleButton mPlayButton;
	private ToggleButton mSpeakerButton;
	private MediaPanel mMediaPanel;

	public ContactPanel(Context context) {
		super(context);
		initViews(context);
	}

	public ContactPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public ContactPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * Undoes the registration made in initViews and unchecks play; MediaPanel.reset also cancels
	 * any pending network poll.
	 */
	public void reset() {
		mPlayButton.setChecked(false);
		mMediaPanel.reset();
		AudioMonitor.getInstance().unregisterListener(mMonitor);
	}

	@Override
	protected void initViews(final Context context) {
		super.initViews(context);

		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing attachToRoot true adds the inflated children to this panel, which the
		// findViewById calls below rely on.
		inflater.inflate(R.layout.messageconsult_panel, this, true);
		
		// This registers with the AudioMonitor singleton, which holds a reference to this panel's
		// listener until reset() unregisters it.
		AudioMonitor.getInstance().registerListener(mMonitor);

		mConf = VVMApplication.getConfiguration();

		// Message view
		msgItem = (MessageItemView) findViewById(R.id.message_item);

		// Action bar
		mCallBackButton = (Button) findViewById(R.id.action_bar_call_back_btn);
		mPlayButton = (ToggleButton) findViewById(R.id.action_bar_play_btn);
		mMoreOptionsButton = (Button) findViewById(R.id.action_bar_more_options_btn);
		mMoveToButton = (Button) findViewById(R.id.action_bar_move_to_btn);
		mSendSMSButton = (Button) findViewById(R.id.action_bar_send_sms_btn);
		mMediaPanel = (MediaPanel) findViewById(R.id.messageconsult_media_panel);

		mSpeakerButton = (ToggleButton) findViewById(R.id.action_bar_speaker_btn);

		// Uses the toggle's state after the click. Saving it in the configuration lets updateView
		// and onBackFromInterrupt restore the same choice.
		mSpeakerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean on = ((Checkable) v).isChecked();

				if (on) {
					TagCo.sendClickEvent("Clic_selection", "Haut_parleur", "Action_bar_speaker_on_btn");
				} else {
					TagCo.sendClickEvent("Clic_selection", "Haut_parleur", "Action_bar_speaker_off_btn");
				}

				// No need to know if we are actually playing here.
				mMediaPanel.getMediaBar().useLoudSpeaker(on);
				mConf.speakerPhoneOn(on);
			}
		});

		mMoreOptionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createPopMenu(mMoreOptionsButton);
			}
		});

		// Reply actions
		mCallBackButton.setOnClickListener(mButtonBarClickListener);
		mSendSMSButton.setOnClickListener(mButtonBarClickListener);
		mMoveToButton.setOnClickListener(mButtonBarClickListener);

		/*
		 * Link the zone of out MediaBar with the play/pause button.
		 */
		mMediaPanel.getMediaBar().setOnPlayPauseListener(new MediaBar.OnPlayPauseListener() {

			// MediaBar calls these to set, read and flip mPlayButton, so the toggle reflects state
			// changed from the bar and not only user clicks.
			@Override
			public void setEnabled(boolean enable) {
				mPlayButton.setEnabled(enable);
			}

			@Override
			public void setChecked(boolean checked) {
				mPlayButton.setChecked(checked);
			}

			@Override
			public boolean isPlayPauseChecked() {
				return mPlayButton.isChecked();
			}

			@Override
			public void toggle() {
				mPlayButton.toggle();
			}
		});

		// A ToggleButton has already flipped when onClick runs, so checked means the user asked to
		// play and unchecked means pause.
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayButton.isChecked()) {
					TagCo.sendClickEvent("Clic_selection", "Lecture", "Action_bar_play_btn");
				} else {
					TagCo.sendClickEvent("Clic_selection", "Lecture", "Action_bar_pause_btn");
				}
				mMediaPanel.getMediaBar().setPlayPause(mPlayButton.isChecked());
			}
		});

	}
	
	/**
	 * Posting through the root view runs each change on the UI thread, whichever thread
	 * AudioMonitor calls from.
	 */
	private final AudioMonitor.AudioStateListener mMonitor = new AudioMonitor.AudioStateListener() {
		@Override
		public void onInterrupted() {
			ContactPanel.this.getRootView().post(new Runnable() {
				@Override
				public void run() {
					mSpeakerButton.setEnabled(false);
					mMediaPanel.getMediaBar().pauseAndDisable();
				}
			});
		}

		@Override
		public void onBackFromInterrupt() {
			ContactPanel.this.getRootView().post(new Runnable() {
				@Override
				public void run() {
					mSpeakerButton.setEnabled(true);
					mMediaPanel.getMediaBar().enableBack();
					// The speaker is restored from the configuration, the value the speaker click
					// last saved.
					mMediaPanel.getMediaBar().useLoudSpeaker(mConf.speakerPhoneOn());
				}
			});
		}
	};

	public void startMediaPlayBack() {
		mMediaPanel.getMediaBar().startPlayBack();
	}

	public void stopMediaPlayBack() {
		mMediaPanel.getMediaBar().stopPlayBack();
	}

	@Override
	protected void updateView() {

		msgItem.update(mMessage);
		mMediaPanel.setMessage(mMessage);

		// An empty call capture carries no recording (MediaPanel gives it length 0), so the reply
		// and option buttons are disabled. Any other message enables them again.
		if (mMessage.getType().equals(Message.Type.X_EMPTY_CALL_CAPTURE)) {
			mCallBackButton.setEnabled(false);
			mSendSMSButton.setEnabled(false);
			mMoreOptionsButton.setEnabled(false);
		} else {
			mCallBackButton.setEnabled(true);
			mSendSMSButton.setEnabled(true);
			mMoreOptionsButton.setEnabled(true);
		}

		boolean on = mConf.speakerPhoneOn();
		mSpeakerButton.setChecked(on);
		// If an interruption is already under way when the message is shown, playback starts
		// paused and disabled, as onInterrupted would leave it.
		if (AudioMonitor.getInstance().isInInterrupt()) {
			mSpeakerButton.setEnabled(false);
			mMediaPanel.getMediaBar().pauseAndDisable();
		} else {
			mMediaPanel.getMediaBar().useLoudSpeaker(on);
		}
		
		// Reply actions are bound by position: the first to call back and the second to SMS. A
		// group with fewer than two throws IndexOutOfBoundsException.
		Button[] buttons = new Button[] { mCallBackButton, mSendSMSButton };
		int i = 0;
		final ArrayList<MessageAction> replyActions = MessageActionPolicyResolver.filterGroup(mActions,
				R.id.action_group_reply);

		for (Button bt : buttons) {                   
			MessageAction a = replyActions.get(i++);
			bt.setVisibility(View.VISIBLE);
			bt.setTag(a);
			a.alreadyUsed(true);
		}
		
		
		// get(0) needs a non-empty move-to group. A null icon hides the button and clears its tag,
		// and INVISIBLE keeps the button's layout space.
		MessageAction moveTo = MessageActionPolicyResolver.filterGroup(mActions, R.id.action_group_move_to).get(0);
		if (moveTo.getIcon() == null) {
			mMoveToButton.setVisibility(View.INVISIBLE);
			mMoveToButton.setTag(null);
		} else {
			mMoveToButton.setVisibility(View.VISIBLE);
			mMoveToButton.setTag(moveTo);
			mMoveToButton.setEnabled(!moveTo.shallBeDisabled());
			moveTo.alreadyUsed(true);
		}

		/*
		 * If the message is NOT read, set the flag marked as read to read if we
		 * listen to it to a certain extent.
		 */
		mMediaPanel.getMediaBar().setThresholdReachedListener(new MediaBar.ThresholdReachedListener() {
			// A null result from getMarkAsRead is skipped; the threshold passed with this listener
			// comes from getMarkReadThreshold.
			@Override
			public boolean onThresholdReached() {
				final MessageAction ma = MessageActionPolicyResolver.getMarkAsRead(ContactPanel.this.getContext(),
						mMessage);
				if (ma != null)
					ma.applyNoUpdate();
				return true;
			}
		}, mConf.getMarkReadThreshold());
	}

	/**
	 * Empty override; this panel refreshes itself through updateView.
	 */
	@Override
	protected void updateMessages() {
	}

	/**
	 * Shared by the call-back, SMS and move-to buttons. The action applied is whatever updateView
	 * stored in the clicked button's tag, so clicks depend on updateView having run.
	 */
	private final View.OnClickListener mButtonBarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.action_bar_move_to_btn) {
				TagCo.sendClickEvent("Clic_selection", "Suppression", "Action_bar_move_to_btn");
			} else if (v.getId() == R.id.action_bar_call_back_btn) {
				TagCo.sendClickEvent("Clic_selection", "Appeler", "Action_bar_call_back_btn");
			} else if (v.getId() == R.id.action_bar_send_sms_btn) {
				TagCo.sendClickEvent("Clic_selection", "Envoi_sms", "Action_bar_send_sms_btn");
			}

			((MessageAction) v.getTag()).apply();
		}
	};
}
