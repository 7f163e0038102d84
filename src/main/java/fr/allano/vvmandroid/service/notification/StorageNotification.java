/*
 * Storage error notification under id 27. Its starting text depends on whether storage is almost
 * full or missing. isStorageFull checks free space and posts the notification when space runs
 * short.
 */
package fr.allano.vvmandroid.service.notification;

import android.os.StatFs;

import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.tools.VVMApplication;

public class StorageNotification extends ErrorNotification {

    private static final int STORAGE_ID = 27;

    public StorageNotification(boolean isFull) {
        super(STORAGE_ID, (isFull) ?
                R.string.service_error_storage_almost_full :
                R.string.service_error_storage_missing);
    }

    public boolean isStorageFull(StatFs fs) {
        long availableBytes = ((long) fs.getAvailableBlocks() * fs.getBlockSize());
        // availableBytes must stay a long to avoid an int overflow
        if (availableBytes == 0) {
            // The text changes to "full" for the rest of this instance's life, so later posts from
            // it also say full.
            updateText(R.string.service_error_storage_full);
            displayNotification();
            return true;
        } else if (availableBytes <= Long.valueOf(VVMApplication.getServiceConfiguration()
                .getParameter("storage_min_space_left")) * 1024 * 1024) {
            displayNotification();
            return true;
        } else {
            return false;
        }
    }
}
