/*
 * Keeps one cache record per track location (file path, status, progress and cached flag) and
 * implements AudioCacheStore over them. Setters create a record on first use, while getters return
 * CacheItem.empty() for an unknown location and add nothing. The whole map converts to and from a
 * JSON array, and the Parcelable form is that same JSON written as one string, so a parcel and a
 * saved file hold the same content.
 */
package com.prinovio.allsongs;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AudioCacheStore in memory. It travels whole as a Parcelable to AudioCacheSaver and back from
 * AudioCacheLoader, which keep it in a file as JSON. Files go to the app's folder in shared
 * storage.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * Shared stand-in for "no cache yet"; AudioCacheService replaces it before use.
     */
    public static final AudioCacheMap nullCache = new AudioCacheMap();

    /**
     * LinkedHashMap keeps first-insertion order, so toJson writes the records in the order they
     * were first set.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Neither JSON nor parcels carry the listener, so a map built by fromJson or CREATOR has none
     * until one is set.
     */
    private AudioCacheListener listener;

    /**
     * Every setter goes through here, creating and storing a record for an unknown location.
     */
    private CacheItem entry(final String item) {
        CacheItem cacheItem = items.get(item);
        if (cacheItem == null) {
            cacheItem = new CacheItem();
            items.put(item, cacheItem);
        }
        return cacheItem;
    }

    @Override
    public CacheItem getItem(final String item) {
        final CacheItem cacheItem = items.get(item);
        // An unknown location reads as CacheItem.empty(), so isCached and getStatus need no
        // hasItem check first.
        return cacheItem != null ? cacheItem : CacheItem.empty();
    }

    @Override
    public boolean hasItem(final String item) { return items.containsKey(item); }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.prinovio.allsongs/cache").getPath();
    }

    /**
     * The location's last path segment, behind its hash so that equal names of different
     * locations do not meet.
     */
    @Override
    public String generateFilePath(final String item) {
        // Every character other than a letter, digit, dot, underscore or dash becomes an
        // underscore, so a location ending in "/my song.mp3" gives "my_song.mp3"; a location
        // ending in a slash gives an empty name, which becomes "track".
        String name = item.substring(item.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "track";
        }
        // The hex hashCode of the whole location prefixes the name, so the same location always
        // maps to the same path.
        return new File(getCacheDirectory(), Integer.toHexString(item.hashCode()) + "_" + name).getPath();
    }

    @Override
    public String getFilePath(final String item) { return getItem(item).filePath; }

    @Override
    public void setFilePath(final String item, final String filepath) { entry(item).filePath = filepath; }

    @Override
    public String getFileName(final String item) { return new File(getFilePath(item)).getName(); }

    @Override
    public void setListener(final AudioCacheListener listener) { this.listener = listener; }

    @Override
    public void setStatus(final String item, final CacheStatus status) {
        final CacheItem cacheItem = entry(item);
        // Setting the status an item already has changes nothing and notifies no listener.
        if (cacheItem.status != status) {
            cacheItem.status = status;
            if (listener != null) {
                listener.onStatusChanged(item, status);
            }
        }
    }

    @Override
    public void setProgress(final String item, final int progress) { entry(item).progress = progress; }

    @Override
    public void setProgressWithState(final String item, final int progress, final CacheStatus status) {
        setProgress(item, progress);
        setStatus(item, status);
    }

    @Override
    public void setCached(final String item, final boolean cached) { entry(item).cached = cached; }

    @Override
    public boolean isCached(final String item) { return getItem(item).cached; }

    @Override
    public CacheStatus getStatus(final String item) { return getItem(item).status; }

    JSONArray toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (final Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem c = e.getValue();
            array.put(new JSONObject().put("item", e.getKey()).put("path", c.filePath).put("status", c.status.name())
                    .put("progress", c.progress).put("cached", c.cached));
        }
        return array;
    }

    static AudioCacheMap fromJson(final JSONArray array) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = array.getJSONObject(i);
            final CacheItem c = map.entry(o.getString("item"));
            // A record without a path reads as an empty string, not null.
            c.filePath = o.optString("path");
            // A missing status reads as NONE; a name that is not a CacheStatus throws
            // IllegalArgumentException and fails the whole map.
            c.status = CacheStatus.valueOf(o.optString("status", CacheStatus.NONE.name()));
            c.progress = o.optInt("progress");
            c.cached = o.optBoolean("cached");
        }
        return map;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        try {
            out.writeString(toJson().toString());
        }
        catch (JSONException ex) {
            // writeToParcel cannot throw a checked exception, so the JSON error is rethrown
            // unchecked.
            throw new IllegalStateException(ex);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            try {
                // Reads back the single string that writeToParcel wrote.
                return fromJson(new JSONArray(in.readString()));
            }
            catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public AudioCacheMap[] newArray(final int size) { return new AudioCacheMap[size]; }
    };
}
