/*
 * Soundboard flavour of an audio service that turns start intents with soundboard action strings
 * into calls on the playback operations it inherits. Asking to play while a sound is already
 * playing restarts that sound from zero. Once the media player reports it is prepared, the service
 * marks itself Playing, shows a notification and starts playback. Its source and playback hooks
 * are left empty, and bound clients receive a LocalBinder wrapping this instance.
 */
package com.prinovio.allsongs;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService
        extends AudioService {

    @Override
    final void acquireFocus() {
        // Focus is requested only while not yet focused and a helper exists; if the request fails
        // the state is left unchanged, so the next call tries again.
        if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    @Override
    final void play(Intent intent) {
        // Replaying while already playing restarts the sound from the beginning
        if (state == PlayerState.Playing) {
            // When the player lacks SEEK_TO, playback continues without the rewind.
            if (player != null && player.supports(PlaybackFeature.SEEK_TO)) {
                player.seekTo(0);
            }
        }

        // The base play runs in every case, after any rewind to zero.
        super.play(intent);
    }

    @Override
    final int getNotificationId() { return 1; }

    /**
     * Kept distinct from the notification id above: 2 versus 1.
     */
    @Override
    final int getForegroundId() {
        return 2;
    }

    @Override
    public final String getPlayAction() { return "com.prinovio.allsongs.soundboard.action.PLAY"; }

    @Override
    public final String getPauseAction() { return "com.prinovio.allsongs.soundboard.action.PAUSE"; }

    @Override
    public final String getStopAction() { return "com.prinovio.allsongs.soundboard.action.STOP"; }

    @Override
    public final String getSkipAction() { return "com.prinovio.allsongs.soundboard.action.SKIP"; }

    @Override
    public final String getRewindAction() { return "com.prinovio.allsongs.soundboard.action.REWIND"; }

    @Override
    protected final void onSourceSet(String source) {

    }

    @Override
    protected final void onSourceSetAt(String source, long position) {

    }

    @Override
    protected final void onPlaybackStart() {

    }

    @Override
    protected final void onPlaybackStop() {

    }

    @Override
    protected final void onPlaybackPause() {

    }

    @Override
    protected final void onPlaybackRelease() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Setting Playing before starting is what lets a later play call take the rewind path.
        setState(PlayerState.Playing);
        updateNotification(getTitle() +
                " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and any action not listed below falls through with nothing
        // done.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.prinovio.allsongs.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.prinovio.allsongs.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.prinovio.allsongs.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.prinovio.allsongs.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.prinovio.allsongs.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.prinovio.allsongs.soundboard.action.URL".equals(action)) {
                playFromUrl(intent);
            } else if ("com.prinovio.allsongs.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.prinovio.allsongs.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // The system is not asked to recreate the service after killing it unless intents are
        // still pending.
        return Service.START_NOT_STICKY;
    }
}
