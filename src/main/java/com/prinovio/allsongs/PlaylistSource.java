/*
 * Origin passed to the Playlist constructor; AUTOMATIC is both the only value and the builder's
 * default.
 */
package com.prinovio.allsongs;

/**
 * Where a playlist came from. AUTOMATIC playlists are built by the app from its own resources.
 */
public enum PlaylistSource {
    AUTOMATIC
}
