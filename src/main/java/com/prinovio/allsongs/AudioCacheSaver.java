/*
 * A one-shot started service that writes the AudioCacheMap it is handed to a private file as UTF-8
 * JSON. It then broadcasts SAVED or ERROR, each carrying FILENAME back, and stops for its startId.
 */
package com.prinovio.allsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map that it is handed to the app's private file FILENAME, as JSON, and
 * answers SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends Service {
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String filename = intent.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME);
        String result = "SAVED";
        try (OutputStream out = new FileOutputStream(getFileStreamPath(filename))) {
            // Read inside the try, so a missing AUDIO_CACHE extra fails and the reply becomes
            // ERROR.
            final AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_AUDIOCACHE);
            out.write(map.toJson().toString().getBytes("UTF-8"));
        }
        catch (Exception ex) {
            // Any exception, from opening, serialising or writing, gives the same ERROR reply.
            result = "ERROR";
        }
        final Intent reply = new Intent("com.example.allsongs.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME, filename);
        sendBroadcast(reply);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
