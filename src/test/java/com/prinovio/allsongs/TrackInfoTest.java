/*
 * Runs the Track info action (context group 6) over four rows: an asset with a long description, a
 * URL track with no title, a live stream whose status page a local server returns, and a live
 * stream on an unreachable port. Background fetches finish off the main looper, so helpers poll
 * the host and the latest dialog until a non-progress AlertDialog shows. The shadow sends the
 * managed-dialog calls to the framework's own code, so dialogs survive recreation and keep their
 * saved state. tearDown closes the server.
 */
package com.prinovio.allsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The context menu's Track info: the "getting track info" dialog, then the information dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ShadowManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Eighty lines make the description tall enough for the scroll view to hold a scroll of 120 in
     * the recreation test.
     */
    private static final String LONG_TEXT = "A tone\n".repeat(80);
    private LocalServer server;
    private AndroidHost host;
    private ActivityController<Audio106721> controller;

    @Before
    public void setUp() throws Exception {
        // The live row's status comes from /7.html. As the live-stream test traces: field 1 (12)
        // is current listeners, field 3 (40) is peak, field 4 (100) is maximum and field 6 (128)
        // is bitrate. Everything after the sixth comma, its own comma included, is the song title.
        server = new LocalServer().serve("/7.html", "text/html", "<html><body>12,1,40,100,30,128,Artist - Song, Live</body></html>");
        host = new AndroidHost().bindScreenServices();
        Audio106721_PlaylistManager.setPlaylist(null);
        // Port 1 on the loopback address refuses connections, so the last row's status fetch
        // fails.
        host.savePlaylist(new AudioItem("tone_a.wav", "Tone A", LONG_TEXT, StreamType.STREAM),
                new AudioItem(server.url("/song.mp3"), "", "A song by URL", StreamType.STREAM),
                new AudioItem(server.url("/;stream"), "Radio", "", StreamType.LIVE),
                new AudioItem("http://127.0.0.1:1/;stream", "Gone", "", StreamType.LIVE));
        // The controller is kept rather than just the activity, so that tests can recreate the
        // screen and reach the new instance.
        controller = Robolectric.buildActivity(Audio106721.class).setup();
        host.run();
    }

    /**
     * Lets android.app.Activity show, dismiss, remove, save and restore its managed dialogs as on a
     * device; ShadowActivity keeps them in a map of its own. It shadows ListActivity, the screen's
     * nearest framework class, because Robolectric picks an activity's shadow by that class and
     * keeps the pick for the whole sandbox; ShadowActivity's methods reach these overrides.
     */
    @Implements(ListActivity.class)
    public static class ShadowManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(final int id, final Bundle args) {
            // reflector with @Direct runs Activity's own showDialog on the shadowed instance and
            // skips ShadowActivity's map. Dialogs then go through onCreateDialog and
            // onPrepareDialog and are saved with the activity.
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(final int id) {
            reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(final int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Asks for the row's information and runs the host until the information dialog shows.
     */
    private AlertDialog trackInfo(final int row) throws InterruptedException {
        controller.get().onContextItemSelected(PlaybackTest.contextItem(6, row));
        return shownInformation();
    }

    private AlertDialog shownInformation() throws InterruptedException {
        // Up to 500 tries 10 ms apart give the background fetch about five seconds. ProgressDialog
        // is excluded because it extends AlertDialog and shows while the fetch runs.
        for (int i = 0; i < 500; i++) {
            host.run();
            final Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No track information shown");
    }

    private static String text(final Dialog dialog, final int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so tests can check absence with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetAndUrlTracksShowTheirTitleAndDescription() throws Exception {
        AlertDialog dialog = trackInfo(0);
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals(LONG_TEXT, text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // An asset row shows only its title and description. The artist, status and album parts
        // stay hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertFalse(dialog.isShowing());
        // Closing with the positive button clears showingTrackInfo, so the state is not restored
        // after recreation.
        assertFalse(controller.get().showingTrackInfo);

        dialog = trackInfo(1);
        // An empty title is shown as this placeholder text.
        assertEquals("This track has no title", text(dialog, R.id.title_text));
        assertEquals("A song by URL", text(dialog, R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsServerStatus() throws Exception {
        final AlertDialog dialog = trackInfo(2);
        // The title and the status lines are joined with the platform line separator, so the
        // expected text is built the same way.
        final String separator = System.getProperty("line.separator");
        assertEquals("Radio" + separator + separator + "Artist - Song, Live", text(dialog, R.id.title_text));
        assertEquals(String.join(separator, "Stream is online", "Listeners: 12 of 100", "Peak listeners: 40", "Maximum listeners: 100", "Bitrate: 128 kbps"),
                text(dialog, R.id.shoutcast_text));
        // Cancelling the dialog clears the flag the same way the positive button does.
        dialog.cancel();
        host.run();
        assertFalse(controller.get().showingTrackInfo);
    }

    @Test
    public void aStreamWhosePageFailsIsNotFetchedAgain() throws Exception {
        AlertDialog dialog = trackInfo(3);
        assertEquals("Gone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // lastHtml holds the URL of the stream whose page failed. A later request for that same
        // URL shows the dialog without a new fetch, so pendingTask stays null.
        assertEquals("http://127.0.0.1:1/;stream", controller.get().lastHtml);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        controller.get().onContextItemSelected(PlaybackTest.contextItem(6, 3));
        assertNull(controller.get().pendingTask);
        host.run();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Gone", text(dialog, R.id.title_text));
    }

    @Test
    public void cancellingTheFetchCancelsItsTask() throws Exception {
        // The server holds back the status page, so the task is still running when the progress
        // dialog is cancelled.
        server.blockedPath = "/7.html";
        final Audio106721 activity = controller.get();
        activity.onContextItemSelected(PlaybackTest.contextItem(6, 2));
        final AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) activity.pendingTask;
        // The page is being sent when the fetch is cancelled, so closing the server ends the task.
        for (int i = 0; i < 500 && server.lastAccept == null; i++) {
            Thread.sleep(10);
        }
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Cancelling the progress dialog cancels the task and clears both pending fields, so a
        // late result has nothing to fill.
        progress.cancel();
        host.run();
        assertTrue(task.isCancelled());
        assertNull(activity.pendingTask);
        assertNull(activity.pendingTrackItem);
    }

    @Test
    public void recreationBringsTheInformationBackWithItsScroll() throws Exception {
        final AlertDialog dialog = trackInfo(0);
        final ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollview);
        // Scrolling before recreate checks that the restored dialog brings back the scroll
        // position as well as the text.
        scrollView.scrollTo(0, 120);
        assertEquals(120, scrollView.getScrollY());
        controller.recreate();
        host.run();
        // The old dialog is dismissed with its activity, and the restored one belongs to the new
        // instance.
        assertFalse(dialog.isShowing());
        final Dialog restored = ShadowDialog.getLatestDialog();
        assertEquals(controller.get(), restored.getOwnerActivity());
        assertTrue(restored.isShowing());
        assertEquals("Tone A", text(restored, R.id.title_text));
        assertEquals(120, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void recreationWhileAnAssetIsReadFetchesItOnceThePlaylistIsBack() throws Exception {
        // First the saved playlist is loaded again; then a Refresh is still expanding it.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                // On the second pass a Refresh is expanding the playlist, and the manager is held
                // paused so the expansion is still running when the screen is recreated.
                controller.get().expandPlaylist();
                host.startPlaylistManagerPaused();
            }
            controller.get().onContextItemSelected(PlaybackTest.contextItem(6, 0));
            controller.recreate();
            // Right after recreation the progress dialog is back, and the information dialog
            // follows once the playlist is loaded.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            final AlertDialog dialog = shownInformation();
            assertEquals(controller.get(), dialog.getOwnerActivity());
            assertEquals("Tone A", text(dialog, R.id.title_text));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The saves that the turns started finish before the next test.
        host.run();
    }
}
