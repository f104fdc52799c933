/*
 * Runs as a started service. onStartCommand either flags a running download for cancellation or,
 * if the URI is not already downloading, starts a worker thread for it. The worker checks the HTTP
 * status and the content type, streams into a .part file while polling the cancel flag, renames
 * the file on success and reports each outcome by broadcast. Broadcasts and stopSelf are posted to
 * the main thread. The static map of running URIs is cleared in finally.
 */
package com.prinovio.allsongs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH on a thread of its own, one download per URI. The file is written
 * beside its target and renamed when complete, so a cancelled or failed download leaves nothing
 * at TO_PATH. Answers with the DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.example.allsongs.FileDownloader.action.CANCEL";
    static final String BROADCAST_PREFIX = "com.example.allsongs.FileDownloader.broadcast.";

    /**
     * A key is present only while its download runs, and its value is that download's cancel flag.
     * Worker threads remove entries while the main thread reads them, hence the concurrent map.
     */
    private static final Map<String, AtomicBoolean> downloads = new ConcurrentHashMap<>();
    /**
     * Broadcasts and stopSelf go through this handler so they run on the main thread in the order
     * they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The URI is the download's key, so a start without it does nothing.
        final String uri = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FROM_URI);
        if (uri == null) {
            return START_NOT_STICKY;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel for a URI that is not downloading is ignored. The flag is only read between
            // buffer reads.
            final AtomicBoolean cancelled = downloads.get(uri);
            if (cancelled != null) {
                cancelled.set(true);
            }
        }
        else if (!downloads.containsKey(uri)) {
            // onStartCommand runs on the main thread, so this check and put cannot race with
            // another start. A second start for a running URI is ignored even if its TO_PATH
            // differs.
            final AtomicBoolean cancelled = new AtomicBoolean();
            downloads.put(uri, cancelled);
            // stopSelf(startId) stops the service only when startId is the latest start. While
            // another download is still running, a finished one leaves the service alive.
            new Thread(() -> download(intent, uri, cancelled, startId), "FileDownloader").start();
        }
        return START_NOT_STICKY;
    }

    private void download(final Intent intent, final String uri, final AtomicBoolean cancelled, final int startId) {
        final String toPath = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_TO_PATH);
        // The download is written beside the target, for example song.mp3 becomes song.mp3.part,
        // so TO_PATH only ever holds a complete file.
        final File part = new File(toPath + ".part");
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            final String accept = intent.getStringExtra("com.example.allsongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status outside 200 to 299 goes to the error path: 404 / 100 is 4, and 304 / 100
            // is 3.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            final String type = connection.getContentType();
            final List<String> unacceptable = intent.getStringArrayListExtra("com.example.allsongs.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type counts, lowercased and without parameters, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg". List entries must be lowercase to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                connection.disconnect();
                throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            // Sent once the response is accepted and before any byte is written.
            broadcast(reply("DOWNLOADING", uri, toPath));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The read happens before the cancel check, so a chunk read after cancelling is
                // dropped. Cancelling takes effect within one 8 KiB buffer, unless a read blocks.
                while ((count = in.read(buffer)) != -1 && !cancelled.get()) {
                    out.write(buffer, 0, count);
                }
            }
            // A cancel that lands after the last read still counts, and the complete file is
            // deleted.
            if (cancelled.get()) {
                part.delete();
                broadcast(reply("CANCELLED", uri, toPath));
            }
            else if (part.renameTo(new File(toPath))) {
                final Intent done = reply("DOWNLOADED", uri, toPath);
                // The autoplay flag of the start intent is copied only onto DOWNLOADED.
                done.putExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_AUTOPLAY, false));
                broadcast(done);
            }
            else {
                throw new IOException("Cannot write " + toPath);
            }
        }
        catch (IOException | RuntimeException ex) {
            // RuntimeExceptions are caught too, such as the ClassCastException from a non-HTTP
            // URI, so every failure ends as ERROR.
            part.delete();
            final Intent error = reply("ERROR", uri, toPath);
            // String.valueOf turns a null message into the text "null".
            error.putExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_ERROR_MESSAGE, String.valueOf(ex.getMessage()));
            broadcast(error);
        }
        finally {
            // Removing the key after any outcome, including cancel and error, lets the same URI be
            // started again.
            downloads.remove(uri);
            mainHandler.post(() -> stopSelf(startId));
        }
    }

    /**
     * The action is BROADCAST_PREFIX plus the name, for example BROADCAST_PREFIX + "ERROR". The
     * URI and path let receivers match the reply to its item.
     */
    private static Intent reply(final String name, final String uri, final String toPath) {
        final Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_TO_PATH, toPath);
        return intent;
    }

    private void broadcast(final Intent intent) {
        mainHandler.post(() -> sendBroadcast(intent));
    }
}
