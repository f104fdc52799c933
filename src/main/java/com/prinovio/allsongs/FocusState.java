/*
 * Two-value focus flag, kept as an enum so its states read by name.
 */
package com.prinovio.allsongs;

/**
 * Whether AudioService holds the audio focus.
 */
public enum FocusState {
    NoFocus, Focused
}
