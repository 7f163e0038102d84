/*
 * Base for update checks: the constructor wraps checkForUpdates in a Thread that start() runs, and
 * subclasses call onUpdateAvailable from that thread to hand an UpdateInfos to the listener. The
 * listener is therefore called on the worker thread, not on the thread that called start().
 */
package fr.allano.common.android.tools.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fr.allano.common.android.ui.toolkit.Application;

/**
 * This class encapsulate the updating process. It contains a java Thread that
 * is started by start() in order to check if an update is available. The
 * OnUpdateAvailableListener can then be used to be informed if an update is
 * available
 */
public abstract class UpdateManager {

    protected static final String TAG = Application.getApplicationTag() + "-" + UpdateManager.class.getSimpleName();

    /**
     * Interface used to inform that an update is available
     */
    public interface OnUpdateAvailableListener {
        public void onUpdateAvailable(UpdateInfos infos);
    }

    /**
     * Non-static inner class, so each instance needs an enclosing manager; its package-private
     * fields are filled in by the subclasses in this package and read through the getters.
     */
    public class UpdateInfos {
        String mUpdateText, mUpdateVersion;
        int mUpdateVersionCode;
        boolean mMajorUpdate, mMinorUpdate, mUpdate;

        Uri mUpdatePackage;

        public UpdateInfos() {
            mUpdateText = null;
            mUpdateVersionCode = 0;
            mUpdateVersion = null;
            mMinorUpdate = false;
            mMajorUpdate = false;
            mUpdate = false;
            mUpdatePackage = null;
        }

        public String getUpdateText() {
            return mUpdateText;
        }

        public int getUpdateVersionCode() {
            return mUpdateVersionCode;
        }

        public String getUpdateVersion() {
            return mUpdateVersion;
        }

        public boolean isMinorUpdate() {
            return mMinorUpdate;
        }

        public boolean isMajorUpdate() {
            return mMajorUpdate;
        }

        public boolean isUpdate() {
            return mUpdate;
        }

        public Uri getUpdatePackage() {
            return mUpdatePackage;
        }

        /**
         * Builds a view intent for the package archive MIME type; it only points at a file when a
         * subclass has set mUpdatePackage, as HTTPUpdateManager does.
         */
        public Intent getUpdateIntent() {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(mUpdatePackage, "application/vnd.android.package-archive");
            return intent;
        }

        public void startUpdateProcess(final Context context) {
            context.startActivity(getUpdateIntent());
        }
    }

    protected final UpdateInfos mUpdateInfos;
    private final OnUpdateAvailableListener mListener;

    protected abstract void checkForUpdates();

    /**
     * Synchronized so listener calls are serialized; a null listener makes this a no-op.
     */
    protected synchronized void onUpdateAvailable(final UpdateInfos infos) {
        if (mListener != null) {
            mListener.onUpdateAvailable(infos);
        }
    }

    private final Thread mThread;

    protected UpdateManager(final OnUpdateAvailableListener listener) {
        mUpdateInfos = new UpdateInfos();
        mListener = listener;
        // The thread is created once per manager and runs only the subclass's checkForUpdates.
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                checkForUpdates();
            }
        });
    }

    /**
     * Thread.start throws IllegalThreadStateException on a second call, so each manager checks at
     * most once.
     */
    public void start() {
        mThread.start();
    }
}
