/*
 * Orders messages newest deposit date first, and orders groups by their header messages with the
 * same rule.
 */
package fr.allano.vvmandroid.storage;

public class NoGroupSort extends GroupSort {
    @Override
    protected int compare(Message lhs, Message rhs) {
        // Arguments are swapped for descending order: lhs 100 and rhs 200 give 1, so lhs sorts
        // after rhs.
        return Long.valueOf(rhs.getDepositDate()).compareTo(Long.valueOf(lhs.getDepositDate()));
    }

    @Override
    protected int compare(MessageGroup lhs, MessageGroup rhs) {
        Message lhsMsg = lhs.getHeaderMessage();
        Message rhsMsg = rhs.getHeaderMessage();
        return compare(lhsMsg, rhsMsg);
    }
}
