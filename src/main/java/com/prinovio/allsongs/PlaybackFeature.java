/*
 * Checked through MediaPlayerWrapper.supports, which refuses SEEK_TO while not prepared.
 */
package com.prinovio.allsongs;

/**
 * Features a prepared player may or may not offer; live streams cannot seek.
 */
public enum PlaybackFeature {
    SEEK_TO
}
