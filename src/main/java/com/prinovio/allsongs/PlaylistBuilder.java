/*
 * Collects a playlist's settings through chained setters and turns them into a Playlist in
 * build(). loadItems must follow setAssetPath, since it opens that path among the app's assets.
 * Any read or parse error there only sets a flag, which build() then turns into a null result.
 * build() adds the parsed items and applies the repeat and playlist modes, shuffling once when the
 * mode is SHUFFLE. readText and copy also move whole streams for SetRingtoneService.
 */
package com.prinovio.allsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds a Playlist. Without loadItems the playlist starts empty and Audio106721_PlaylistManager
 * fills it; loadItems reads the items from the asset playlist file, a JSON array of items.
 * build() returns null when there is no asset path or the asset file could not be read.
 */
public class PlaylistBuilder {
    private String assetPath;
    private JSONArray items;
    /**
     * Set by loadItems on any failure and never cleared, so a later successful loadItems still
     * leaves build() returning null.
     */
    private boolean failed;
    private PlaylistSource source = PlaylistSource.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String ownerClassName;

    public PlaylistBuilder(final Context context) {
    }

    public PlaylistBuilder setAssetPath(final String assetPath) {
        this.assetPath = assetPath;
        return this;
    }

    public PlaylistBuilder loadItems(final Context context) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            items = new JSONArray(readText(in));
        }
        catch (IOException | JSONException | RuntimeException ex) {
            failed = true;
        }
        return this;
    }

    public PlaylistBuilder setSource(final PlaylistSource source) {
        this.source = source;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(final PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(final RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistBuilder setOwnerClassName(final String ownerClassName) {
        this.ownerClassName = ownerClassName;
        return this;
    }

    public Playlist build() {
        if (assetPath == null || failed) {
            return null;
        }
        final Playlist playlist = new Playlist(assetPath, ownerClassName, source);
        try {
            // items stays null when loadItems was never called, and the playlist is then built
            // empty for the manager to fill.
            if (items != null) {
                playlist.addItems(items);
            }
        }
        catch (JSONException ex) {
            return null;
        }
        playlist.setRepeatMode(repeatMode);
        playlist.setPlaylistMode(playlistMode);
        if (playlistMode == PlaylistMode.SHUFFLE) {
            playlist.shuffle();
        }
        return playlist;
    }

    static String readText(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // The bytes are decoded as UTF-8 whatever the platform default, so non-ASCII titles in the
        // asset survive.
        return out.toString("UTF-8");
    }

    static void copy(final InputStream in, final OutputStream out) throws IOException {
        // Copies in 8192-byte chunks until read returns -1. The caller opens and closes both
        // streams.
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
