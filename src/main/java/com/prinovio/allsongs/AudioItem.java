/*
 * Holds one track's text fields, location, StreamType and asset flag, and carries them three ways:
 * through the constructors, as JSON for saved playlists, and in a Parcel. The asset flag decides
 * whether AudioService opens the track from the asset folder or hands the location to MediaPlayer
 * directly, and whether the track counts as cacheable and shared.
 */
package com.prinovio.allsongs;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. An asset item names a file in the playlist's asset folder; any other
 * item names a URL or a file path, may be downloaded into the cache, and shares its location.
 */
public class AudioItem implements Parcelable {
    private final String title;
    private final String album;
    private final String artist;
    private final String year;
    private final String description;
    private final String location;
    private final StreamType streamType;
    private final boolean asset;

    public AudioItem(final String title, final String album, final String artist, final String year,
                     final String description, final String location, final StreamType streamType, final boolean asset) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.description = description;
        this.location = location;
        this.streamType = streamType;
        this.asset = asset;
    }

    /**
     * An item of the shipped playlist: a location without a scheme is an asset.
     */
    public AudioItem(final String location, final String title, final String description, final StreamType streamType) {
        this(title, "", "", "", description, location, streamType, !location.contains("://"));
    }

    public String getTitle() { return title; }

    public String getAlbum() { return album; }

    public String getArtist() { return artist; }

    public String getYear() { return year; }

    public String getDescription() { return description; }

    public String getLocation() { return location; }

    public StreamType getStreamType() { return streamType; }

    public boolean isAsset() { return asset; }

    /**
     * Exactly the non-asset items are the shared and cacheable ones.
     */
    public boolean isLocationShared() { return !asset; }

    public boolean isCacheable() { return !asset; }

    /**
     * Two items are the same track when both exist and have the same location.
     */
    public static boolean isSame(final AudioItem a, final AudioItem b) {
        // Only the locations are compared, so one location under two titles still counts as the
        // same track, and a null location never matches anything.
        return a != null && b != null && a.location != null && a.location.equals(b.location);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("title", title).put("album", album).put("artist", artist).put("year", year)
                .put("description", description).put("location", location).put("type", streamType.name()).put("asset", asset);
    }

    static AudioItem fromJson(final JSONObject json) throws JSONException {
        // The location is required and getString throws when it is missing; the other strings fall
        // back to empty, and the type falls back to STREAM.
        final String location = json.getString("location");
        return new AudioItem(json.optString("title"), json.optString("album"), json.optString("artist"), json.optString("year"),
                json.optString("description"), location, StreamType.valueOf(json.optString("type", StreamType.STREAM.name())),
                json.optBoolean("asset", !location.contains("://")));
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(location);
        out.writeString(streamType.name());
        // Written as 1 or 0; any non-zero value reads back as true.
        out.writeInt(asset ? 1 : 0);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Reads the fields in exactly the order writeToParcel wrote them, so the two methods
            // must change together.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), StreamType.valueOf(in.readString()), in.readInt() != 0);
        }

        @Override
        public AudioItem[] newArray(final int size) { return new AudioItem[size]; }
    };
}
