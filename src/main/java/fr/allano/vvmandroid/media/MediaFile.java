package fr.allano.vvmandroid.media;

import android.net.Uri;

/**
 * An audio file to be played by the {@link MediaController}, given by its Uri.
 */
public class MediaFile implements MediaSource {

    /**
     * Id of a file that is tied to no message.
     */
    private static final long NO_ID = -1;

    private final Uri mUri;
    private long mId = NO_ID;

    /**
     * @param uri the audio file, or null for no file (such a source cannot be played)
     */
    public MediaFile(Uri uri) {
        mUri = uri;
    }

    public void setId(long id) {
        mId = id;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }
}
