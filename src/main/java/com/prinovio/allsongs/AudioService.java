/*
 * Owns one MediaPlayerWrapper at a time and drives it through the tracks of a Playlist. Commands
 * arrive either as started intents whose action begins with ACTION_PREFIX or as direct calls from
 * clients bound through LocalBinder, and both paths end in play, pause, stop, skip and the related
 * methods. playItem sets a track's source and prepares it asynchronously, onPrepared starts it,
 * and onCompletion asks the playlist to advance, then plays the next index or stops. Every state
 * change passes through setState, which copies it into the playlist and broadcasts STATE_CHANGED,
 * and the protected hooks let subclasses follow playback.
 */
package com.prinovio.allsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist it is given on a MediaPlayer, one track at a time, and follows the repeat and
 * shuffle modes when a track ends. Started intents carry the actions; bound clients call it
 * directly. Every change is broadcast for the screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    static final String ACTION_PREFIX = "com.example.allsongs.audio.action.";
    static final String BROADCAST_PREFIX = "com.example.allsongs.broadcast.";
    static final String EXTRA_PREFIX = "com.example.allsongs.extra.";
    private static final String CHANNEL_ID = "playback";

    /**
     * Null whenever no track is loaded; playItem releases the old player before it builds a new
     * one.
     */
    MediaPlayerWrapper player;
    /**
     * Within this class, only setState changes it.
     */
    PlayerState state = PlayerState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    FocusHelper focusHelper;
    private Playlist playlist;
    /**
     * getRepeatMode uses this field only while no playlist is set; setRepeatMode writes both this
     * field and the playlist's mode.
     */
    private RepeatMode repeatMode = RepeatMode.OFF;
    private AudioItem currentItem;
    private boolean playWhenReady;
    /**
     * Taken from each command's PLAYER_TYPE extra, with the last value kept when the extra is
     * absent, and sent with every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * A play request that arrived before any playlist; it runs once a playlist is set, unless a
     * client cancels it.
     */
    private Intent pendingIntent;
    private final Handler handler = new Handler();
    /**
     * pendingIntent is cleared before playing, so a request posted twice still runs once.
     */
    private final Runnable pendingPlay = new Runnable() {
        @Override
        public void run() {
            final Intent intent = pendingIntent;
            pendingIntent = null;
            if (intent != null) {
                play(intent);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new FocusHelper(this, this);
    }

    @Override
    public void onDestroy() {
        // A queued play is dropped first, so it cannot start a player after the service is gone.
        cancelPending();
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && intent.getAction() != null && intent.getAction().startsWith(ACTION_PREFIX)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            switch (intent.getAction().substring(ACTION_PREFIX.length())) {
                case "PLAY": play(intent); break;
                case "PAUSE": pause(true); break;
                case "STOP": stop(); break;
                case "PREVIOUS": previous(); break;
                // NEXT and SKIP both make a manual advance by one track.
                case "NEXT": case "SKIP": skip(); break;
                case "REWIND": rewind(); break;
                case "URL": playFromUrl(intent); break;
                case "PAUSE_IF_PLAYING": pauseIfPlaying(); break;
                case "PLAY_IF_PAUSED": playIfPaused(intent); break;
                default: break;
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }

    public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }

    public String getStopAction() { return ACTION_PREFIX + "STOP"; }

    public String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }

    public String getNextAction() { return ACTION_PREFIX + "NEXT"; }

    public String getSkipAction() { return ACTION_PREFIX + "SKIP"; }

    public String getRewindAction() { return ACTION_PREFIX + "REWIND"; }

    int getNotificationId() { return 10; }

    int getForegroundId() { return 11; }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.setRepeatMode(getRepeatMode());
            // Posted rather than run inline, so the queued play starts after the current call
            // returns.
            if (pendingIntent != null) {
                handler.post(pendingPlay);
            }
        }
    }

    public void cancelPending() {
        // Removing the post and clearing the intent together keep a later setPlaylist from
        // replaying the request.
        handler.removeCallbacks(pendingPlay);
        pendingIntent = null;
    }

    public void setPlayWhenReady(final boolean playWhenReady) { this.playWhenReady = playWhenReady; }

    /**
     * True when a client asked that the next playlist start at once and nothing plays yet.
     */
    public boolean shouldAutoPlay() { return playWhenReady && state == PlayerState.Stopped; }

    public boolean isIdle() { return state == PlayerState.Stopped; }

    public RepeatMode getRepeatMode() { return playlist != null ? playlist.getRepeatMode() : repeatMode; }

    public void setRepeatMode(final RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public PlaylistMode getPlaylistMode() { return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL; }

    public PlayerState getState() { return state; }

    public AudioItem getCurrentItem() { return currentItem; }

    /**
     * The current item's title, or its location when it has none.
     */
    String getTitle() {
        if (currentItem == null) {
            return "";
        }
        final String title = currentItem.getTitle();
        return title != null && title.length() > 0 ? title : currentItem.getLocation();
    }

    public String getNowPlayingText() { return getTitle(); }

    public boolean isPrepared() { return player != null && player.isPrepared(); }

    public boolean isPlaying() { return state == PlayerState.Playing; }

    public int getDuration() { return player != null ? player.getDuration() : -1; }

    public int getPosition() { return player != null ? player.getPosition() : -1; }

    /**
     * With no player, or one that cannot seek, nothing happens and no broadcast goes out; rewind
     * and previous rely on this.
     */
    public void seekTo(final int millis) {
        if (player != null && player.supports(PlaybackFeature.SEEK_TO)) {
            player.seekTo(millis);
            final Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
            sendBroadcast(intent);
        }
    }

    void acquireFocus() {
        // focusState is marked only when the request is granted; playback starts either way.
        if (focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    /**
     * Plays TRACK_INDEX (the current track when absent, else the first). A paused track of the
     * same index resumes; the playing one goes on.
     */
    void play(final Intent intent) {
        if (playlist == null) {
            pendingIntent = intent;
            return;
        }
        // With no TRACK_INDEX extra, the playlist's current index is used, and an index the
        // playlist rejects falls back to 0.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // A playing or preparing same track matches neither branch and is left alone.
        final boolean sameTrack = player != null && AudioItem.isSame(currentItem, playlist.getItem(index));
        if (sameTrack && state == PlayerState.Paused) {
            startPlayback();
        }
        else if (!sameTrack || state == PlayerState.Stopped) {
            playIndex(index);
        }
    }

    private void playIndex(final int index) {
        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            // The index is stored before loading, so onCompletion's comparison with the playlist's
            // current item matches this track.
            playlist.setCurrentIndex(index);
            playItem(item);
        }
    }

    private void playItem(final AudioItem item) {
        releasePlayer();
        currentItem = item;
        player = new MediaPlayerWrapper(this, item.getStreamType().isLive());
        try {
            if (item.isAsset()) {
                final String folder = playlist != null ? playlist.getFolder() : "";
                // An asset is opened under the playlist's folder when one is set: folder "music"
                // with location "a.mp3" opens "music/a.mp3". The descriptor is closed as soon as
                // setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.getLocation() : item.getLocation())) {
                    player.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            else {
                player.mediaPlayer.setDataSource(item.getLocation());
            }
        }
        catch (IOException | RuntimeException ex) {
            // A source that cannot be set goes through fail, which stops playback and broadcasts
            // ERROR instead of preparing.
            fail();
            return;
        }
        onSourceSet(item.getLocation());
        setState(PlayerState.Preparing);
        // Sent before prepareAsync, so screens show the new title while the track prepares.
        sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        final Intent textIntent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(textIntent);
        // onPrepared starts the track when preparation finishes, and onError fails the track if it
        // cannot be prepared.
        player.mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    void startPlayback() {
        // Nothing starts until the player is prepared; onPrepared calls back here once it is.
        if (player == null || !player.isPrepared()) {
            return;
        }
        acquireFocus();
        player.start();
        setState(PlayerState.Playing);
        onPlaybackStart();
        // From here on the service runs in the foreground with a notification; pause keeps that
        // notification, and stop removes it.
        startForeground(getForegroundId(), buildNotification(getTitle()));
    }

    /**
     * Pauses a playing track. A user's pause also gives up the audio focus; a pause for a
     * transient loss of focus keeps listening for its return.
     */
    void pause(final boolean byUser) {
        if (state == PlayerState.Playing && player != null) {
            player.pause();
            setState(PlayerState.Paused);
            onPlaybackPause();
            stopForeground(false);
            // A pause for a transient loss keeps the focus request, so the focus listener still
            // hears the later gain.
            if (byUser && focusHelper != null) {
                focusHelper.abandonFocus();
                focusState = FocusState.NoFocus;
            }
        }
    }

    void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        onPlaybackStop();
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
        if (focusHelper != null) {
            focusHelper.abandonFocus();
        }
        focusState = FocusState.NoFocus;
    }

    void skip() {
        // When advance returns false, nothing changes and the current track goes on.
        if (playlist != null && playlist.advance(AdvanceReason.MANUAL)) {
            playIndex(playlist.getCurrentIndex());
        }
    }

    void previous() {
        // With no earlier track, the current track restarts from position 0 instead.
        if (playlist != null && playlist.previous()) {
            playIndex(playlist.getCurrentIndex());
        }
        else {
            rewind();
        }
    }

    void rewind() {
        seekTo(0);
    }

    /**
     * Plays the URL that the intent carries as its data, outside the playlist.
     */
    void playFromUrl(final Intent intent) {
        final String url = intent.getDataString();
        if (url != null && url.length() > 0) {
            // The URL serves as both location and title, and the playlist's current index stays as
            // it was; when the track ends, onCompletion sees that it is not the playlist's current
            // item and stops.
            playItem(new AudioItem(url, url, "", StreamType.STREAM));
        }
    }

    void pauseIfPlaying() {
        if (state == PlayerState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(final Intent intent) {
        if (state == PlayerState.Paused) {
            startPlayback();
        }
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // Advances only when the track that ended is still the playlist's current one; otherwise,
        // or when advance returns false, playback stops.
        if (playlist != null && AudioItem.isSame(currentItem, playlist.getCurrentItem()) && playlist.advance(AdvanceReason.TRACK_ENDED)) {
            playIndex(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops first, so that the screen shows the message after clearing the stopped title.
     */
    private void fail() {
        final String message = getString(R.string.playback_error, getTitle());
        stop();
        final Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // A permanent loss acts as a user pause and gives up focus. A transient loss pauses but
        // keeps listening. A gain only records focus and does not resume playback.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause(true);
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            focusState = FocusState.NoFocus;
            pause(false);
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
        }
    }

    void setState(final PlayerState newState) {
        // Repeated values are ignored, so listeners get one STATE_CHANGED for each real change.
        if (state == newState) {
            return;
        }
        state = newState;
        if (playlist != null) {
            playlist.setState(newState);
        }
        final Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        sendBroadcast(intent);
    }

    void updateNotification(final String text) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getNotificationId(), buildNotification(text));
    }

    private Notification buildNotification(final String text) {
        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Android 8 and later require a channel; creating it again with the same id keeps the
            // existing channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name)).setContentText(text).build();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // The hook runs only when a player was actually released.
            onPlaybackRelease();
        }
    }

    private static Intent broadcastIntent(final String name) {
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Empty hooks that subclasses can override to follow playback; in this class they do nothing.
     */
    protected void onSourceSet(final String source) {
    }

    protected void onSourceSetAt(final String source, final long position) {
    }

    protected void onPlaybackStart() {
    }

    protected void onPlaybackStop() {
    }

    protected void onPlaybackPause() {
    }

    protected void onPlaybackRelease() {
    }
}
