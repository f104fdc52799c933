/*
 * Shows an audio playlist built from bundled assets as a list with transport controls, shuffle and
 * repeat indicators and per-track context actions, and drives AudioService and AudioCacheService.
 * Commands go to the services as intents through startService. Service state comes back through
 * the audioService and audioCacheService references and through three broadcast receivers
 * registered in onStart, which call the package-private fields and helpers here. An expandable
 * playlist is loaded, expanded and saved by Audio106721_PlaylistManager and handed over through
 * that class's static playlist slot; otherwise onCreate builds it from the assets at once. Shuffle
 * and repeat modes live in shared preferences and are pushed to both the local and the service
 * playlist. Binding and receiver registration happen in onStart and are undone in onStop, while
 * audioService is dropped in onDestroy.
 */
package com.prinovio.allsongs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio106721 extends SherlockListActivity implements View.OnClickListener {
    private static boolean firstLaunch;
    /**
     * Shared across instances; onCreate asks it for the "classic" lookup that is passed to the
     * action bar setup.
     */
    private static ThemeHelper themeHelper;
    /**
     * -1 means not yet resolved; onCreate fills it from PlayerUtils.getThemeId, and the share
     * fallbacks use it to get the app name.
     */
    int themeId = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart; it holds STREAM only until then.
     */
    private StreamType streamType = StreamType.STREAM;
    private Toast feedbackToast = null;
    /**
     * Data behind the list adapter and the local holder of the modes. It is null until onCreate
     * builds it or PlaylistManagerReceiver installs a loaded or expanded one, and it is
     * package-private so the receivers can replace it.
     */
    Playlist playlist;
    /**
     * Read directly by the receivers; onDestroy sets it to null.
     */
    AudioService audioService;
    /**
     * onStop unbinds both connections only while this is true, and resets it afterwards.
     */
    boolean serviceRunning = false;
    /**
     * Set when a bind is issued and cleared in onStop, so onStart does not bind again while a bind
     * from it or from playTrack is still outstanding.
     */
    private boolean serviceBindRequested = false;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheServiceConnection;
    /**
     * Delayed hiding of the current-time label while paused. scheduleProgressHider posts its
     * runnable after its delay and cancelProgressHider removes it, and both keep its scheduled
     * flag in step.
     */
    ProgressHider progressHider;
    /**
     * Posted on the seek bar one second after updatePlaybackUi finds the service playing.
     */
    Runnable progressUpdater;
    /**
     * These three flags gate both the context-menu entries for ringtone, notification and alarm
     * sounds and the handling of those entries.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    /**
     * Gates the share context-menu entry and its handling.
     */
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of wiring its
     * ShareActionProvider.
     */
    private boolean shareProviderEnabled = true;
    boolean refreshPending = false;
    private boolean retainingConfig;
    /**
     * True when the playlist goes through Audio106721_PlaylistManager; it decides what onRestart
     * and onStop do and is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; without it onCreateOptionsMenu removes the item.
     */
    private boolean needsRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Cancelled and dropped in onStop.
     */
    private HtmlLoadTask htmlLoadTask;
    ListLoadTask loaderTask;
    /**
     * When set and the service is bound, refreshList may start track 0; onCreate clears it.
     */
    boolean needsListRefresh;
    private ImageView backgroundImage;
    boolean trackInfoLoaded = false;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Bound to the thread that constructed the activity; it delivers track-info results and errors
     * there.
     */
    private final Handler uiHandler = new Handler();
    private Audio106721$AudioServiceReceiver audioServiceReceiver;
    private Audio106721$SetRingtoneReceiver ringtoneReceiver;
    private Audio106721$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Volatile, so a write on any thread is seen by the next read. isNewHtml compares a live
     * stream's location with it, and it survives recreation under the LastBad7Html key.
     */
    volatile String lastHtml;
    /**
     * The running metadata fetch. showTrackInfo clears it when results arrive and onDestroy
     * cancels it; while it is null with pendingTrackItem set, a request still has to be started.
     */
    PendingTask pendingTask;
    /**
     * Item whose track info dialog 3 is fetching; it is saved as GettingTrackInfo so a recreated
     * activity repeats the request.
     */
    AudioItem pendingTrackItem;
    /**
     * The buttons and views below are looked up lazily. onStop nulls trackTitleView and seekBar so
     * the next start finds them again, and playTrack nulls trackTitleView so updatePlaybackUi
     * rewrites the title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    SeekBar seekBar;
    /**
     * Null when the refresh action was removed or the menu is not created yet; showRefreshProgress
     * then falls back to progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * When null, the download and delete context actions send intents to AudioCacheService instead
     * of calling it, and isCached reports false.
     */
    AudioCacheService audioCacheService;
    /**
     * List scroll state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
     * onResume.
     */
    private Parcelable savedListState;
    /**
     * Dialog 2 contents, kept in fields so onSaveInstanceState can store them and a recreated
     * activity shows the same dialog.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Added to list positions to turn them into playlist indices in the click and context-menu
     * handlers.
     */
    private int listOffset;
    /**
     * Last title passed to setTrackTitle; the receivers compare it with no_track, and it is saved
     * as StatusText.
     */
    String statusText;

    static {
        Audio106721.themeHelper = new ThemeHelper();
        Audio106721.firstLaunch = true;
    }

    /**
     * The connections and progress helpers are built once per instance and reused by every bind,
     * unbind and schedule call.
     */
    public Audio106721() {
        this.audioServiceConnection = new AudioServiceConnection(this);
        this.audioCacheServiceConnection = new AudioCacheServiceConnection(this);
        progressHider = new ProgressHider(new ProgressHiderCallback(this));
        progressUpdater = new ProgressUpdater(this);
    }

    /**
     * Formats an item for the listening_to string. The title is followed by album, artist and year
     * in parentheses, with the present parts joined by commas in that order, and by the location
     * after a space when isLocationShared. For example, title "Song", no album, artist "Band" and
     * year "1999" give "Song (Band, 1999)". An item without a title uses its location alone,
     * whether or not it is shared, and a null item gives an empty text.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            String nowPlayingText = audioItem.getTitle();
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                final String album = audioItem.getAlbum();
                final String artist = audioItem.getArtist();
                final String year = audioItem.getYear();
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String withExtras = nowPlayingText + " (";
                    if (hasAlbum) {
                        withExtras = withExtras + album;
                        if (hasArtist) {
                            withExtras = withExtras + ", " + artist;
                        }
                        if (hasYear) {
                            withExtras = withExtras + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        withExtras = withExtras + artist;
                        if (hasYear) {
                            withExtras = withExtras + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        withExtras += year;
                    }
                    nowPlayingText = withExtras + ")";
                }
                text = nowPlayingText;
                if (audioItem.isLocationShared()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    text = nowPlayingText + audioItem.getLocation();
                }
            }
            else {
                text = "";
                final String location = audioItem.getLocation();
                if (location != null) {
                    text = "";
                    if (location.length() > 0) {
                        text = audioItem.getLocation();
                    }
                }
            }
        }
        else {
            text = "";
        }
        // The result always goes through the listening_to format, even when text is empty.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Hands the item at index to SetRingtoneService; type is TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM, the values getRingtoneTypeName accepts. Each refusal shows a long toast instead
     * of starting the service: no mounted external storage, no playlist, an invalid index, a live
     * stream, or a ringtone request on a device without telephony. The outcome comes back as
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(final int index, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.getStreamType().isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.allsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.example.allsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("com.example.allsongs.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Audio106721_PlaylistManager to load the saved playlist file. Callers pass DAY_IN_MILLIS
     * (24 hours), or 0 from onCreate while track info is showing or pending. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.example.allsongs.Audio106721.PlaylistManager.action.LOAD", null, this, Audio106721_PlaylistManager.class);
        intent.putExtra("com.example.allsongs.PlaylistManager.extra.FILENAME", "Audio106721_playlist.json");
        intent.putExtra("com.example.allsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Installs a PlaylistAdapter on the first call and afterwards swaps the current playlist into
     * the existing one, then restores the scroll position that savePosition stored. A null
     * listView makes the whole call a no-op.
     */
    void refreshList(final ListView listView) {
        if (listView != null) {
            // getListAdapter is null only before the first installation, so the adapter is created
            // once and reused after that.
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Missing keys default to 0 and 0, which puts the first row at the top.
                this.getListView().setSelectionFromTop(preferences.getInt("listIndex", 0), preferences.getInt("listTop", 0));
            }
            if (this.needsListRefresh && this.playlist != null && this.audioService != null) {
                final boolean b = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback starts at track 0 when the service asks for autoplay, or when it is
                // idle and holds a different playlist. The flag is cleared afterwards, so this
                // happens at most once per request.
                if (this.audioService.shouldAutoPlay() || (this.audioService.isIdle() && !b)) {
                    this.playTrack(0);
                }
                this.needsListRefresh = false;
            }
        }
    }

    /**
     * Fills the dialog 2 fields for an item. Real TrackInfo, meaning not null and not the
     * TrackInfo.empty() instance by identity, adds the stream's current song below the title after
     * a blank line. It also builds the stream status block: online or offline, current listeners
     * over the limit, peak, max and bitrate, one per line. Otherwise the title stands alone and
     * the block is empty. Artist, album and year are always cleared here, so those sections stay
     * hidden.
     */
    void setTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getCurrentSong().length() > 0) {
                // For example, title Station and current song Track give Station, a blank line,
                // then Track, because two separators follow the title.
                this.trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + trackInfo.getCurrentSong();
            }
            else {
                this.trackInfoTitle = audioItem.getTitle();
            }
            // Any nonzero status counts as online; only 0 shows offline.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.getStatus() != 0 ? this.getString(R.string.metadata_status_online)
                            : this.getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.getCurrentListeners()), Integer.valueOf(trackInfo.getListenerLimit()))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.getPeakListeners()))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.getMaxListeners()))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.getBitrate())))
                    .toString();
        }
        else {
            this.trackInfoTitle = audioItem.getTitle();
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.getDescription();
    }

    /**
     * Ends the pending request by clearing pendingTask and pendingTrackItem, then posts a
     * TrackInfoPoster with the result on uiHandler.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new TrackInfoPoster(this, audioItem, trackInfo));
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off icon; a missing indicator view is ignored.
     */
    void updateShuffleIndicator(final PlaylistMode playlistMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
                case SHUFFLE: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }

    /**
     * Applies playlistMode to the local playlist and to the service's playlist, reshuffling on
     * SHUFFLE, then updates the indicator. It stores the mode name under PLAYLIST_MODE, where
     * getPlaylistMode reads it, and shows the toast text s unless that text is null or empty.
     */
    private void setPlaylistMode(final PlaylistMode playlistMode, final String s) {
        if (this.playlist != null) {
            this.playlist.setPlaylistMode(playlistMode);
            // Shuffling happens on every switch to SHUFFLE, including from the menu when shuffle
            // is already on.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                if (this.playlist != null) {
                    // A service playlist that already has the local order is not shuffled again,
                    // which keeps the playing order in step with the list shown; without a local
                    // playlist it is always reshuffled.
                    if (!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(playlistMode);
        // The shared AudioActivity preferences file, which is separate from the activity-private
        // file that savePosition uses.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.allsongs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Any mode outside the three known ones shows the off icon.
     */
    void updateRepeatIndicator(final RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, updates the indicator and stores
     * the name under REPEAT_MODE. Unlike shuffle, the service takes the mode itself rather than
     * through its playlist. Menu callers pass null to skip the toast.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.allsongs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * The pause button shows only when b is true and the service is playing this activity's
     * playlist; otherwise the play button shows. The buttons
     * are looked up lazily when their fields are still null.
     */
    void updatePlayButtons(boolean b) {
        if (b && this.isPlayingPlaylist()) {
            b = true;
        }
        else {
            b = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the location is non-empty and the service's file
     * path for it exists on disk; an unbound service reports false even for files already cached.
     */
    boolean isCached(final String location) {
        return this.audioCacheService != null && location != null && location.length() > 0
                && new File(this.audioCacheService.getFilePath(location)).exists();
    }

    /**
     * A null location never counts as new; any other value counts as new until it equals lastHtml.
     */
    boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastHtml);
    }

    /**
     * Reuses one Toast, so repeated toggles replace the text instead of queueing a toast each.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.feedbackToast == null) {
                this.feedbackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.feedbackToast != null) {
                this.feedbackToast.setText(text);
                this.feedbackToast.show();
            }
        }
    }

    /**
     * Starts currentTrack: it marks the track current in the local playlist, hands that playlist
     * to the service and sends the play action with TRACK_INDEX. Nothing is sent when the adapter
     * has no item there or no service is held. The item is read from the list adapter, so
     * refreshList must have installed one first.
     */
    void playTrack(final int currentTrack) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentTrack);
        }
        final AudioItem audioItem = (AudioItem) this.getListAdapter().getItem(currentTrack);
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.cancelPending();
            this.audioService.setPlayWhenReady(false);
            // The intent is addressed by the service's own play action and runtime class, the same
            // way onClick and the context menu build theirs.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.example.allsongs.extra.TRACK_INDEX", currentTrack);
            this.startService(intent);
            // Nulling the cached title view makes updatePlaybackUi write the service's now-playing
            // text again.
            this.trackTitleView = null;
            // If the service is not marked running, the same intent also binds it; only an already
            // running service gets the UI refreshed here.
            if (!this.serviceRunning) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlaybackUi();
            }
        }
    }

    private void setTotalTime(final String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * Any type other than RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        String string;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                string = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                string = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                string = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return string;
    }

    final void setCurrentTime(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist through Audio106721_PlaylistManager. A playlist with the asset path,
     * source and current modes, built without loadItems, goes into the manager's static slot. The
     * request carries the resource array ids for files, titles, descriptions and track types, the
     * save file name and SAVE_AFTER_EXPANDING. If the builder returns null, a toast appears and
     * the list is refreshed with the current playlist.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent("com.example.allsongs.Audio106721.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio106721_PlaylistManager.class);
        final Playlist playlist = new PlaylistBuilder(this).setAssetPath("Audio106721/playlist_557001_477809_106721").setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwnerClassName(this.getClass().getName()).build();
        if (playlist != null) {
            // The static slot is set before startService, so the playlist is in place when the
            // manager handles EXPAND.
            Audio106721_PlaylistManager.setPlaylist(playlist);
            intent.putExtra("com.example.allsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio106721_track_files);
            intent.putExtra("com.example.allsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio106721_track_titles);
            intent.putExtra("com.example.allsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio106721_track_descriptions);
            intent.putExtra("com.example.allsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio106721_track_types);
            intent.putExtra("com.example.allsongs.PlaylistManager.extra.FILENAME", "Audio106721_playlist.json");
            intent.putExtra("com.example.allsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshList(this.getListView());
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so it still reaches
     * onSaveInstanceState.
     */
    final void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Preferences win. Because getString defaults to OFF's name, a missing key yields OFF, and the
     * playlist and service fallbacks apply only when getSharedPreferences returns null. A stored
     * name that is not a RepeatMode constant makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode stored = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.allsongs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            stored = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        RepeatMode repeatMode = stored;
        if (stored == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.getRepeatMode();
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Follows the same rules as getRepeatMode: a missing PLAYLIST_MODE key yields SEQUENTIAL, and
     * an unknown stored name makes valueOf throw.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode stored = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.allsongs.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            stored = PlaylistMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        PlaylistMode playlistMode = stored;
        if (stored == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.getPlaylistMode();
            }
            else if (this.audioService != null) {
                playlistMode = this.audioService.getPlaylistMode();
            }
            else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first visible row and its pixel offset in the activity's own preferences, and
     * refreshList feeds them to setSelectionFromTop. A row 7 scrolled 30 pixels up is saved as
     * listIndex 7 and listTop -30. An empty list saves top 0, and the playlist's state and current
     * index are saved as well when a playlist exists.
     */
    private void savePosition() {
        final int firstVisiblePosition = this.getListView().getFirstVisiblePosition();
        final View child = this.getListView().getChildAt(0);
        int top;
        if (child == null) {
            top = 0;
        }
        else {
            top = child.getTop();
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstVisiblePosition);
                edit.putInt("listTop", top);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.getState().name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Requires both references and the same playlist. Prev and next, the receivers and the seek
     * bar all use it to decide whether the service is on this screen's playlist.
     */
    final boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // Hands the service the freshly loaded playlist, keeping its current track and state where possible.
    void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist differs from this screen's, it is replaced only if
                // isSamePlaylist says the new one is the same playlist; otherwise the method
                // returns and the service keeps what it has.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The current index carries over. It is kept when the service's item at that
                    // index is still its current item; otherwise the current item is searched in
                    // the new playlist by item, then by location. -1 is not a valid index, so a
                    // failed search leaves the new playlist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.getLocation());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied whenever the service had a playlist, including the
                // matching case.
                newPlaylist.setState(this.audioService.getState());
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.cancelPending();
        }
    }

    /**
     * Needs both the hider and the looked-up current-time view. It removes the pending hide,
     * clears the flag and shows the label again.
     */
    void cancelProgressHider() {
        if (this.progressHider != null && this.timeCurrentView != null) {
            final ProgressHider hider = this.progressHider;
            hider.handler.removeCallbacks(hider.runnable);
            hider.scheduled = false;
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The scheduled flag keeps repeated pause broadcasts from posting the runnable more than once.
     */
    void scheduleProgressHider() {
        if (this.progressHider != null) {
            final ProgressHider hider = this.progressHider;
            if (!hider.scheduled) {
                hider.handler.postDelayed(hider.runnable, hider.delay);
                hider.scheduled = true;
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the text/plain share intent. While the service is prepared, its now-playing text is
     * wrapped in listening_to unless it is empty or the no_track text, and the current item's
     * location is appended after a space when shared. Otherwise the playlist's current item, if
     * any, is formatted by getNowPlayingText. An empty result falls back to listening_to with the
     * app name.
     */
    private Intent createShareIntent() {
        String nowPlayingText = "";
        if (this.audioService != null && this.audioService.isPrepared()) {
            final String text = this.audioService.getNowPlayingText();
            if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                nowPlayingText = this.getString(R.string.listening_to, text);
            }
            final AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.isLocationShared()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += currentItem.getLocation();
            }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            nowPlayingText = this.getNowPlayingText(this.playlist.getCurrentItem());
        }
        String s = nowPlayingText;
        if (nowPlayingText.length() == 0) {
            s = this.getString(R.string.listening_to, PlayerUtils.getAppName(this, this.themeId));
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, s);
        return intent;
    }

    /**
     * Until onCreateOptionsMenu has found the refresh item there is nothing to show the spinner
     * on, so the request is remembered in progressPending and replayed there.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        }
        else {
            this.progressPending = true;
        }
    }

    /**
     * Clears both the spinner and any remembered request, so a later menu creation does not show
     * it again.
     */
    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressPending = false;
    }

    /**
     * Syncs the controls with the service. The seek bar is looked up on every call and disabled
     * unless the service plays this playlist. When the service is prepared, the bar's max is the
     * duration, progress and both time labels come from the service with -1 shown as 0:00, and
     * progressUpdater is posted while playing. An unprepared service only resets progress, and in
     * both cases a listener is attached and the play/pause buttons are updated.
     */
    final void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
            }
            else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten from the service only when the cached title view was
                    // cleared, by playTrack or onStop.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // The updater is posted on the seek bar, so it runs on the UI thread after
                        // 1000 ms.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A fresh SeekBarListener is attached on each call, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                this.updatePlayButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist goes through the manager's static slot, set before startService so it is in
     * place when the SAVE request is handled.
     */
    final void savePlaylist() {
        final Intent intent = new Intent("com.example.allsongs.Audio106721.PlaylistManager.action.SAVE", null, this, Audio106721_PlaylistManager.class);
        intent.putExtra("com.example.allsongs.PlaylistManager.extra.FILENAME", "Audio106721_playlist.json");
        Audio106721_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // The playback lifecycle hook runs before the default back handling.
        PlaybackLifecycle.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands this playlist to the service and plays its
     * current index, or 0 without a playlist; pause and stop send the service's actions. Prev and
     * next go through the service only while it plays this playlist; otherwise they move the local
     * current index and redraw the list, without playback. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE, and repeat cycles OFF, ONE_TRACK and ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.cancelPending();
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int j;
                    if (this.playlist != null) {
                        j = this.playlist.getCurrentIndex();
                    }
                    else {
                        j = 0;
                    }
                    intent.putExtra("com.example.allsongs.extra.TRACK_INDEX", j);
                    // PLAYER_TYPE 0 matches the bind request sent in onStart.
                    intent.putExtra("com.example.allsongs.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final Intent intent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent2);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent intent3 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent3);
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    final Intent intent4 = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent4);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    final Intent intent5 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent5);
                }
                else if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    final BaseAdapter baseAdapter2 = (BaseAdapter) this.getListAdapter();
                    if (baseAdapter2 != null) {
                        baseAdapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // getPlaylistMode reads preferences, so the toggle follows the stored mode rather
                // than the playlist's own.
                if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                final RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id carries the visible list position; listOffset turns it into a playlist index n,
     * and the group id picks the action. Groups 14 and 15 play n. Groups 16, 17 and 18 pause, stop
     * or rewind only when n is the current item of the playlist the service is playing, though 18
     * also resets saved progress for other tracks. Groups 11 and 12 download with and without
     * autoplay, 13 cancels a download and 19 deletes the cached file. Groups 1 to 4 and 6 come
     * from onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled = true;
        // An item id of -1 carries no position and goes straight to the superclass.
        if (itemId != -1) {
            final int n = itemId + this.listOffset;
            switch (menuItem.getGroupId()) {
                default: {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
                case 15: {
                    this.playTrack(n);
                    break;
                }
                case 14: {
                    this.playTrack(n);
                    break;
                }
                case 16: {
                    // Pause and stop act only when this playlist is playing and n is its current
                    // track; other rows do nothing.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                        this.audioService.cancelPending();
                        this.audioService.setPlayWhenReady(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                        this.audioService.cancelPending();
                        this.audioService.setPlayWhenReady(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        // progressReset records that saved progress was reset; only then is the
                        // list redrawn.
                        boolean progressReset = false;
                        // For the current track the service is also sought back to 0, besides
                        // clearing the cached progress under the playlist's key for n.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(n)) {
                            this.audioService.cancelPending();
                            this.audioService.setPlayWhenReady(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getKey(n), 0);
                            }
                            progressReset = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getKey(n), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            final BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(n);
                        // Only cacheable items that are not live streams are downloaded; others
                        // are skipped without a message.
                        if (item != null && item.isCacheable()) {
                            if (!item.getStreamType().isLive()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(item.getLocation(), false, true);
                                }
                                else {
                                    // Without a bound cache service the request goes out as a
                                    // DOWNLOAD intent whose AUTOPLAY value follows the group: true
                                    // for 11 and false for 12.
                                    final Intent intent = new Intent("com.example.allsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.allsongs.extra.FROM_URI", item.getLocation());
                                    intent.putExtra("com.example.allsongs.extra.AUTOPLAY", true);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(n);
                        if (item != null && item.isCacheable()) {
                            if (!item.getStreamType().isLive()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(item.getLocation(), false, false);
                                }
                                else {
                                    final Intent intent = new Intent("com.example.allsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.allsongs.extra.FROM_URI", item.getLocation());
                                    intent.putExtra("com.example.allsongs.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; unlike download and delete, it has
                    // no intent fallback.
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(n);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.getLocation());
                        }
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(n);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.getLocation());
                            }
                            else {
                                final Intent intent = new Intent("com.example.allsongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.allsongs.extra.FROM_URI", item.getLocation());
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    // The share and sound handlers each check their allowed flag again here, not
                    // only when the menu is built.
                    if (!this.shareAllowed) {
                        break;
                    }
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(n);
                        if (item != null) {
                            // The text is built the same way as the listening_to title; if it is
                            // empty, the app name takes its place.
                            String text = this.getNowPlayingText(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, PlayerUtils.getAppName(this, this.themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                    break;
                }
                case 3: {
                    if (!this.alarmAllowed) {
                        break;
                    }
                    this.setAsRingtone(n, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case 1: {
                    if (!this.ringtoneAllowed) {
                        break;
                    }
                    this.setAsRingtone(n, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(n);
                        if (item != null) {
                            // Showing dialog 3 with pendingTrackItem set makes onPrepareDialog
                            // start the metadata fetch.
                            this.pendingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 2: {
                    if (!this.notificationAllowed) {
                        break;
                    }
                    this.setAsRingtone(n, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Builds the screen: it inflates the controls stub, wires the buttons, styles the action bar,
     * decodes the background, restores the saved state and then obtains the playlist. With the
     * playlist manager already running, it only restores the expandable flags and shows the
     * spinner if an expansion is in progress. Otherwise an expandable playlist is requested from
     * the manager, and a plain one is built from the assets and shown at once.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.audio_list);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The music controls layout replaces the stub; a null result hides the stub instead.
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            viewStub.setInflatedId(View.NO_ID);
            final View inflate = viewStub.inflate();
            if (inflate == null) {
                viewStub.setVisibility(View.GONE);
            }
            else {
                final TextView textView = inflate.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        // Short #rgb or #argb colors of length 4 or 5 are widened by doubling each
                        // digit, so #abc would become #aabbcc. The seven-character value here
                        // matches neither case and passes through unchanged. A value that
                        // Color.parseColor rejects throws IllegalArgumentException and leaves the
                        // default text color.
                        String color = "#bebebe";
                        if ("#bebebe".charAt(0) == '#') {
                            switch ("#bebebe".length()) {
                                case 4:
                                case 5: {
                                    color = "#";
                                    for (int i = 1; i < "#bebebe".length(); ++i) {
                                        final char char1 = "#bebebe".charAt(i);
                                        color = color + char1 + char1;
                                    }
                                    break;
                                }
                            }
                        }
                        textView.setTextColor(Color.parseColor(color));
                    }
                    catch (IllegalArgumentException ex) {}
                }
            }
        }
        // The buttons are looked up only if still null, because updatePlayButtons caches them in
        // the same fields.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final View viewById = this.findViewById(R.id.indicator_shuffle_box);
        if (viewById != null) {
            viewById.setOnClickListener(this);
        }
        final View viewById2 = this.findViewById(R.id.indicator_repeat_box);
        if (viewById2 != null) {
            viewById2.setOnClickListener(this);
        }
        // themeId is resolved once per instance, before the action bar is styled with it.
        if (this.themeId == -1) {
            this.themeId = PlayerUtils.getThemeId(this);
        }
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            PlayerUtils.setupActionBar(supportActionBar, false, Audio106721.themeHelper.lookup(this, "classic"));
            PlayerUtils.styleActionBar(this, supportActionBar, this.themeId);
        }
        final ListView listView = this.getListView();
        // Long presses on rows open the context menu built in onCreateContextMenu.
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView) this.findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            final Resources resources = this.getResources();
            final BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
            // The image is decoded twice. The first pass reads only its size, from which a sample
            // size is chosen for a 1024 by 1024 target, and the second decodes the reduced bitmap,
            // so a large image is not loaded at full size.
            bitmapFactoryOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, R.drawable.audio106721_background_image, bitmapFactoryOptions);
            bitmapFactoryOptions.inSampleSize = SampleSizeCalculator.calculate(bitmapFactoryOptions, 1024, 1024);
            bitmapFactoryOptions.inJustDecodeBounds = false;
            final Bitmap decodeResource = BitmapFactory.decodeResource(resources, R.drawable.audio106721_background_image, bitmapFactoryOptions);
            if (decodeResource != null) {
                this.backgroundImage.setImageBitmap(decodeResource);
            }
        }
        final View viewById3 = this.findViewById(R.id.background_frosting);
        if (viewById3 != null) {
            viewById3.setBackgroundColor(2134061875);
        }
        boolean trackInfoPending = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            // A track-info dialog that was showing and a fetch that was in progress both mark
            // track info as pending.
            trackInfoPending = this.showingTrackInfo;
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // A saved title is shown straight away, before the service reports anything.
            if ((this.statusText = bundle.getString("StatusText")) != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // needsListRefresh starts false on every creation, so refreshList does not auto-play until
        // something sets it.
        this.needsListRefresh = false;
        // A manager that is already running is not asked again. Without a saved state the
        // expandable flags are recomputed; with one they come from the bundle.
        if (Audio106721_PlaylistManager.isRunning(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needsRefreshAction = this.playlistExpandable;
            }
            // An expansion still in progress gets its spinner back, which stays until the expanded
            // or error broadcast arrives.
            if (Audio106721_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needsRefreshAction = true;
                long maxAge;
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }
                else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built with its items loaded from the assets and
                // shown immediately, without going through the manager.
                this.playlist = new PlaylistBuilder(this).setAssetPath("Audio106721/playlist_557001_477809_106721").loadItems(this).setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwnerClassName(this.getClass().getName()).build();
                this.refreshList(listView);
            }
        }
        // The volume keys control music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // PlaybackLifecycle gets the content layout here; its hooks run in the lifecycle methods
        // below.
        PlaybackLifecycle.onCreate(this, (LinearLayout) this.findViewById(R.id.contentLayout));
        ActivityHelper.init(this);
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Menu item ids carry the visible row position, not the playlist index, and
     * onContextItemSelected adds listOffset back. No menu is built for an invalid index. The
     * ringtone entry also needs telephony, which matches the refusal in setAsRingtone.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, view, contextMenuInfo);
        final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        final int n = adapterContextMenuInfo.position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem audioItem = this.playlist.getItem(n);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                // Track info is offered only for a non-null item.
                menu.add(6, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 2 inflates trackInfoView and keeps it for onPrepareDialog and onSaveInstanceState.
     * Dialog 3 is an indeterminate progress dialog whose cancellation goes to
     * ProgressCancelListener. Dialog 0 comes from NoNetworkDialog, and other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 0: {
                dialog = NoNetworkDialog.create(this);
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this)).setOnCancelListener(new TrackInfoCancelListener(this)).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;
            }
        }
        return dialog;
    }

    /**
     * The share provider gets a share intent built now, so its text reflects the state at menu
     * creation. The refresh item is kept only with needsRefreshAction, and a spinner request made
     * before the menu existed is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater supportMenuInflater = this.getSupportMenuInflater();
        supportMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareProviderEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                final ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
                if (shareActionProvider != null) {
                    // The provider keeps its share target history in share_history.xml.
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(this.createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        supportMenuInflater.inflate(R.menu.default_options_menu, menu);
        if (this.needsRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running metadata fetch, drops the pending item and the service reference, and
     * detaches the background image so the view no longer holds its bitmap.
     */
    @Override
    protected void onDestroy() {
        PlaybackLifecycle.onDestroy(this);
        super.onDestroy();
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        // A negative index, possible only with a negative listOffset, is ignored.
        final int index = position + this.listOffset;
        if (index >= 0) {
            this.playTrack(index);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Items not handled here fall through to PlayerUtils.handleOptionsItem and then to the
     * superclass. The shuffle items change the mode but still report false and fall through, while
     * the repeat items count as handled only when a playlist exists. Refresh saves the scroll
     * position before expanding, so refreshList restores it afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePosition();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                this.startActivity(this.createShareIntent());
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                // The go-to-current-track item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || PlayerUtils.handleOptionsItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        PlaybackLifecycle.onPause(this);
        super.onPause();
        // Saving the scroll position here lets refreshList restore it after the next load or
        // expansion.
        this.savePosition();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, each section shows its text when its field is non-empty; otherwise its
     * heading, line and text are hidden, and an empty title shows track_has_no_title. Dialog 3
     * starts the fetch for pendingTrackItem. Live streams use an HTML fetch when the location
     * differs from lastHtml and otherwise show empty info, assets are read through
     * AssetMetadataTask, and other items go to MetadataFetchTask. With no pending item, a
     * TrackInfoNullPoster is posted.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set and the view exists;
            // otherwise it keeps its previous contents.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description follow one rule: a non-empty
                // field shows its heading, separator line and text, and anything else hides all
                // three.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll view is handed a ScrollPoster to run later, once the text
                            // set above is in place.
                            scrollView.post(new ScrollPoster(this, scrollView));
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                if (pendingTrackItem.getStreamType().isLive()) {
                    // A live stream whose location equals lastHtml is not fetched again and shows
                    // empty TrackInfo.
                    if (this.isNewHtml(pendingTrackItem.getLocation())) {
                        final TrackInfoLoader trackInfoLoader = new TrackInfoLoader(this, pendingTrackItem);
                        final HtmlFetchTask pendingTask = new HtmlFetchTask(trackInfoLoader);
                        // pendingTask is set before execute, so onDestroy can cancel the fetch
                        // while it runs.
                        this.pendingTask = pendingTask;
                        pendingTask.execute(new String[] { pendingTrackItem.getLocation() });
                    }
                    else {
                        this.showTrackInfo(pendingTrackItem, TrackInfo.empty());
                    }
                }
                else {
                    final TrackInfoFetchCallback fetchCallback = new TrackInfoFetchCallback(this, pendingTrackItem);
                    if (pendingTrackItem.isAsset()) {
                        // A dialog restored before the playlist is back waits for it; the
                        // playlist manager's receiver shows the dialog again to start the fetch.
                        if (this.playlist == null) {
                            return;
                        }
                        final AssetMetadataTask assetTask = new AssetMetadataTask(fetchCallback);
                        this.pendingTask = assetTask;
                        try {
                            final String location = pendingTrackItem.getLocation();
                            final String folder = this.playlist.getFolder();
                            String path;
                            // The asset path is the playlist folder plus the location; for
                            // example, folder music and location a.mp3 give music/a.mp3. A null or
                            // empty folder uses the location alone.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + location;
                            }
                            else {
                                path = location;
                            }
                            // openFd throws IOException for a missing asset and also for one
                            // stored compressed.
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // On failure the request is ended and a TrackInfoErrorPoster for the
                            // item is posted.
                            ex.printStackTrace();
                            this.pendingTask = null;
                            this.pendingTrackItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new TrackInfoErrorPoster(this, pendingTrackItem));
                            }
                        }
                    }
                    else {
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(fetchCallback);
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[] { pendingTrackItem.getLocation() });
                    }
                }
            }
            else if (this.uiHandler != null) {
                this.uiHandler.post(new TrackInfoNullPoster(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
     * mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final RepeatMode repeatMode = this.getRepeatMode();
                int n = 0;
                switch (repeatMode) {
                    case OFF: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only an expandable playlist is refreshed: an EXPANDED status expands again and SAVED reloads
     * the saved file with a 24-hour limit, while other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            PlaybackLifecycle.onRestart();
            final PlaylistStatus status = Audio106721_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Kept until onResume applies it to the list.
        this.savedListState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The saved list state is applied once and then cleared, so a later resume does not jump
        // back to it.
        if (this.savedListState != null) {
            this.getListView().onRestoreInstanceState(this.savedListState);
            this.savedListState = null;
        }
        PlaybackLifecycle.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag.
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The list state is kept in the field too, so onResume reapplies it if the activity
        // resumes without being recreated.
        this.savedListState = this.getListView().onSaveInstanceState();
        bundle.putParcelable("listState", this.savedListState);
        // The pending item is written only when set, so a missing key restores as no pending
        // request.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is captured only while track info is showing; otherwise the
        // earlier stored value is written unchanged.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
                if (viewById != null) {
                    this.trackInfoScrollY = viewById.getScrollY();
                    bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needsRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio and cache services once, using the START action and PLAYER_TYPE 0, registers
     * any of the three receivers not already registered, and refreshes the playback controls.
     * serviceBindRequested stops a second bind while the first is outstanding, and onStop clears
     * it only after unbinding.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PlaybackLifecycle.onStart(this);
        PlayerUtils.tintActionBar(this.getSupportActionBar(), this.themeId);
        this.streamType = PodcastPreferences.getStreamType(this);
        if (!this.serviceRunning && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.example.allsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.allsongs.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, so both connections share the
            // serviceRunning flag that onStop uses to unbind them.
            this.bindService(new Intent(this, AudioCacheService.class), this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls all three, which keeps registration and unregistration paired.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.example.allsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.allsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.allsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.allsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.allsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio106721$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.example.allsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.example.allsongs.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio106721$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.example.allsongs.Audio106721.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.example.allsongs.Audio106721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.example.allsongs.Audio106721.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.example.allsongs.Audio106721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.example.allsongs.Audio106721.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio106721$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the HTML task, unbinds while serviceRunning,
     * unregisters the receivers and nulls the title view and seek bar so the next start looks them
     * up again. The spinner is hidden before the lifecycle hook runs.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            // The playlist is saved on every stop while expandable, unless a save is already under
            // way.
            if (!Audio106721_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }
        if (this.htmlLoadTask != null) {
            this.htmlLoadTask.cancel(true);
            this.htmlLoadTask = null;
        }
        if (this.serviceRunning) {
            this.unbindService(this.audioServiceConnection);
            this.unbindService(this.audioCacheServiceConnection);
            this.serviceRunning = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // hideRefreshProgress also clears progressPending, so the spinner is not replayed when a
        // menu is created later.
        this.hideRefreshProgress();
        PlaybackLifecycle.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
