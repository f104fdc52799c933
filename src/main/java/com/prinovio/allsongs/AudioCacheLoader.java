/*
 * A one-shot started service that reads the cache map file and broadcasts either LOADED, carrying
 * the AudioCacheMap as a Parcelable extra, or ERROR. Both replies carry the FILENAME extra back,
 * so a receiver can tell which file the answer is about. The service stops itself for its startId
 * after replying.
 */
package com.prinovio.allsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads the cache map from the app's private file FILENAME and answers LOADED with it as
 * AUDIO_CACHE, or ERROR. A file that does not exist yet holds an empty cache.
 */
public class AudioCacheLoader extends Service {
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME);
        Intent reply;
        try {
            final File file = getFileStreamPath(filename);
            // Starts empty, so a missing file still answers LOADED with no items.
            AudioCacheMap map = new AudioCacheMap();
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    map = AudioCacheMap.fromJson(new JSONArray(PlaylistBuilder.readText(in)));
                }
            }
            reply = new Intent("com.example.allsongs.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_AUDIOCACHE, map);
        }
        catch (Exception ex) {
            reply = new Intent("com.example.allsongs.AudioCacheLoader.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME, filename);
        sendBroadcast(reply);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
