/*
 * Handles each start on the main thread. It reads the track, folder and type extras, runs
 * setSound, and always answers with exactly one broadcast before stopping that start. setSound
 * picks the public folder from the type and copies the track there under its file name. It then
 * replaces any MediaStore row for that path with a new one flagged for the type, and sets the new
 * content URI as the default.
 */
package com.prinovio.allsongs;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone (1), notification sound (2) or alarm sound (4): copies it
 * into the shared storage folder for that type, registers it with MediaStore and sets it with
 * RingtoneManager. Answers RINGTONE_SET, or ERROR with a message when a step fails.
 */
public class SetRingtoneService extends Service {
    /**
     * Every extra and action name is this prefix plus a suffix, so senders and receivers must
     * share the prefix.
     */
    static final String PREFIX = "com.example.allsongs.SetRingtoneService.";

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // A missing type defaults to ringtone. The reply carries the type back on success and on
        // error, so a receiver knows which default was meant.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            final Uri uri = setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
            reply = new Intent(PREFIX + "RINGTONE_SET");
            reply.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        }
        catch (IOException | RuntimeException ex) {
            reply = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null" rather than a missing
            // extra.
            reply.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(ex.getMessage()));
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
        sendBroadcast(reply);
        // Stopping with this start id ends the service only if no newer start has arrived
        // meanwhile.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private Uri setSound(final AudioItem item, final String folder, final int type) throws IOException {
        // Any type other than notification or alarm, including a combined value, goes to the
        // ringtones folder.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Only the last path segment is kept, so a same-named file already in that folder is
        // overwritten.
        final File target = new File(dir, new File(item.getLocation()).getName());
        // Assets are opened under the folder extra when it is non-empty: folder music and location
        // a.mp3 give music/a.mp3. Other items are plain file paths.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.getLocation() : item.getLocation())
                : new FileInputStream(item.getLocation());
             OutputStream out = new FileOutputStream(target)) {
            PlaylistBuilder.copy(in, out);
        }
        final String mimeType = URLConnection.guessContentTypeFromName(target.getName());
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
        // Deleting the row for the same path first keeps repeated copies from piling up entries.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { target.getAbsolutePath() });
        final Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + target);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }
}
