/*
 * Declares selection, deletion and save operations for messages on an implementing screen.
 */
package fr.allano.vvmandroid.ui;

public interface IMessageAction {
    int getSelectedMessage();

    void unselectedMessage();

    void notselectedMessage();

    void selectedMessage();

    void selectedAllMessage();

    boolean deleteMessage();

    boolean saveMessage();
}
