/*
 * Error notification for a greeting failure, posted under id 29 with the greeting error text.
 */
package fr.allano.vvmandroid.service.notification;

import fr.allano.vvmandroid.R;

public class GreetingErrorNotification extends ErrorNotification {
    private static final int GREETING_ERROR_ID = 29;

    public GreetingErrorNotification() {
        super(GREETING_ERROR_ID, R.string.service_error_in_greeting);
    }
}
