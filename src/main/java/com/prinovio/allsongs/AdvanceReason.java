/*
 * The value AudioService passes to Playlist.advance: MANUAL comes from skip and TRACK_ENDED from
 * onCompletion.
 */
package com.prinovio.allsongs;

/**
 * Why a playlist moves to its next track: a user request, or the end of the current track. Only
 * the end of a track repeats a track under RepeatMode.ONE_TRACK.
 */
public enum AdvanceReason {
    MANUAL, TRACK_ENDED
}
