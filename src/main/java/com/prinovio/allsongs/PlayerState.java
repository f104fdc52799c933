/*
 * Playlist also keeps one of these, starting at Stopped. It is not written to the playlist's JSON.
 */
package com.prinovio.allsongs;

/**
 * States of the playback service, sent by name in STATE_CHANGED broadcasts.
 */
public enum PlayerState {
    Stopped, Preparing, Playing, Paused
}
