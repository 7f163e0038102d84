/*
 * Robolectric tests of the message list pages on the Navigation activity's messages screen. Each
 * test boots the app and adds one message to the first (unread) page and two to the second (read)
 * page. It then drives the ViewPager, the options menu and the row checkboxes through the small
 * helpers here. Results are checked both in the rendered rows and in the message rows that
 * VVMProvider stores. Helpers that act on the UI end with Screens.idle(), so posted work and list
 * reloads finish before the next assertion.
 */
package fr.allano.vvmandroid.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.ui.Screens;
import fr.allano.vvmandroid.ui.activity.Navigation;

/**
 * LazyApplication ON defers creating the application until it is first used, instead of before the
 * test method runs.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessageListFragmentTest {

    /**
     * A fresh activity is built in open() for each test.
     */
    private Navigation mNavigation;

    @Before
    public void open() {
        Screens.boot();
        // A second argument of 1 puts the message on the unread page: the first test finds only
        // 0611111111 there, and the two messages added with 0 on page 1.
        Screens.message("0611111111", 1, null, null);
        Screens.message("0622222222", 0, null, null);
        Screens.message("0633333333", 0, null, null);
        mNavigation = Screens.navigation();
    }

    @After
    public void wipe() {
        // Runs after each test, whether it passed or failed.
        Screens.wipe();
    }

    /**
     * The cast assumes the content is still the messages screen; after a tab change such as
     * action_save it would fail, so those tests read getContent() directly.
     */
    private MessagesFragment messages() {
        return (MessagesFragment) mNavigation.getContent();
    }

    /**
     * Smooth scrolling is off, so the page switches at once; the idle then lets the new page's
     * fragment and rows settle. Index 0 is the unread page and 1 the read page.
     */
    private void page(int index) {
        ((ViewPager) messages().getView().findViewById(R.id.pager)).setCurrentItem(index, false);
        Screens.idle();
    }

    private static RecyclerView list(MessageListFragment page) {
        return (RecyclerView) page.getView().findViewById(R.id.message_list);
    }

    /** The senders the rows of a list show, top to bottom. */
    private static List<String> rows(MessageListFragment page) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(page);
        // RecyclerView children are only the rows laid out, so a long list would give the visible
        // rows, not every stored message.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.message_item_name)).getText().toString());
        }
        return names;
    }

    private static boolean empty(MessageListFragment page) {
        // The empty state is judged only by whether the message_empty view is visible, not by the
        // row count.
        return page.getView().findViewById(R.id.message_empty).getVisibility() == View.VISIBLE;
    }

    private void menu(int id) {
        // The id goes straight to the activity's handler without a real menu, so the entry need
        // not be visible or even inflated.
        mNavigation.onOptionsItemSelected(new RoboMenuItem(id));
        Screens.idle();
    }

    private static String tag(String sender) {
        // Expects a stored row for that sender; with none, moveToFirst fails and getInt throws.
        // With several rows for one sender, only the first is read.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VVMProvider.Messages.CONTENT_URI,
                new String[] { "TAG", "SYNC" }, "SENDER = ?", new String[] { sender }, null);
        c.moveToFirst();
        // A SYNC value of 2 is reported as "deleted" whatever the tag; otherwise TAG is returned,
        // null for an untagged message and "favorites" after a save.
        String tag = c.getInt(1) == 2 ? "deleted" : c.getString(0);
        c.close();
        return tag;
    }

    @Test
    public void pagesListTheirMessagesAndTheFilterStaysTheSame() {
        MessageListFragment unread = messages().getCurrentFragment();
        assertEquals(List.of("0611111111"), rows(unread));
        assertFalse(empty(unread));
        page(1);
        assertEquals(2, rows(messages().getCurrentFragment()).size());

        // Each new unread message is idled on its own, so the list reloads twice while the unread
        // fragment kept from before the page change is still held.
        Screens.message("0644444444", 1, null, null);
        Screens.idle();
        Screens.message("0655555555", 1, null, null);
        Screens.idle();
        // The one seeded unread message plus the two added gives 3 rows, and the filter set when
        // the page was made is unchanged.
        assertEquals(3, rows(unread).size());
        assertEquals(MessageListFragment.FILTER_UNREAD_MESSAGE, unread.mCurrentFilter);

        // None of the seeded messages has a tag, so the saved tab shows its empty state.
        Screens.tap(mNavigation.findViewById(R.id.action_save));
        assertTrue(empty((MessageListFragment) mNavigation.getContent()));
    }

    @Test
    public void menuOffersSelectionAndItsActionsInTheOrderTheCodeReads() {
        // A MenuBuilder on the activity lets the real menu be inflated without a window; only
        // onPrepareOptionsMenu sets which entries are visible.
        Menu menu = new MenuBuilder(mNavigation);
        mNavigation.onCreateOptionsMenu(menu);
        mNavigation.onPrepareOptionsMenu(menu);
        assertEquals(R.id.menu_save, menu.getItem(0).getItemId());
        assertEquals(R.id.menu_delete, menu.getItem(1).getItemId());
        assertTrue(menu.findItem(R.id.menu_selected).isVisible());
        assertFalse(menu.findItem(R.id.menu_cancel).isVisible());

        page(1);
        menu(R.id.menu_selected);
        // Visibility changes only when the menu is prepared again, so it is prepared a second time
        // after entering selection mode.
        mNavigation.onPrepareOptionsMenu(menu);
        assertTrue(menu.getItem(0).isVisible() && menu.getItem(1).isVisible() && menu.findItem(R.id.menu_cancel).isVisible());
        // With selection mode on but nothing selected, save and delete show warning toasts instead
        // of acting.
        menu(R.id.menu_save);
        assertEquals(mNavigation.getString(R.string.warning_save_message), Screens.toast());
        menu(R.id.menu_delete);
        assertEquals(mNavigation.getString(R.string.warning_delete_message), Screens.toast());
    }

    @Test
    public void selectedMessagesAreSavedOrDeleted() {
        page(1);
        MessageListFragment read = messages().getCurrentFragment();
        menu(R.id.menu_selected);
        // Selection mode shows a checkbox on each row; the first row's checkbox stands for all.
        View check = list(read).getChildAt(0).findViewById(R.id.message_check);
        assertEquals(View.VISIBLE, check.getVisibility());
        menu(R.id.menu_selected_all);
        // Select-all on the read page counts its two messages; unselect brings the count back to
        // 0.
        assertEquals(2, read.getSelectedMessage());
        menu(R.id.menu_unselected);
        assertEquals(0, read.getSelectedMessage());

        String first = rows(read).get(0);
        // Checking only the first row selects one message. Saving tags it "favorites" and toasts
        // the count of 1. The read page then drops from 2 rows to 1 and leaves selection mode,
        // hiding the checkbox.
        Screens.tap(list(read).getChildAt(0).findViewById(R.id.message_check));
        menu(R.id.menu_save);
        assertEquals("favorites", tag(first));
        assertEquals("1 message saved", Screens.toast());
        assertEquals(1, rows(read).size());
        assertEquals(View.GONE, list(read).getChildAt(0).findViewById(R.id.message_check).getVisibility());

        String second = rows(read).get(0);
        menu(R.id.menu_selected);
        menu(R.id.menu_selected_all);
        menu(R.id.menu_delete);
        // Delete first asks for confirmation; only the dialog's positive button carries it out,
        // after which tag() reports the row as deleted and the page is empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("deleted", tag(second));
        assertTrue(empty(read));

        // Cancel leaves selection mode, so the unread page shows no checkbox either.
        menu(R.id.menu_selected);
        menu(R.id.menu_cancel);
        page(0);
        assertEquals(View.GONE, list(messages().getCurrentFragment()).getChildAt(0).findViewById(R.id.message_check).getVisibility());
    }

    @Test
    public void savedTabListsTheSavedMessagesAndUntagsThem() {
        // The message is stored with status 0 and the "favorites" tag, so it appears on the saved
        // tab alone; the returned Uri is used later to read its TAG column.
        Uri saved = Screens.message("0644444444", 0, "favorites", Screens.audio("saved.amr"));
        Screens.tap(mNavigation.findViewById(R.id.action_save));
        MessageListSaveFragment page = (MessageListSaveFragment) mNavigation.getContent();
        assertEquals(List.of("0644444444"), rows(page));
        assertEquals(mNavigation.getString(R.string.title_saved), mNavigation.getSupportActionBar().getTitle());

        // Removing the message from favorites clears its TAG to null, toasts the count and empties
        // the saved list.
        Screens.pick(Screens.consult(page), R.id.action_remove_from_favorites);
        assertNull(Screens.stored(saved, "TAG"));
        assertEquals("1 message removed from saved messages", Screens.toast());
        assertTrue(empty(page));
    }

    @Test
    public void tappedMessageOpensItsDialogAndListeningMarksItRead() {
        // The message is unread and has audio from message.amr, so the consultation dialog shows
        // the media bar with that audio's end time.
        Uri message = Screens.message("0644444444", 1, null, Screens.audio("message.amr"));
        Screens.idle();
        View view = Screens.consult(messages().getCurrentFragment());
        assertTrue(MessageConsultationFragment.getInstance().getDialog().isShowing());
        assertEquals("0644444444", ((TextView) view.findViewById(R.id.message_item_name)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.media_panel_media_bar).getVisibility());
        assertEquals("0:10", ((TextView) view.findViewById(R.id.media_bar_end_time)).getText().toString());

        // Playing and then closing removes the dialog fragment from the manager and clears the
        // getInstance() singleton.
        Screens.tap(view.findViewById(R.id.action_bar_play_btn));
        Screens.tap(view.findViewById(R.id.msg_close));
        assertNull(MessageConsultationFragment.getInstance());
        assertNull(mNavigation.getSupportFragmentManager().findFragmentByTag("fragment_consultation"));
        // After listening, STATUS is stored as "0", so the message leaves the unread page and only
        // the seeded unread row remains.
        assertEquals("0", Screens.stored(message, "STATUS"));
        assertEquals(List.of("0611111111"), rows(messages().getCurrentFragment()));
    }
}
