/*
 * A TrackInfoPoster with null stream information, so setTrackInfo gets only the playlist item.
 */
package com.prinovio.allsongs;

/**
 * When a track could not be read, shows what the playlist knows of it.
 */
public class TrackInfoErrorPoster extends TrackInfoPoster {
    public TrackInfoErrorPoster(final Audio106721 activity, final AudioItem item) {
        super(activity, item, null);
    }
}
