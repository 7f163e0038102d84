package fr.allano.vvmandroid.media;

import android.net.Uri;

/**
 * Something the {@link MediaController} can play. The id tells the callers which item it is
 * (a message key for a message's audio file).
 */
public interface MediaSource {

    /**
     * @return the id of the played item, e.g. the key of the message whose file this is
     */
    long getId();

    /**
     * @return the location of the audio data, or null when there is none
     */
    Uri getUri();
}
