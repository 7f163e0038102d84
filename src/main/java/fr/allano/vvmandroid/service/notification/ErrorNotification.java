/*
 * Posts an error notification on the status bar, and each subclass supplies a fixed id and a text
 * resource. The constructor resolves the starting text. updateText can swap that text, and
 * displayNotification builds the notification and posts it; tapping it opens BootStrap. Posting
 * again under the same id replaces the earlier notification instead of adding another. Sound,
 * vibration and lights are read from the app configuration each time it is posted.
 */
package fr.allano.vvmandroid.service.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.tools.VVMApplication;
import fr.allano.vvmandroid.ui.activity.BootStrap;

public class ErrorNotification {

    /**
     * Serves both as the notify id and as the pending intent request code, which keeps each
     * subclass's notification and tap intent apart.
     */
    private final int mNotifId;
    protected final NotificationManager mNotificationManager;

    /**
     * Android's context: used for notification.
     */
    private final Context mContext = Application.getContext();

    /**
     * Here we store the notification text.
     */
    private CharSequence mNotifText;

    public ErrorNotification(int notifId, int textId) {
        mNotifId = notifId;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifText = mContext.getString(textId);
    }

    /**
     * Changes only what the next displayNotification call shows; a notification already posted
     * keeps its old text.
     */
    public void updateText(int textId) {
        mNotifText = mContext.getString((textId));
    }

    /**
     * Update the status bar notification.
     */
    public void displayNotification() {

        final NotificationManager notificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent inChooseActivity = new Intent(mContext, BootStrap.class);
        inChooseActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT means this pending intent can be sent only once; the notification id as
        // request code gives each notification its own.
        PendingIntent pendingChooseIntent = PendingIntent.getActivity(mContext, mNotifId,
                inChooseActivity, PendingIntent.FLAG_ONE_SHOT);

        String contentTitle = mContext.getResources().getString(R.string.notification_title);
        String contentText = mNotifText.toString();

        // Since Android O a notification is shown only on a channel: the app's one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one.
            // NewMessageNotification uses this same id string, so both kinds of notification share
            // one channel.
            notificationManager.createNotificationChannel(new NotificationChannel("vvm_channel_id",
                    mContext.getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "vvm_channel_id")
                .setSmallIcon(R.drawable.error_notification)
                .setAutoCancel(true)
                .setContentIntent(pendingChooseIntent)
                .setContentTitle(contentTitle)
                .setContentText(contentText);
        Notification notif = builder.build();

        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        // From Android O on, the channel's own settings take the place of these per-notification
        // fields; the fields apply on older releases.
        notif.sound = VVMApplication.getConfiguration().getNotificationSound();
        if (VVMApplication.getConfiguration().notificationVibrate()) {
            notif.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (VVMApplication.getConfiguration().notificationLed()) {
            notif.defaults |= Notification.DEFAULT_LIGHTS;
        }
        notificationManager.notify(mNotifId, notif);
    }

}
