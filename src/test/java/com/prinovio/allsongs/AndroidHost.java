/*
 * Stands in for the system around Audio106721 under Robolectric. service() gives each service
 * class one controller, created on first use, so starting and binding reach the same instance.
 * run() drains the loopers, then hands each started intent that is not a bind intent to its
 * service, repeating until none remain. startPlaylistManagerPaused takes the next started intent
 * itself, outside run().
 */
package com.prinovio.allsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part around the app under Robolectric, which runs no services itself: creates
 * each service that a started or bound intent names (once, as Android does) and hands it the
 * intent, and describes every data source to Robolectric's MediaPlayer as a one-second track, the
 * part of the device's decoder.
 */
final class AndroidHost {
    /**
     * Length in milliseconds that the MediaPlayer shadow reports for every data source.
     */
    static final int TRACK_MILLIS = 1000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Actions of the started intents, in the order they were handed on. */
    final List<String> startedActions = new ArrayList<>();
    /** Robolectric lists bind intents among the started ones; Android starts nothing for them. */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Shared by run() and startPlaylistManagerPaused, so start ids keep rising across both.
     */
    private int startId;

    AndroidHost() {
        // These must equal the activity's own intents under filterEquals (same action, component
        // and data), or run() would treat them as starts.
        bindIntents.add(new Intent("com.example.allsongs.audio.action.START", null, app, AudioService.class));
        bindIntents.add(new Intent(app, AudioCacheService.class));
        // Every source reports 1000 ms and a preparation delay of 0, whatever its path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /**
     * Leaves Audio106721's playlist saved with these tracks, as a former run would have.
     */
    void savePlaylist(final AudioItem... items) throws Exception {
        final Playlist playlist = new Playlist("Audio106721/playlist_557001_477809_106721", Audio106721.class.getName(), PlaylistSource.AUTOMATIC);
        for (final AudioItem item : items) {
            playlist.addItem(item);
        }
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("Audio106721_playlist.json"))) {
            // Written as the playlist's own toJson output in UTF-8, the encoding
            // PlaylistBuilder.readText decodes.
            out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Idles the background loopers, then the main looper, until the main looper has nothing left.
     */
    void idleLoopers() {
        do {
            // Background loopers go first so that results they post to the main looper are handled
            // in the same pass. The loop repeats while idling one looper leaves work queued on
            // another.
            for (final Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (ShadowLooper.getAllLoopers().stream().anyMatch(looper -> !shadowOf(looper).isIdle()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Lets the services that Audio106721 binds be bound: Android creates them and hands their
     * binders to the connections. Without it, the connections get no binder.
     */
    AndroidHost bindScreenServices() {
        for (final Intent intent : bindIntents) {
            // Registers each service's onBind result, so service() creates the service now if it
            // does not exist yet.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(serviceClass(intent)).onBind(intent));
        }
        return this;
    }

    private static Class<? extends Service> serviceClass(final Intent intent) {
        try {
            // The intent's component names the service class. An unknown class fails the test with
            // IllegalStateException.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Hands the next started intent to the playlist manager with its worker paused, so that the
     * work it starts is still running until the next run.
     */
    void startPlaylistManagerPaused() {
        final Audio106721_PlaylistManager manager = service(Audio106721_PlaylistManager.class);
        // Finds the looper whose thread is named PlaylistManager; get() throws if no such thread
        // exists yet.
        shadowOf(ShadowLooper.getAllLoopers().stream().filter(looper -> "PlaylistManager".equals(looper.getThread().getName())).findFirst().get()).pause();
        // getNextStartedService removes the intent from the queue, so a later run() does not start
        // it a second time.
        manager.onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
    }

    /**
     * Runs the loopers and every started intent until nothing is left to do.
     */
    AndroidHost run() {
        while (true) {
            idleLoopers();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return this;
            }
            // Bound services already received their intent through bindScreenServices, so these
            // are dropped without onStartCommand.
            if (bindIntents.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            // Recorded before the service runs, so a service that throws still leaves its action
            // in the list.
            startedActions.add(intent.getAction());
            service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
        }
    }
}
