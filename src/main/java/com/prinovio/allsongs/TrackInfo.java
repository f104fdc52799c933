/*
 * Immutable snapshot of a live stream's status. parse builds it from the raw page text, while
 * EMPTY is a shared all-zero value.
 */
package com.prinovio.allsongs;

/**
 * Status of a SHOUTcast live stream, as its 7.html page gives it: the page's body holds, comma
 * separated, the current listeners, the stream status, the peak listeners, the maximum listeners,
 * the unique listeners, the bitrate and the current song (which may hold commas itself).
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int listenerLimit;
    private final int bitrate;
    private final String currentSong;

    TrackInfo(final int currentListeners, final int status, final int peakListeners, final int maxListeners,
              final int listenerLimit, final int bitrate, final String currentSong) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.listenerLimit = listenerLimit;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /**
     * The shared instance for "no stream information".
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html page; null when the page does not hold the seven fields. The listener limit
     * shown beside the current listeners is the maximum listeners.
     */
    static TrackInfo parse(final String page) {
        // Only the text after the first body tag, found case-insensitively, is used. A page
        // without one is taken whole.
        String body = page;
        final int start = page.toLowerCase().indexOf("<body>");
        if (start >= 0) {
            body = page.substring(start + 6);
        }
        // Tags are stripped before splitting. The limit of 7 keeps commas in the song inside the
        // last field, so 12,1,40,100,30,128,Artist, Song gives the song "Artist, Song".
        final String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields gives null.
        if (fields.length < 7) {
            return null;
        }
        try {
            // Field 4, the unique listeners, is never parsed, so it may hold anything. Every other
            // number must parse, or the page gives null.
            final int max = Integer.parseInt(fields[3].trim());
            return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), max, max, Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (NumberFormatException ex) {
            return null;
        }
    }

    public int getCurrentListeners() { return currentListeners; }

    public int getStatus() { return status; }

    public int getPeakListeners() { return peakListeners; }

    public int getMaxListeners() { return maxListeners; }

    public int getListenerLimit() { return listenerLimit; }

    public int getBitrate() { return bitrate; }

    public String getCurrentSong() { return currentSong; }
}
