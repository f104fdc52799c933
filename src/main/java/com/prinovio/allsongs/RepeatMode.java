/*
 * The three end-of-track behaviours that PlaylistBuilder passes on to Playlist.
 */
package com.prinovio.allsongs;

/**
 * What happens when a track ends: stop after the last track, play the same track again, or wrap
 * around to the first track.
 */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
