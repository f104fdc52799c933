/*
 * Two kinds of track; isLive answers true for LIVE only.
 */
package com.prinovio.allsongs;

/**
 * Kind of a track: a file that is played from start to end, or a live stream such as a SHOUTcast
 * station, which has no end, is not cached and has a status page.
 */
public enum StreamType {
    STREAM, LIVE;

    public boolean isLive() {
        return this == LIVE;
    }
}
