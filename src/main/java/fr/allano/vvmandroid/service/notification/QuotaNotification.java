/*
 * Quota error notification under id 19; cancelQuotaNotification lets callers remove it from the
 * status bar.
 */
package fr.allano.vvmandroid.service.notification;

import fr.allano.vvmandroid.R;

/**
 * Handle voicemail's status bar notification.
 */
public class QuotaNotification extends ErrorNotification {

    private static final int QUOTA_ID = 19;

    public QuotaNotification() {
        super(QUOTA_ID, R.string.notification_quota);
    }

    public void cancelQuotaNotification() {
        mNotificationManager.cancel(QUOTA_ID);
    }
}
