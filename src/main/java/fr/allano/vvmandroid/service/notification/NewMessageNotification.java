/*
 * Keeps one status bar notification and the launcher badge in step with the number of unread
 * voicemails. Callers report events: newMessage when a message arrives and its download starts,
 * downloadComplete when downloads end, and newRemotelyModifiedMessages after changes made on the
 * server. Each event re-queries the provider for the unread count. At zero it removes the badge
 * and the notification; otherwise it rebuilds the text and posts under a fixed id. A 120 second
 * timer, started by newMessage and stopped by downloadComplete, changes the text to a failure
 * message if the downloads don't finish in time.
 */
package fr.allano.vvmandroid.service.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import fr.allano.common.android.contacts.ContactAPI;
import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.storage.Message;
import fr.allano.vvmandroid.storage.VVMProvider;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.activity.BootStrap;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Handle voicemail's status bar notification.
 */
public class NewMessageNotification {

    /**
     * This is the same id string ErrorNotification uses, so every notification in this package
     * goes to one channel.
     */
    private static final String CHANNEL_ID = "vvm_channel_id";

    private static final String TAG = Application.getApplicationTag() + "-NewMessageNotification";

    /**
     * Notification 'Unique Identification' number.
     */
    private static final int NEW_MSG_ID = 14;

    /**
     * Being static, this manager is fetched once when the class loads, which lets
     * cancelNotification run without an instance. Application.getContext must already return a
     * context at that point.
     */
    private static final NotificationManager mNotificationManager = (NotificationManager)
            Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Notification scheduler to stop download timeout.
     */
    private final TimeoutHandler mTimeoutHandler = new TimeoutHandler();

    private final Context mContext = Application.getContext();

    /**
     * updateUnreadCount caps this at 99. It keeps its previous value when the query returns no
     * cursor.
     */
    private int mUnreadMessages;

    /**
     * Empty means no sender is known yet; updateTickerText then picks the single-message text for
     * an unknown sender.
     */
    private CharSequence mLastSender = "";

    private CharSequence mContentText;

    private CharSequence mTickerText;

    /**
     * The count text is built here at once, so mContentText is not null before the first event
     * arrives.
     */
    public NewMessageNotification() {
        updateUnreadCount();
        mTickerText = mContentText = mContext.getString(R.string.notification_multiple_unread_messages,
                mUnreadMessages);
    }

    /**
     * Create/Update notification on new message arrival.
     */
    public void newMessage(String sender) {
        // The sender is recorded even when notifications are off, so a later update still names
        // the most recent sender.
        mLastSender = ContactAPI.getAPI().getContact(sender).getDisplayName();
        if (VVMApplication.getConfiguration().notificationsEnabled()) {
            updateUnreadCount();
            // With zero unread messages the badge and the notification are both removed, rather
            // than posting one with nothing to report.
            if (mUnreadMessages == 0) {
                try {
                    // A badge failure is caught and only logged, so the notification work still
                    // goes ahead.
                    ShortcutBadger.removeCount(mContext);
                    if (Application.DEBUG){
                        VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + " : ShortcutBadger remove <br>");}
                } catch (Exception e) {
                    if (Application.DEBUG){
                        VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + " : ShortcutBadger Exception <br>");}
                    e.printStackTrace();
                }
                cancelNotification();
            } else {
                updateTickerText();
                mContentText = mContext.getString(R.string.notification_downloading, mTickerText);
                // This call is not silent, so a new arrival plays the configured sound and
                // vibration. The timer then replaces this downloading text with a failure text if
                // downloadComplete doesn't arrive within 120 seconds.
                updateNotification(true);
                mTimeoutHandler.startTimer();
            }
        }
    }

    /**
     * Called when all downloads are complete.
     *
     * @param new_msgs the count of remotely added messages
     */
    public void downloadComplete(int new_msgs) {
        if (VVMApplication.getConfiguration().notificationsEnabled()) {
            // The timer is stopped first so that a pending timeout cannot overwrite the final text
            // with the failure message.
            mTimeoutHandler.stopTimer();
            updateUnreadCount();
            if (mUnreadMessages == 0) {
                try {
                    ShortcutBadger.removeCount(mContext);
                    if (Application.DEBUG) {
                        VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + " : ShortcutBadger remove <br>");
                    }
                } catch (Exception e) {
                    if (Application.DEBUG) {
                        VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + " : ShortcutBadger Exception <br>");
                    }
                    e.printStackTrace();
                }
                cancelNotification();
            } else {
                // When new_msgs is 0 nothing is reposted, so any notification already showing
                // keeps the text it last had.
                if (new_msgs != 0) {
                    updateTickerText();
                    mContentText = mTickerText;
                    updateNotification(false);
                }
            }
        }
    }

    /**
     * Refresh the notification silently after remote message modifications.
     */
    public void newRemotelyModifiedMessages() {
        if (VVMApplication.getConfiguration().notificationsEnabled()) {
            updateUnreadCount();
            if (mUnreadMessages == 0) {
                try {
                    ShortcutBadger.removeCount(mContext);
                    if (Application.DEBUG) {
                        VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + " : ShortcutBadger remove <br>");
                    }
                } catch (Exception e) {
                    if (Application.DEBUG) {
                        VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + " : ShortcutBadger Exception <br>");
                    }
                    e.printStackTrace();
                }
                cancelNotification();
            } else {
                updateTickerText();
                mContentText = mTickerText;
                // This update is silent because only existing messages changed: there is no sound
                // or vibration, though the LED setting still applies.
                updateNotification(true);
            }
        }
    }

    /**
     * Removes only the new message notification and leaves the launcher badge unchanged.
     */
    public static void cancelNotification() {
        mNotificationManager.cancel(NEW_MSG_ID);
    }

    /**
     * Update the status bar notification.
     *
     * @param silent avoid sound and vibration
     */
    private void updateNotification(boolean silent) {

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);

        Intent inChooseActivity = new Intent(mContext, BootStrap.class);
        // NEW_TASK lets the activity start from a context that is not an activity. CLEAR_TOP
        // removes any activities above a BootStrap already in the task.
        inChooseActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 1 keeps this pending intent separate from the error notifications', whose
        // codes are their ids. FLAG_UPDATE_CURRENT refreshes the existing one.
        PendingIntent pendingChooseIntent = PendingIntent.getActivity(mContext, 1,
                inChooseActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        String contentTitle = mContext.getResources().getString(R.string.notification_title);
        String contentText = mContentText.toString();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification)
                .setAutoCancel(true)
                .setContentIntent(pendingChooseIntent)
                .setContentTitle(contentTitle)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentText(contentText);
        Notification notif = builder.build();

        // On Android O and later the channel must exist before notify is called; creating it again
        // with the same id does not make a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = mContext.getString(R.string.channel_name);
            String description = mContext.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager channelManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            channelManager.createNotificationChannel(channel);
        }

        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        // Where it is displayed, this number is the same capped count, so it is at most 99.
        notif.number = mUnreadMessages;

        if (!silent) {
            notif.sound = VVMApplication.getConfiguration().getNotificationSound();
        }
        if (VVMApplication.getConfiguration().notificationVibrate() && !silent) {
            notif.defaults |= Notification.DEFAULT_VIBRATE;
        }
        // With the light on for 1 ms and off for 0 ms, the white LED stays lit steadily instead of
        // blinking.
        if (VVMApplication.getConfiguration().notificationLed()) {
            notif.flags |= Notification.FLAG_SHOW_LIGHTS;
            notif.ledARGB = 0xffffffff;
            notif.ledOnMS = 1;
            notif.ledOffMS = 0;
        }

        notificationManager.notify(NEW_MSG_ID, notif);

        try {
            ShortcutBadger.applyCount(mContext, mUnreadMessages);
            if (Application.DEBUG) {
                VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + " : ShortcutBadger " + mUnreadMessages + " <br>");
            }
        } catch (Exception e) {
            if (Application.DEBUG) {
                VVMApplication.getConfiguration().generateNoteOnSD("VVM.htm", TAG + " : ShortcutBadger Exception <br>");
            }
            e.printStackTrace();
        }
    }

    /**
     * Refresh the 'unread messages' counter.
     */
    private void updateUnreadCount() {
        // TAG IS NULL is needed because in SQL a NULL tag makes TAG!="trash" unknown, which would
        // leave out untagged messages. A counted row is unread, not in the trash, has a nonzero
        // current or new lifetime, and is not marked deleted for sync.
        String selection = "STATUS=\"" + Message.Status.UNREAD.value() + "\" AND (" +
                "TAG IS NULL OR TAG!=\"trash\") AND " +
                "(LIFETIME != 0 OR NEW_LIFETIME != 0)" +
                " AND SYNC<>\"" + Message.SyncState.DELETED.value() + "\"";

        Cursor c = mContext.getContentResolver().query(
                VVMProvider.Messages.CONTENT_URI,
                new String[]{"_id"}, selection, null, null);
        if (c != null) {
            // For example, 150 matching rows give 99, and that value then appears in the text, the
            // notification number and the badge.
            mUnreadMessages = Math.min(c.getCount(), 99);
            c.close();
        }
    }

    private void updateTickerText() {
        // When exactly one message is unread, the text names the sender if one is known. Any other
        // count, for example 3, uses the plural text with that number.
        if (mUnreadMessages == 1) {
            if ("".equals(mLastSender)) {
                mTickerText = mContext.getString(R.string.notification_one_unread_message_unknown);
            } else {
                mTickerText = mContext.getString(R.string.notification_one_unread_message, mLastSender);
            }
        } else {
            mTickerText = mContext.getString(R.string.notification_multiple_unread_messages,
                    mUnreadMessages);
        }
    }

    /**
     * Used to reset the notification text when the download operation failed or timed out.
     */
    final class TimeoutHandler extends Handler {

        /**
         * Message code for the single pending timeout; handleMessage ignores every other code.
         */
        private static final int TIMEOUT = 1;

        /**
         * The download timeout interval (120 seconds).
         */
        private static final long TIMEOUT_INTERVAL = 120000;

        /**
         * The Handler is built without an explicit Looper, so it runs on the Looper of the thread
         * that created the NewMessageNotification, and that thread must have one.
         */
        @Override
        public void handleMessage(android.os.Message msg) {
            // Process timeout message
            if (msg.what == TIMEOUT) {
                // Some download has timeouted!
                updateTickerText();
                // The count is not queried again here, so the text uses the count from the last
                // update. The failure is posted with sound.
                mContentText = mContext.getString(R.string.notification_download_failed, mTickerText);
                updateNotification(false);
            }
        }

        /**
         * Start a timer.
         */
        public void startTimer() {
            // Clearing first means at most one timeout is pending, so each new message restarts
            // the full 120 seconds.
            stopTimer();
            sendMessageDelayed(obtainMessage(TIMEOUT), TIMEOUT_INTERVAL);
        }

        /**
         * Stop the timer.
         */
        public void stopTimer() {
            removeMessages(TIMEOUT);
        }
    }
}
