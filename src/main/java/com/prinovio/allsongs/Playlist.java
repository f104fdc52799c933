/*
 * Holds the AudioItems of one owner activity and is saved as JSON. addItem appends an item and its
 * index to the shuffle order. previous and advance walk either that order or plain index order,
 * chosen by the playlist mode, and apply the repeat mode at the ends. Identity rests on the owner
 * class name and asset path, and matches also compares items. Nothing is synchronized and
 * checkState guards main-thread use. toJson and fromJson round-trip everything except the player
 * state.
 */
package com.prinovio.allsongs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ordered tracks of one owner activity, with the current track, the play order for shuffle, the
 * repeat and playlist modes and the player state. Indices are positions in the item list; the
 * shuffled order only decides which index comes next.
 */
public class Playlist {
    /**
     * Manifest meta-data that says whether the playlist is expanded from resource arrays by
     * Audio106721_PlaylistManager (true) or read from its asset file at once (false).
     */
    static final String EXPANDABLE_KEY = "com.prinovio.allsongs.PLAYLIST_EXPANDABLE";

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0 to size-1, kept in step with items by addItem. It is read only under
     * SHUFFLE but kept and saved in every mode.
     */
    private List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex does no range check, so getCurrentItem returns
     * null for an out-of-range value.
     */
    private int currentIndex = -1;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Only stored and saved; nothing here acts on it.
     */
    private PlaylistSource source = PlaylistSource.AUTOMATIC;
    private String assetPath;
    private String ownerClassName;

    Playlist(final String assetPath, final String ownerClassName, final PlaylistSource source) {
        this.assetPath = assetPath;
        this.ownerClassName = ownerClassName;
        this.source = source;
    }

    final void addItem(final AudioItem item) {
        // The index goes in before the item, so it equals the new item's position. A new item
        // stays last in a shuffled order until the next shuffle.
        order.add(items.size());
        items.add(item);
    }

    public int size() { return items.size(); }

    public boolean isValidIndex(final int index) { return index >= 0 && index < items.size(); }

    public AudioItem getItem(final int index) { return isValidIndex(index) ? items.get(index) : null; }

    public int getCurrentIndex() { return currentIndex; }

    public void setCurrentIndex(final int index) { currentIndex = index; }

    /**
     * -1 never counts as current, even when currentIndex is -1.
     */
    public boolean isCurrentIndex(final int index) { return index != -1 && index == currentIndex; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    /**
     * Under SHUFFLE this returns the stored list itself, not a copy. Otherwise it builds a fresh
     * list, such as [0, 1, 2] for three items.
     */
    private List<Integer> playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            return order;
        }
        final List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Moves to the track before the current one in play order. Before the first track it wraps to
     * the last only under ALL_TRACKS. Returns whether the current index changed.
     */
    public boolean previous() {
        final List<Integer> sequence = playOrder();
        // -1 when there is no current track or the order does not hold it.
        final int position = sequence.indexOf(currentIndex);
        int next = -1;
        if (position > 0) {
            next = sequence.get(position - 1);
        }
        else if (!sequence.isEmpty() && (position == -1 || repeatMode == RepeatMode.ALL_TRACKS)) {
            // With no current track, the first in play order is chosen. At the start, the last is
            // chosen only under ALL_TRACKS. For example, with order [2, 0, 1] and current 2, the
            // position is 0, so the result is 1 under ALL_TRACKS and no change otherwise.
            next = sequence.get(position == -1 ? 0 : sequence.size() - 1);
        }
        // A one-track list wrapping onto itself counts as no move, so it returns false.
        if (next == -1 || next == currentIndex) {
            return false;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the next track in play order. When a track ended under ONE_TRACK, the current one
     * stays. After the last track it wraps to the first only under ALL_TRACKS. Returns false when
     * there is no next track.
     */
    public boolean advance(final AdvanceReason reason) {
        // Only a track end repeats. Any other reason moves on even under ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        final List<Integer> sequence = playOrder();
        final int position = sequence.indexOf(currentIndex);
        // A position of -1 picks the first track in play order. For three items in sequence,
        // current 1 becomes 2, while from current 2 the test 3 < 3 fails.
        if (position + 1 < sequence.size()) {
            currentIndex = sequence.get(position + 1);
            return true;
        }
        // Under ALL_TRACKS with one track, this returns true with currentIndex unchanged. In other
        // modes at the end, currentIndex stays as it was and false is returned.
        if (repeatMode == RepeatMode.ALL_TRACKS && !sequence.isEmpty()) {
            currentIndex = sequence.get(0);
            return true;
        }
        return false;
    }

    public void shuffle() {
        // Shuffles a copy and swaps it in, so a list handed out earlier by playOrder keeps its
        // order. The current index is not touched.
        final List<Integer> shuffled = new ArrayList<>(order);
        Collections.shuffle(shuffled);
        order = shuffled;
    }

    public boolean hasSameOrder(final Playlist other) {
        // Compares the stored orders even when neither playlist is in SHUFFLE mode.
        return other != null && order.equals(other.order);
    }

    /**
     * The same playlist of the same owner, whatever its items.
     */
    public boolean isSamePlaylist(final Playlist other) {
        return other != null && equal(ownerClassName, other.ownerClassName) && equal(assetPath, other.assetPath);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean matches(final Playlist other) {
        if (!isSamePlaylist(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Item equality is decided by AudioItem.isSame alone.
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(final String location) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item whose location matches. Null locations match only null.
            if (equal(items.get(i).getLocation(), location)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * AudioCacheService keys its items by location.
     */
    public String getKey(final int index) {
        final AudioItem item = getItem(index);
        // An invalid index gives an empty key, not null.
        return item != null ? item.getLocation() : "";
    }

    /**
     * The asset folder that holds the playlist file and its tracks.
     */
    public String getFolder() {
        if (assetPath == null) {
            return "";
        }
        // "music/pop/list.json" gives "music/pop". Both "list.json" and "/list.json" give "",
        // since the slash must come after the first character.
        final int slash = assetPath.lastIndexOf('/');
        return slash > 0 ? assetPath.substring(0, slash) : "";
    }

    public RepeatMode getRepeatMode() { return repeatMode; }

    public void setRepeatMode(final RepeatMode repeatMode) { this.repeatMode = repeatMode; }

    public PlaylistMode getPlaylistMode() { return playlistMode; }

    public void setPlaylistMode(final PlaylistMode playlistMode) { this.playlistMode = playlistMode; }

    public PlayerState getState() { return state; }

    public void setState(final PlayerState state) { this.state = state; }

    public static boolean isExpandable(final Context context) {
        try {
            final ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Missing meta-data, a missing key or an unknown package all read as false.
            return info.metaData != null && info.metaData.getBoolean(EXPANDABLE_KEY, false);
        }
        catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * Playlists are shared with the services through static fields and are not synchronized:
     * they are used on the main thread only.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are used on the main thread only");
        }
    }

    JSONObject toJson() throws JSONException {
        final JSONArray itemArray = new JSONArray();
        for (final AudioItem item : items) {
            itemArray.put(item.toJson());
        }
        // state is not written, so a restored playlist starts Stopped.
        return new JSONObject().put("assetPath", assetPath).put("owner", ownerClassName).put("source", source.name())
                .put("repeatMode", repeatMode.name()).put("playlistMode", playlistMode.name()).put("current", currentIndex)
                .put("order", new JSONArray(order)).put("items", itemArray);
    }

    static Playlist fromJson(final JSONObject json) throws JSONException {
        // Absent keys fall back to defaults. An unknown enum name makes valueOf throw
        // IllegalArgumentException, not JSONException.
        final Playlist playlist = new Playlist(json.optString("assetPath", null), json.optString("owner", null),
                PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name())));
        // Items go in first, and addItems builds the plain order 0 to n-1 that a saved order may
        // replace below.
        playlist.addItems(json.getJSONArray("items"));
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playlist.playlistMode = PlaylistMode.valueOf(json.optString("playlistMode", PlaylistMode.SEQUENTIAL.name()));
        // Not checked against the item count, so a stale value leaves getCurrentItem returning
        // null.
        playlist.currentIndex = json.optInt("current", -1);
        final JSONArray orderArray = json.optJSONArray("order");
        // A saved order of another length is dropped and the plain order kept. For example, four
        // saved indices for three items are ignored.
        if (orderArray != null && orderArray.length() == playlist.items.size()) {
            playlist.order = new ArrayList<>();
            for (int i = 0; i < orderArray.length(); i++) {
                playlist.order.add(orderArray.getInt(i));
            }
        }
        return playlist;
    }

    final void addItems(final JSONArray itemArray) throws JSONException {
        for (int i = 0; i < itemArray.length(); i++) {
            addItem(AudioItem.fromJson(itemArray.getJSONObject(i)));
        }
    }

    private static boolean equal(final String a, final String b) {
        // Null-safe equality in which two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }
}
