/*
 * Stages of loading, expanding and saving a playlist, each stage paired with its own error value.
 */
package com.prinovio.allsongs;

/**
 * States that Audio106721_PlaylistManager passes through. The ERROR_* values travel as the STATUS
 * extra of its ERROR broadcast.
 */
public enum PlaylistStatus {
    IDLE, LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, SAVING, SAVED, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING
}
