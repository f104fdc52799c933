/*
 * Runs on an AsyncTask thread. It builds the status page URL from the stream's protocol, host and
 * port, reads the page as text with PlaylistBuilder.readText, parses it with TrackInfo.parse and
 * hands the result to TrackInfoLoader.onFetched on the main thread.
 */
package com.prinovio.allsongs;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the 7.html status page from the server of a live stream's location and reads it; the
 * result, or null when it fails, goes to the loader.
 */
public class HtmlFetchTask extends AsyncTask<String, Void, TrackInfo> implements PendingTask {
    private final TrackInfoLoader loader;

    public HtmlFetchTask(final TrackInfoLoader loader) {
        this.loader = loader;
    }

    @Override
    protected TrackInfo doInBackground(final String... locations) {
        try {
            final URL stream = new URL(locations[0]);
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers answer a browser with the page rather than the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each, so a silent server ends as a null result instead of hanging the
            // task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                return TrackInfo.parse(PlaylistBuilder.readText(in));
            }
        }
        catch (Exception ex) {
            // Every failure, including a bad location or a parse error, becomes null rather than
            // being thrown.
            return null;
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        // AsyncTask skips this step when the task is cancelled, so the loader hears nothing then.
        loader.onFetched(info);
    }
}
