/*
 * Groups runs of consecutive messages from the same sender and orders messages and groups newest
 * first. Group keys depend on the call order, because the last sender and a counter are kept
 * between calls.
 */
package fr.allano.vvmandroid.storage;

import fr.allano.vvmandroid.tools.VVMApplication;

public class ChronologicGroupSort extends GroupSort {

    private String mPreviousSender = null;
    private int mIndex = 0;

    public ChronologicGroupSort() {
        super();
    }

    public String getGroupKey(Message msg) {
        if (!mAllowGrouping) {
            return super.getGroupKey(msg);
        } else {
            // Set the group key to the contact name if contact auto setting enabled.
            String sender = VVMApplication.getConfiguration().needGroupByContact() ?
                    super.getMsgContactName(msg.getSender()) : msg.getSender();
            // mPreviousSender starts as null, so the first call always opens a group; for example,
            // senders A, A, B, A give the keys A1, A1, B2, A3.
            if (!sender.equals(mPreviousSender)) {
                // Sender changed: start a new group
                mIndex++;
                mPreviousSender = sender;
            }
            return sender + mIndex;
        }
    }

    @Override
    protected int compare(Message lhs, Message rhs) {
        return Long.valueOf(rhs.getDepositDate()).compareTo(lhs.getDepositDate());
    }

    @Override
    protected int compare(MessageGroup lhs, MessageGroup rhs) {
        Message lhMsg = lhs.getHeaderMessage();
        Message rhMsg = rhs.getHeaderMessage();
        // Groups are ordered by the dates of their header messages only.
        return compare(lhMsg, rhMsg);
    }


}
