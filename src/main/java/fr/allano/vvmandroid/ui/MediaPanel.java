package fr.allano.vvmandroid.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import fr.allano.common.android.tools.NetworkStatus;
import fr.allano.common.android.ui.toolkit.MediaBar;
import fr.allano.vvmandroid.R;
import fr.allano.vvmandroid.media.MediaController;
import fr.allano.vvmandroid.media.MediaFile;

/**
 * A composite view for the different kinds of panels to be shown when the
 * message is received and/or requested/downloaded.
 *
 */
public class MediaPanel extends FrameLayout {

    /**
     * This is the only message the handler acts on; other what values are ignored.
     */
    private static final int HANDLER_MSG_POLL_NETWORK = 1;
    /**
     * The value is in milliseconds, so a disconnected panel re-checks the network once per second.
     */
    private static final long POLL_INTERVAL = 1000;  // 1 seconds.

    private MediaBar mMediaBar = null;
    private View mDownloadBar = null;
    private TextView mInfoText;

    private NetworkStatus mNetwork;

    public MediaPanel(Context context) {
        super(context);
        setup(context);
    }

    public MediaPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public MediaPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    /**
     * Associate a media (file or else) with a media player that will handle the
     * playback. Depending on the transient state of the media resource, this
     * panel may display different graphic elements.
     *
     * @param source
     *            A message.
     */
    public void setMessage(fr.allano.vvmandroid.storage.Message source) {

        // A null path means there is no local recording yet.
        String path = source.getFile();

        // The message has no file
        if (null == path) {

            // An empty call capture has nothing to download. The bar is shown with zero length and
            // a null source instead of a download state.
            if (source.getType().equals(fr.allano.vvmandroid.storage.Message.Type.X_EMPTY_CALL_CAPTURE)) {

                showMediaBar();
                getMediaBar().setMediaLength(0);
                // Set to null the message as empty to disable the speaker mode
                // buttons
                getMediaBar().setMediaSource(null);
            }
            // No file associated, trash active playback if any
            else {
                // Any current playback is dropped before the download or unavailable state is
                // shown.
                MediaController.getInstance().reset();
                handleNoMessageFile();
            }
        }
        // The message has a file
        else {
            // The stored path is parsed as a Uri and tagged with the message key. The source is
            // set before the bar becomes visible.
            Uri uri = Uri.parse(path);
            // Build the object
            MediaFile file = new MediaFile(uri);
            // Set the message id
            file.setId(source.getKey());
            getMediaBar().setMediaSource(file);
            showMediaBar();
        }
    }

    public void reset() {
        // A poll still pending would keep this panel alive after its screen is gone.
        mHandler.removeMessages(HANDLER_MSG_POLL_NETWORK);
        if (mMediaBar != null) {
            mMediaBar.reset();
        }
    }

    /**
     * When connected, the download bar shows. When roaming or offline, a reason is shown and
     * polling starts, switching to the download bar once connected. Connected is checked before
     * roaming.
     */
    private void handleNoMessageFile() {
        if (mNetwork.isConnected()) {
            showDownloadingBar();

        } else if (mNetwork.isRoaming()) {
            showInfoText(R.string.messageconsult_msg_unavailable_roaming);
            pollUntilNetworkReachable();

        } else {
            showInfoText(R.string.messageconsult_msg_unavailable_no_network);
            pollUntilNetworkReachable();
        }
    }

    private void showMediaBar() {
        // Stop any network poll, hide downloading bar & info text, and show media bar
        mHandler.removeMessages(HANDLER_MSG_POLL_NETWORK);

        getDownloadingBar().setVisibility(View.INVISIBLE);
        getInfoText().setVisibility(View.INVISIBLE);
        getMediaBar().setVisibility(View.VISIBLE);
    }

    private void showInfoText(int textResId) {
        getMediaBar().setVisibility(View.INVISIBLE);
        getDownloadingBar().setVisibility(View.INVISIBLE);
        TextView infoText = getInfoText();

        infoText.setText(textResId);
        infoText.setVisibility(View.VISIBLE);
    }

    private void showDownloadingBar() {
        // Hide media bar & info text, and show downloading bar
        getMediaBar().setVisibility(View.INVISIBLE);
        getInfoText().setVisibility(View.INVISIBLE);
        getDownloadingBar().setVisibility(View.VISIBLE);
    }

    private void setup(Context context) {

        mNetwork = NetworkStatus.get();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.media_panel, this);
        // All three children start hidden; setMessage decides which one appears.
        getMediaBar().setVisibility(View.INVISIBLE);
        getDownloadingBar().setVisibility(View.INVISIBLE);
        getInfoText().setVisibility(View.INVISIBLE);
    }

    /**
     * The view is looked up once and cached; a null lookup is retried on the next call.
     */
    public MediaBar getMediaBar() {
        if (mMediaBar == null) {
            mMediaBar = (MediaBar) findViewById(R.id.media_panel_media_bar);
        }
        return mMediaBar;
    }

    private View getDownloadingBar() {
        if (mDownloadBar == null) {
            mDownloadBar = findViewById(R.id.media_panel_downloading_bar);
        }
        return mDownloadBar;
    }

    private TextView getInfoText() {
        if (mInfoText == null) {
            mInfoText = (TextView) findViewById(R.id.media_panel_info_bar_text);
        }
        return mInfoText;
    }

    /**
     * Created on the thread that builds the view and bound to its looper; its only job is to
     * re-run the network poll.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (HANDLER_MSG_POLL_NETWORK == msg.what) {
                pollUntilNetworkReachable();
            }
        }
    };

    private void onNetworkReachable()
    {
        // It just make sense to show the downloading bar
        showDownloadingBar();
    }

    // Polls network status until the device is on line again.
    void pollUntilNetworkReachable() {
        // Removing the pending poll first keeps at most one in flight, even when polling is
        // started again from setMessage.
        mHandler.removeMessages(HANDLER_MSG_POLL_NETWORK);

        if (mNetwork.isConnected()) {
            onNetworkReachable();

        } else {
            // The poll re-arms every second until the network is connected, the media bar is shown
            // or the panel is reset.
            Message msg = mHandler.obtainMessage(HANDLER_MSG_POLL_NETWORK);
            mHandler.sendMessageDelayed(msg, POLL_INTERVAL);
        }
    }
}
