package fr.allano.vvmandroid.ui.actions;

import android.support.v4.app.FragmentManager;

import fr.allano.common.android.ui.toolkit.ToastManager;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.ui.activity.Navigation;
import fr.allano.vvmandroid.ui.fragment.MessageConsultationFragment;

/**
 * Implementation of the generic Action Listen_Message.
 */
public class ListenMessage extends SingleMessageAction {
    @Override
    protected void doApply(Message message) {
        // To have only one fragment of message in the FragmentManager.
        launchMessageConsultation(message);
    }

    /**
     * Instantiate a FragmentManager and open the specified message in the
     * {@link MessageConsultationFragment}.
     *
     * @param message
     *            Message selected.
     */
    private void launchMessageConsultation(Message message) {
        // The cast relies on mustBePresent() having required a Navigation context.
        Navigation activity = ((Navigation) mContext);
        FragmentManager fm = activity.getSupportFragmentManager();
        if (message.getFile() != null) {
            // Only one consultation fragment is shown at a time. A request made while one is
            // showing is ignored.
            if (MessageConsultationFragment.getInstance() == null) {
                MessageConsultationFragment messageConsultationFragment = MessageConsultationFragment.newInstance(message);
                if (messageConsultationFragment != null && !messageConsultationFragment.isAdded()) {
                    messageConsultationFragment.show(fm, "fragment_consultation"); //$NON-NLS-1$
                }
            }
        } else {
            // A message without an audio file cannot be played, so only a toast is shown.
            ToastManager.getInstance().shortToast(mContext, R.string.messageconsult_msg_unavailable);
        }
    }

    /**
     * Empty call captures are excluded: they have nothing to listen to.
     */
    @Override
    boolean mustBePresent(Message message) {
        return (mContext instanceof Navigation) && (Message.Type.X_EMPTY_CALL_CAPTURE != message.getType());
    }
}
