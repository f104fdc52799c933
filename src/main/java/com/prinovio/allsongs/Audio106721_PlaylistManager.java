/*
 * A started service that runs three jobs on a static playlist: LOAD reads a saved playlist file,
 * EXPAND fills the current playlist from resource arrays, and SAVE writes the playlist back.
 * onStartCommand sets the static status at once and posts file work to a single worker
 * HandlerThread. Results return through the main-thread Handler, where the playlist is replaced
 * and finish broadcasts the outcome and stops the service for that startId. Because the playlist
 * and status are static, callers read them through the static getters whether or not the service
 * exists. EXPAND with SAVE_AFTER_EXPANDING chains into a save without stopping in between.
 */
package com.prinovio.allsongs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, expands and saves Audio106721's playlist. The playlist travels through the static
 * get/setPlaylist; each result is broadcast under the actions that Audio106721 registers. The file
 * is JSON in the app's private files. Files are read and written on one worker thread.
 */
public class Audio106721_PlaylistManager extends Service {
    static final String ACTION_LOAD = "com.example.allsongs.Audio106721.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.example.allsongs.Audio106721.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.example.allsongs.Audio106721.PlaylistManager.action.SAVE";
    static final String BROADCAST_PREFIX = "com.example.allsongs.Audio106721.PlaylistManager.broadcast.";
    static final String EXTRA_PREFIX = "com.example.allsongs.PlaylistManager.extra.";

    /**
     * Static, so a screen can read or hand over the playlist without binding; this service
     * replaces it only inside main-thread posts.
     */
    private static Playlist playlist;
    /**
     * IDLE until the first command; after that it holds either a running status or the last status
     * passed to finish.
     */
    private static PlaylistStatus status = PlaylistStatus.IDLE;
    /**
     * Shared by all instances, so posted work from every command runs in order on one thread.
     */
    private static Handler worker;
    private final Handler main = new Handler(Looper.getMainLooper());

    public static Playlist getPlaylist() { return playlist; }

    public static void setPlaylist(final Playlist newPlaylist) { playlist = newPlaylist; }

    public static PlaylistStatus getStatus(final Context context) { return status; }

    public static boolean isRunning(final Context context) {
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING;
    }

    public static boolean isExpanding(final Context context) { return status == PlaylistStatus.EXPANDING; }

    public static boolean isSaving(final Context context) { return status == PlaylistStatus.SAVING; }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A HandlerThread that has ended can no longer run posts, so a new one is started in that
        // case.
        if (worker == null || !worker.getLooper().getThread().isAlive()) {
            final HandlerThread thread = new HandlerThread("PlaylistManager");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
    }

    /**
     * The status changes at once, so that a screen created meanwhile sees the work running; files
     * are read and written on the worker thread, and the playlist is changed on the main thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent gives a null action, which falls through to stopSelf.
        final String action = intent != null ? intent.getAction() : null;
        final String filename = intent != null ? intent.getStringExtra(EXTRA_PREFIX + "FILENAME") : null;
        if (ACTION_LOAD.equals(action)) {
            status = PlaylistStatus.LOADING;
            // 0 when the extra is absent, which load treats as no age limit.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
            worker.post(() -> load(filename, maxAgeMillis, startId));
        }
        else if (ACTION_EXPAND.equals(action)) {
            status = PlaylistStatus.EXPANDING;
            // Captured now, on the main thread, so a setPlaylist call made before the worker runs
            // does not change which playlist gets filled.
            final Playlist target = playlist;
            worker.post(() -> expand(intent, filename, target, startId));
        }
        else if (ACTION_SAVE.equals(action)) {
            status = PlaylistStatus.SAVING;
            // Called on the main thread, where save serialises the playlist before it posts the
            // file write.
            save(filename, startId);
        }
        else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * A missing, unreadable or older file than maxAgeMillis (0 takes any age) is not loaded.
     */
    private void load(final String filename, final long maxAgeMillis, final int startId) {
        final File file = getFileStreamPath(filename);
        // Age in milliseconds since the last write: a file written 90000 ms ago fails a
        // maxAgeMillis of 60000 and ends as NOT_LOADED.
        final long age = System.currentTimeMillis() - file.lastModified();
        Playlist loaded = null;
        if (file.exists() && (maxAgeMillis <= 0 || age <= maxAgeMillis)) {
            try (InputStream in = new FileInputStream(file)) {
                loaded = Playlist.fromJson(new JSONObject(PlaylistBuilder.readText(in)));
            }
            catch (IOException | JSONException | RuntimeException ex) {
                // Not loaded, so the playlist is expanded again.
            }
        }
        final Playlist result = loaded;
        // The swap and the broadcast both happen on the main thread, so a receiver of
        // PLAYLIST_LOADED already sees the new playlist.
        main.post(() -> {
            if (result != null) {
                playlist = result;
                finish(PlaylistStatus.LOADED, "PLAYLIST_LOADED", startId);
            }
            else {
                finish(PlaylistStatus.NOT_LOADED, "PLAYLIST_NOT_LOADED", startId);
            }
        });
    }

    /**
     * Reads the four resource arrays, which run in parallel: file, title, description and
     * StreamType name of each track, and fills the playlist that was set when EXPAND arrived; that
     * playlist is set again before PLAYLIST_EXPANDED goes out and is the one saved after it.
     */
    private void expand(final Intent intent, final String filename, final Playlist target, final int startId) {
        List<AudioItem> items = new ArrayList<>();
        try {
            final Resources resources = getResources();
            // A missing extra gives resource id 0, for which getStringArray throws; the catch
            // turns that into ERROR_EXPANDING.
            final String[] files = resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0));
            final String[] titles = resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0));
            final String[] descriptions = resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0));
            final String[] types = resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0));
            // The files array sets the count, so a shorter parallel array or a type that is not a
            // StreamType name throws, and the whole expansion fails.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], StreamType.valueOf(types[i])));
            }
        }
        catch (RuntimeException ex) {
            items = null;
        }
        final List<AudioItem> result = items;
        main.post(() -> {
            // A null target means no playlist was set when EXPAND arrived.
            if (target == null || result == null) {
                finish(PlaylistStatus.ERROR_EXPANDING, "ERROR", startId);
                return;
            }
            for (final AudioItem item : result) {
                target.addItem(item);
            }
            // Shuffled only after every new item is in, so the new items take part in the order.
            if (target.getPlaylistMode() == PlaylistMode.SHUFFLE) {
                target.shuffle();
            }
            playlist = target;
            if (intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false)) {
                // -1 keeps the service running through the save; save then stops it with the real
                // startId.
                finish(PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED", -1);
                status = PlaylistStatus.SAVING;
                save(filename, startId);
            }
            else {
                finish(PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED", startId);
            }
        });
    }

    /**
     * The playlist is written as it is now; the file is written on the worker thread.
     */
    private void save(final String filename, final int startId) {
        final byte[] json;
        try {
            // A null playlist throws here and ends as ERROR_SAVING before any file is touched.
            json = playlist.toJson().toString().getBytes("UTF-8");
        }
        catch (IOException | JSONException | RuntimeException ex) {
            finish(PlaylistStatus.ERROR_SAVING, "ERROR", startId);
            return;
        }
        worker.post(() -> {
            boolean written = true;
            try (OutputStream out = new FileOutputStream(getFileStreamPath(filename))) {
                out.write(json);
            }
            catch (IOException ex) {
                written = false;
            }
            final boolean saved = written;
            main.post(() -> finish(saved ? PlaylistStatus.SAVED : PlaylistStatus.ERROR_SAVING, saved ? "PLAYLIST_SAVED" : "ERROR", startId));
        });
    }

    /**
     * Sets the final status and broadcasts it; an ERROR carries the status. A startId of -1 keeps
     * the service for the work that follows.
     */
    private void finish(final PlaylistStatus newStatus, final String name, final int startId) {
        // The status is set before the broadcast, so a receiver that calls getStatus sees the
        // final value.
        status = newStatus;
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only ERROR carries STATUS, because ERROR_EXPANDING and ERROR_SAVING share that one
        // broadcast name.
        if ("ERROR".equals(name)) {
            intent.putExtra(EXTRA_PREFIX + "STATUS", newStatus.name());
        }
        sendBroadcast(intent);
        if (startId != -1) {
            stopSelf(startId);
        }
    }
}
