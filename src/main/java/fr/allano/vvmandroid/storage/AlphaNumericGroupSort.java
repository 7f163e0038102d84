/*
 * Groups messages by sender, or by contact name when the configuration asks for it, and sorts them
 * for an alphabetical view. Groups are ordered by the contact display name of their header
 * messages, with the anonymous sender placed last. Messages inside a group, and groups whose names
 * tie, are ordered newest first by deposit date.
 */
package fr.allano.vvmandroid.storage;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.tools.VVMApplication;

/**
 * Class use to sort messages in alphanumerical view
 *
 */
public class AlphaNumericGroupSort extends GroupSort {

    /**
     * Localized anonymous-sender label; a group whose header sender equals it sorts after every
     * other group.
     */
    final String mAnonymous = Application.getContext().getString(R.string.operator_anonymous_sender);

    public AlphaNumericGroupSort() {super();}

    @Override
    public String getGroupKey(Message msg) {
        // Set the group key to the contact name if contact auto setting enabled.
        return (!mAllowGrouping ?
                super.getGroupKey(msg) :
                VVMApplication.getConfiguration().needGroupByContact() ? super.getMsgContactName(msg.getSender()) : msg.getSender());
    }

    @Override
    protected int compare(Message lhs, Message rhs) {
        // Operands are swapped so newer dates come first: with lhs at 200 and rhs at 100, 100
        // compared to 200 is negative, so lhs sorts first.
        return Long.valueOf(rhs.getDepositDate()).compareTo(lhs.getDepositDate());
    }

    @Override
    protected int compare(MessageGroup lhs, MessageGroup rhs) {
        int compare;
        Message lhMsg = lhs.getHeaderMessage();
        Message rhMsg = rhs.getHeaderMessage();
        // Header messages with the same sender are ordered by date alone.
        if (lhMsg.getSender().equals(rhMsg.getSender())) {
            compare = compare(lhMsg, rhMsg);
        } else if (mAnonymous.equals(lhMsg.getSender())) {
            compare = 1;
        } else if (mAnonymous.equals(rhMsg.getSender())) {
            compare = -1;
        } else {
            // Display names are compared with String.compareTo, which is case-sensitive; equal
            // names fall back to date order.
            String lhInfo = lhMsg.getFreshContactInfo().getDisplayName();
            String rhInfo = rhMsg.getFreshContactInfo().getDisplayName();
            if (lhInfo.equals(rhInfo)) {
                compare = compare(lhMsg, rhMsg);
            } else {
                compare = lhInfo.compareTo(rhInfo);
            }
        }
        return compare;
    }
}
