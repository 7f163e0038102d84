/*
 * Checks the market for a newer version by delegating to an UpdateChecker created in the
 * constructor; before the ECLAIR SDK level, or if loading fails, checkForUpdates does nothing.
 */
package fr.allano.common.android.tools.update;

import android.os.Build;

/**
 * MarketUpdateManager is a class that checks the Android market for a newer
 * version of the application
 */
public class MarketUpdateManager extends UpdateManager {

    protected static interface UpdateChecker {
        void check(MarketUpdateManager mgr);
    }

    private UpdateChecker mChecker;

    public MarketUpdateManager(final OnUpdateAvailableListener listener) {
        super(listener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            try {
                // Loading by name keeps MarketUpdateChecker out of this class's direct references;
                // any failure leaves mChecker null.
                mChecker = (UpdateChecker) Class.forName("fr.allano.common.android.tools.update.MarketUpdateChecker").newInstance();
            } catch (final Exception e) {
                mChecker = null;
            }
        }
    }

    @Override
    protected void checkForUpdates() {
        if (mChecker != null) {
            mChecker.check(this);
        }
    }
}
