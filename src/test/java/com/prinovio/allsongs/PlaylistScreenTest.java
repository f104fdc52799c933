/*
 * Covers how the playlist screen gets its rows and what it keeps across restarts and recreation. A
 * start with expansion enabled first sends the manager a LOAD action and adds EXPAND only when
 * there is no saved playlist file or it is older than a day; a refresh forces EXPAND and shows a
 * spinner until success or an expansion error. Each test builds Audio106721 with services bound
 * and reads the actions the host recorded in startedActions. Recreation mid-expansion must keep
 * the spinner, the title line and the list's scroll position.
 */
package com.prinovio.allsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * Start, refresh and recreation of the playlist screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * Prefix of the playlist manager's actions and broadcasts; tests append "action.LOAD",
     * "action.EXPAND" or "broadcast.ERROR".
     */
    static final String MANAGER = "com.example.allsongs.Audio106721.PlaylistManager.";
    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost().bindScreenServices();
        Audio106721_PlaylistManager.setPlaylist(null);
    }

    /**
     * Depth-first search that returns the first indeterminate ProgressBar under the view, or null,
     * so null means no spinner is showing anywhere in the window.
     */
    static ProgressBar findSpinner(final View view) {
        if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate()) {
            return (ProgressBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final ProgressBar found = findSpinner(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String row(final Audio106721 activity, final int position) {
        return ((AudioItem) activity.getListAdapter().getItem(position)).getTitle();
    }

    @Test
    public void firstStartExpandsAndSavesThenLoadsWithinADay() {
        // The modes are preset in the screen's preferences so the first start must show them on
        // its indicator icons.
        host.app.getSharedPreferences("com.example.allsongs.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        final ActivityController<Audio106721> firstController = Robolectric.buildActivity(Audio106721.class).setup();
        final Audio106721 first = firstController.get();
        host.run();
        // LOAD is always the first action; EXPAND follows because no saved playlist file exists
        // yet, and the result is written to Audio106721_playlist.json.
        assertEquals(MANAGER + "action.LOAD", host.startedActions.get(0));
        assertTrue(host.startedActions.contains(MANAGER + "action.EXPAND"));
        assertEquals(3, first.getListAdapter().getCount());
        assertEquals("Tone A", row(first, 0));
        assertEquals("Tone E", row(first, 2));
        final File saved = host.app.getFileStreamPath("Audio106721_playlist.json");
        assertTrue(saved.exists());
        assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(((ImageView) first.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_indicator_repeat_all, shadowOf(((ImageView) first.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // The host runs after destroy so any saving the screen starts on the way out is done
        // before the next start.
        firstController.pause().stop().destroy();
        host.run();
        host.startedActions.clear();
        final ActivityController<Audio106721> secondController = Robolectric.buildActivity(Audio106721.class).setup();
        final Audio106721 second = secondController.get();
        host.run();
        // The file was just written, so the second start loads it and sends no EXPAND.
        assertFalse(host.startedActions.contains(MANAGER + "action.EXPAND"));
        assertEquals(3, second.getListAdapter().getCount());

        secondController.pause().stop().destroy();
        host.run();
        // Back-dating the file by 25 hours makes it older than a day, so the third start must
        // expand again.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 25L * 3600 * 1000));
        host.startedActions.clear();
        final Audio106721 third = Robolectric.buildActivity(Audio106721.class).setup().get();
        host.run();
        assertTrue(host.startedActions.contains(MANAGER + "action.EXPAND"));
        assertEquals(3, third.getListAdapter().getCount());
    }

    @Test
    public void nonExpandablePlaylistIsReadFromItsAssetAtOnce() throws Exception {
        // Setting the EXPANDABLE_KEY metadata to false in the package info changes what the screen
        // reads at start-up.
        final PackageInfo info = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName());
        info.applicationInfo.metaData.putBoolean(Playlist.EXPANDABLE_KEY, false);
        final Audio106721 activity = Robolectric.buildActivity(Audio106721.class).setup().get();
        // The rows are already there right after setup and before host.run, so a non-expandable
        // playlist is read straight from its asset, and no LOAD goes to the manager.
        assertEquals(3, activity.getListAdapter().getCount());
        assertEquals("Tone C", row(activity, 1));
        host.run();
        assertFalse(host.startedActions.contains(MANAGER + "action.LOAD"));
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpandedOrFailed() {
        final Audio106721 activity = Robolectric.buildActivity(Audio106721.class).setup().get();
        host.run();
        final View decor = activity.getWindow().getDecorView();
        assertNull(findSpinner(decor));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Only the main looper runs here, not the host, so the spinner is seen before the
        // manager's work can finish and hide it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findSpinner(decor));
        assertTrue(activity.getPreferences(0).contains("listIndex"));
        host.run();
        // EXPAND must be the second to last action started by the refresh.
        assertEquals(MANAGER + "action.EXPAND", host.startedActions.get(host.startedActions.size() - 2));
        assertNull(findSpinner(decor));
        assertEquals(3, activity.getListAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Started services are cleared so nothing the refresh queued can complete; only the two
        // broadcasts below decide the spinner.
        shadowOf(host.app).clearStartedServices();
        // An ERROR_SAVING broadcast must leave the spinner showing, while ERROR_EXPANDING must
        // hide it.
        host.app.sendBroadcast(new Intent(MANAGER + "broadcast.ERROR").putExtra("com.example.allsongs.PlaylistManager.extra.STATUS", "ERROR_SAVING"));
        host.run();
        assertNotNull(findSpinner(decor));
        host.app.sendBroadcast(new Intent(MANAGER + "broadcast.ERROR").putExtra("com.example.allsongs.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        host.run();
        assertNull(findSpinner(decor));
    }

    @Test
    @Config(qualifiers = "w320dp-h260dp")
    public void recreationKeepsTitleLinePositionAndRefreshState() throws Exception {
        final ActivityController<Audio106721> controller = Robolectric.buildActivity(Audio106721.class).setup();
        host.run();
        Audio106721 activity = controller.get();
        activity.setTrackTitle("Tone C");
        final ListView list = activity.getListView();
        list.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        final int firstVisible = list.getFirstVisiblePosition();
        assertTrue(firstVisible > 0);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The expansion is still running on the manager's worker when the screen turns.
        host.startPlaylistManagerPaused();
        assertTrue(Audio106721_PlaylistManager.isExpanding(activity));

        // The new instance must show the spinner because the expansion begun before recreation is
        // still running; host.run then lets it finish and hide the spinner.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findSpinner(activity.getWindow().getDecorView()));
        host.run();
        assertNull(findSpinner(activity.getWindow().getDecorView()));
        assertEquals(3, activity.getListAdapter().getCount());
        assertEquals("Tone A Tone C Tone E", row(activity, 0) + " " + row(activity, 1) + " " + row(activity, 2));
        // The saved file must hold the three expanded rows once the expansion has ended.
        assertEquals(3, Playlist.fromJson(new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath("Audio106721_playlist.json").toPath()), "UTF-8"))).size());
        assertEquals("Tone C", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // The title line and the first visible row must both be what they were before recreation.
        assertEquals(firstVisible, activity.getListView().getFirstVisiblePosition());
    }
}
