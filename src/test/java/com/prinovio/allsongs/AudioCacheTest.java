/*
 * Exercises the download cache end to end: a context-menu choice or a started intent makes
 * AudioCacheService fetch a URL from LocalServer, write it to a file and report each step as a
 * broadcast whose action begins with CACHE. Every test calls start first, which fills the
 * playlist, launches Audio106721 and fetches the service; select then sends a context item whose
 * group picks the action and whose id picks the row. Downloads finish on other threads, so results
 * are read through await or a polling loop and never straight after select.
 */
package com.prinovio.allsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The download cache, from the playlist screen's context menu and by intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every cache broadcast action; the tests append DOWNLOADING, DOWNLOADED, ERROR,
     * DELETED, SAVED, LOADED and the rest.
     */
    static final String CACHE = "com.example.allsongs.AudioCache.broadcast.";
    private LocalServer server;
    private AndroidHost host;
    private Audio106721 activity;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // "/slow" matches LocalServer's default blockedPath, so its body stops halfway until
        // release is counted down; tearDown's close counts it down, so a stalled handler always
        // ends with the test.
        server = new LocalServer().serve("/song.mp3", "audio/mpeg", "ID3 song bytes")
                .serve("/page", "text/html; charset=utf-8", "<html></html>").serve("/slow", "audio/ogg", "OggS slow song bytes");
        // Clears the statically held playlist so a list left by an earlier test is not reused by
        // the new screen.
        Audio106721_PlaylistManager.setPlaylist(null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Starts the screen on a saved playlist of tracks from the local server.
     */
    private void start(final boolean bindCache) throws Exception {
        host = new AndroidHost();
        // Without this call activity.audioCacheService stays null, and the screen must send its
        // cache requests as started intents, which withoutABoundCacheTheRequestsGoOutAsIntents
        // relies on.
        if (bindCache) {
            host.bindScreenServices();
        }
        // The order fixes the rows that select addresses: 0 is the MP3, 1 the HTML page, 2 the
        // slow Ogg body.
        host.savePlaylist(new AudioItem(server.url("/song.mp3"), "Song", "", StreamType.STREAM),
                new AudioItem(server.url("/page"), "Page", "", StreamType.STREAM), new AudioItem(server.url("/slow"), "Slow", "", StreamType.STREAM));
        activity = Robolectric.buildActivity(Audio106721.class).setup().get();
        // Runs the host once after setup so the screen's startup work is done before the cache
        // service is fetched.
        host.run();
        cache = host.service(AudioCacheService.class);
    }

    private void select(final int group, final int row) {
        activity.onContextItemSelected(PlaybackTest.contextItem(group, row));
    }

    /**
     * Runs the host until the broadcast arrives, for the work of other threads.
     */
    private Intent await(final String action) throws InterruptedException {
        // Up to 500 rounds with a 10 ms sleep, about five seconds in all. The broadcast list only
        // grows, so an action sent earlier in the test matches at once; tests that need a fresh
        // broadcast clear the list first.
        for (int i = 0; i < 500; i++) {
            host.run();
            for (final Intent intent : shadowOf(host.app).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No broadcast " + action);
    }

    @Test
    public void downloadAndDownloadAndPlayFetchATrackIntoTheCache() throws Exception {
        start(true);
        final String song = server.url("/song.mp3");
        select(11, 0);
        final Intent downloaded = await(CACHE + "DOWNLOADED");
        assertTrue(downloaded.getBooleanExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_AUTOPLAY, false));
        assertEquals("audio/*", server.lastAccept);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> (CACHE + "DOWNLOADING").equals(i.getAction())));
        assertTrue(cache.isCached(song));
        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(song));
        assertEquals("ID3 song bytes", new String(Files.readAllBytes(new File(cache.getFilePath(song)).toPath()), StandardCharsets.UTF_8));
        assertTrue(activity.isCached(song));

        // The same row under group 12 is not fetched again: the answer is ALREADY_IN_CACHE, and
        // its autoplay extra is false.
        select(12, 0);
        assertFalse(await(CACHE + "ALREADY_IN_CACHE").getBooleanExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_AUTOPLAY, true));

        // The page is served as text/html, so its download ends in ERROR and the row is not marked
        // cached.
        select(12, 1);
        await(CACHE + "ERROR");
        assertEquals(CacheStatus.ERROR, cache.getStatus(server.url("/page")));
        assertFalse(cache.isCached(server.url("/page")));

        // With no active network, group 12 on row 2 must start no service at all and leave the
        // status NONE.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.startedActions.clear();
        select(12, 2);
        host.run();
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(CacheStatus.NONE, cache.getStatus(server.url("/slow")));
    }

    @Test
    public void withoutABoundCacheTheRequestsGoOutAsIntents() throws Exception {
        start(false);
        assertNull(activity.audioCacheService);
        final String song = server.url("/song.mp3");
        select(12, 0);
        await(CACHE + "DOWNLOADED");
        assertTrue(host.startedActions.contains(AudioCacheService.AUDIOCACHESERVICE_ACTION_DOWNLOAD));
        final File file = new File(cache.getFilePath(song));
        assertTrue(file.exists());

        // Group 19 deletes the cached file; the DELETED broadcast carries the removed path,
        // checked against the file made by the download.
        select(19, 0);
        final Intent deleted = await(CACHE + "DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_TO_PATH));
        assertTrue(host.startedActions.contains(AudioCacheService.AUDIOCACHESERVICE_ACTION_DELETE));
        assertFalse(file.exists());
        assertFalse(cache.isCached(song));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        start(true);
        final String slow = server.url("/slow");
        // Waiting for DOWNLOADING means the server is stalled mid-body when the cancel (group 13
        // on row 2) arrives; only then is the latch released so the transfer can go on.
        select(12, 2);
        await(CACHE + "DOWNLOADING");
        select(13, 2);
        host.run();
        server.release.countDown();
        // Cancellation is finished on another thread, so the status is polled for about five
        // seconds before the assertions below.
        for (int i = 0; i < 500 && cache.getStatus(slow) != CacheStatus.CANCELLED; i++) {
            Thread.sleep(10);
            host.run();
        }
        assertEquals(CacheStatus.CANCELLED, cache.getStatus(slow));
        assertFalse(cache.isCached(slow));
        assertFalse(new File(cache.getFilePath(slow)).exists());
    }

    @Test
    public void backToTheBeginningZeroesTheSavedProgressOfARow() throws Exception {
        start(true);
        final String song = server.url("/song.mp3");
        // A progress of 5000 is set by hand so that group 18 on row 0 has something to reset; the
        // test expects 0 after it.
        cache.setProgress(song, 5000);
        select(18, 0);
        assertEquals(0, cache.getItem(song).getProgress());
    }

    @Test
    public void theCacheIsSavedToAndLoadedFromItsFile() throws Exception {
        start(true);
        // These entries are written straight into the service and point at no real download; they
        // only test saving and loading.
        cache.setFilePath("http://host/a.mp3", "/cache/a.mp3");
        cache.setCached("http://host/a.mp3", true);
        cache.setStatus("http://host/a.mp3", CacheStatus.DOWNLOADED);
        host.app.startService(new Intent(AudioCacheService.AUDIOCACHESERVICE_ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME, "first.dat"));
        assertEquals("first.dat", await(CACHE + "SAVED").getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME));

        cache.requestLoad("first.dat");
        await(CACHE + "LOADED");
        // b.mp3 becomes QUEUED only after the explicit save; loading second.dat must then yield
        // exactly one more SAVED broadcast and drop a.mp3, so loading replaces the entries rather
        // than merging.
        cache.setStatus("http://host/b.mp3", CacheStatus.QUEUED);
        cache.requestLoad("second.dat");
        host.run();
        assertEquals(2, shadowOf(host.app).getBroadcastIntents().stream().filter(i -> (CACHE + "SAVED").equals(i.getAction())).count());
        assertFalse(cache.hasItem("http://host/a.mp3"));

        // Loading first.dat again brings back a.mp3 with its path and also b.mp3 as QUEUED, so the
        // test expects first.dat to have been written again, with b.mp3, before second.dat was
        // loaded.
        host.app.startService(new Intent(AudioCacheService.AUDIOCACHESERVICE_ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_FILENAME, "first.dat"));
        host.run();
        assertTrue(cache.isCached("http://host/a.mp3"));
        assertEquals("/cache/a.mp3", cache.getFilePath("http://host/a.mp3"));
        assertEquals(CacheStatus.QUEUED, cache.getStatus("http://host/b.mp3"));
        // Cleared so that await matches only the STATUS_CHANGE sent by the next setStatus; the
        // extra carries the status as its enum name.
        shadowOf(host.app).clearBroadcastIntents();
        cache.setStatus("http://host/a.mp3", CacheStatus.READY);
        final Intent change = await(CACHE + "STATUS_CHANGE");
        assertEquals("READY", change.getStringExtra(AudioCacheService.AUDIOCACHESERVICE_EXTRA_STATUS));
    }
}
