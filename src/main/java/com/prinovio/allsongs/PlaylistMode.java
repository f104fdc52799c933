/*
 * The two orders a PlaylistBuilder can apply; SHUFFLE makes it shuffle the built playlist.
 */
package com.prinovio.allsongs;

/**
 * Order in which a playlist is played.
 */
public enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
