/*
 * Error notification for a failed PIN change, posted under id 28 with its own error text.
 */
package fr.allano.vvmandroid.service.notification;

import fr.allano.vvmandroid.R;

public class PINCodeErrorNotification extends ErrorNotification {

    private static final int PINCODE_ERROR_ID = 28;

    public PINCodeErrorNotification() {
        super(PINCODE_ERROR_ID, R.string.service_error_in_pinchange);
    }
}
