/*
 * Owns one MediaPlayer on STREAM_MUSIC. It listens for preparation itself to keep the prepared
 * flag and routes completion and error straight to AudioService. Queries answer -1 or false until
 * onPrepared has run, and release clears the flag so a released wrapper reads as unprepared.
 */
package com.prinovio.allsongs;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * One MediaPlayer for one track, which knows whether it is prepared and what it supports. Its
 * prepared, completion and error events go to the service.
 */
public class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener {
    final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    private final boolean live;
    private boolean prepared;

    MediaPlayerWrapper(final AudioService service, final boolean live) {
        this.service = service;
        this.live = live;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        // Completion and error skip the wrapper, so neither event changes prepared.
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        prepared = true;
        // The flag is set before the service is told, so the service can already query supports
        // and getDuration in its callback.
        service.onPrepared(mp);
    }

    boolean isPrepared() { return prepared; }

    /**
     * A live stream cannot seek; nothing can before it is prepared.
     */
    boolean supports(final PlaybackFeature feature) {
        return prepared && !(feature == PlaybackFeature.SEEK_TO && live);
    }

    /**
     * seekTo, start and pause pass straight to MediaPlayer without checking prepared.
     */
    void seekTo(final int millis) { mediaPlayer.seekTo(millis); }

    /**
     * A live stream reports -1, the same value as an unprepared player.
     */
    int getDuration() { return prepared && !live ? mediaPlayer.getDuration() : -1; }

    int getPosition() { return prepared ? mediaPlayer.getCurrentPosition() : -1; }

    void start() { mediaPlayer.start(); }

    void pause() { mediaPlayer.pause(); }

    void release() {
        prepared = false;
        mediaPlayer.release();
    }
}
