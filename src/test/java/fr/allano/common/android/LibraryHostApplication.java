package fr.allano.common.android;

import fr.allano.common.android.ui.toolkit.Application;
import fr.allano.vvmandroid.R;

/**
 * A minimal caller application for the library's tests: the toolkit Application, whose onCreate
 * reads the package's name and version, with the log tag the app uses.
 */
public class LibraryHostApplication extends Application {
    @Override
    protected void setupApplicationTag() {
        mApplicationTag = getResources().getString(R.string.log_prefix);
    }
}
