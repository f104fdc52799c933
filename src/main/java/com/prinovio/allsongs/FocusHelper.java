/*
 * Wraps AudioManager's focus calls around one fixed listener, so requesting and abandoning always
 * pass the same listener object.
 */
package com.prinovio.allsongs;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus for one listener.
 */
public class FocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    FocusHelper(final Context context, final AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    boolean requestFocus(final int streamType) {
        // Asks for lasting AUDIOFOCUS_GAIN. The result is true only when focus is granted at once.
        return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(listener);
    }
}
