package com.prinovio.allsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Setting a track as ringtone, notification or alarm sound, and sharing, from the playlist screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    private AndroidHost host;
    private Audio106721 activity;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost().bindScreenServices();
        // Clears the manager's static playlist so the screen loads the playlist saved next, not
        // one left behind by an earlier test.
        Audio106721_PlaylistManager.setPlaylist(null);
        host.savePlaylist(new AudioItem("tone_a.wav", "Tone A", "", StreamType.STREAM),
                new AudioItem("http://127.0.0.1:1/live", "Radio", "", StreamType.LIVE));
        // Mounted storage lets the settings pass their storage check. The refusal test unmounts it
        // to reach that toast.
        ShadowEnvironment.setExternalStorageState("mounted");
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(Audio106721.class).setup().get();
        host.run();
    }

    /**
     * The group picks the action and the row picks the playlist position. Groups 1 to 3 set the
     * ringtone, notification and alarm sound, and group 4 shares. host.run then lets any posted
     * work finish.
     */
    private void select(final int group, final int row) {
        activity.onContextItemSelected(PlaybackTest.contextItem(group, row));
        host.run();
    }

    @Test
    public void anAssetTrackBecomesTheRingtoneNotificationAndAlarmSound() {
        // The array follows the group order, so types[group - 1] is the sound type each group
        // sets.
        final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int group = 1; group <= 3; group++) {
            select(group, 0);
            // A null entry in startedActions marks the start that each successful setting makes.
            // assertRefused checks that none occurs.
            assertTrue(host.startedActions.contains(null));
            final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, types[group - 1]);
            // Each insert takes the next row, so the n-th setting gets a default URI ending in n.
            // For example, the third pass (alarm) reads row 2 and expects "3".
            assertEquals(String.valueOf(group), uri.getLastPathSegment());
            final File file = new File(MediaStoreStandIn.rows.get(group - 1).getAsString(MediaStore.MediaColumns.DATA));
            // More than 1000 bytes shows that the asset's data was written to the file, not just
            // an empty file created.
            assertTrue(file.getPath(), file.length() > 1000);
            assertEquals("Tone A", MediaStoreStandIn.rows.get(group - 1).getAsString(MediaStore.MediaColumns.TITLE));
        }
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "com.example.allsongs.SetRingtoneService.RINGTONE_SET".equals(i.getAction())));
    }

    /**
     * The list is cleared first so that starts from earlier selections cannot hide a start caused
     * by this one.
     */
    private void assertRefused(final int group, final int row, final String toast) {
        host.startedActions.clear();
        select(group, row);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(host.startedActions.contains(null));
    }

    @Test
    public void eachRefusalShowsItsToastAndStartsNothing() {
        // Row 1 is the live stream, which cannot be an alarm. Row 5 does not exist in a two-track
        // playlist.
        assertRefused(3, 1, "Unable to set a live stream as the alarm sound");
        assertRefused(2, 5, "Could not get the selected item");
        // With no phone, a ringtone selection is refused, and the rebuilt context menu drops group
        // 1, leaving 4 items.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertRefused(1, 0, "Unable to set a ringtone on a device without a phone");
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.getListView(), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        assertEquals(4, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            assertNotEquals(1, menu.getItem(i).getGroupId());
        }
        // Storage is remounted after its refusal so that the next refusal comes only from the
        // missing playlist.
        ShadowEnvironment.setExternalStorageState("removed");
        assertRefused(2, 0, "Unable to set the notification sound: no external storage");
        ShadowEnvironment.setExternalStorageState("mounted");
        activity.playlist = null;
        assertRefused(2, 0, "No playlist");
    }

    /**
     * Reading the next started activity consumes it, so each call checks exactly one share. The
     * final assertNull proves that no extra activity was started.
     */
    private String shared() {
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheListeningToText() {
        select(4, 1);
        // Sharing a row names its title and its URL.
        assertEquals("Listening to Radio http://127.0.0.1:1/live", shared());
        shadowOf(activity).clickMenuItem(R.id.share);
        // From the options menu with nothing playing, the share text names "All Songs" and no
        // track.
        assertEquals("Listening to All Songs", shared());
        // After the service's playlist is cleared, Next makes the screen's first track current,
        // and the share names it.
        host.service(AudioService.class).setPlaylist(null);
        activity.findViewById(R.id.next).performClick();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", shared());
        activity.findViewById(R.id.play).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Starting playback does not change what the share names.
        assertEquals("Listening to Tone A", shared());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
