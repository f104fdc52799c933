/*
 * Drives playback from the playlist screen and checks the result in three places: the views,
 * AudioService's state, and the STATE_CHANGED broadcasts gathered by states. setUp binds the
 * screen's services, clears the static playlist, starts Audio106721 and keeps the running
 * AudioService; its three rows are the tones A, C and E. Every user action is followed by host.run
 * so the service's answer reaches the screen before assertions, and time-based behaviour such as a
 * track ending or the time view hiding is driven by advancing the main looper's clock. The last
 * test sends intents to SoundboardService after giving it the screen's playlist.
 */
package com.prinovio.allsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback from the playlist screen, and the soundboard service by intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AndroidHost host;
    private Audio106721 activity;
    private AudioService service;

    @Before
    public void setUp() {
        host = new AndroidHost().bindScreenServices();
        Audio106721_PlaylistManager.setPlaylist(null);
        activity = Robolectric.buildActivity(Audio106721.class).setup().get();
        host.run();
        service = host.service(AudioService.class);
    }

    /**
     * host.run after the click lets the service act and the screen redraw before the test asserts.
     */
    private void click(final int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Moves the paused main looper's clock forward, firing any timers due in that span, then runs
     * the host so their effects reach the service.
     */
    private void advanceMillis(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    /**
     * Shared with AudioCacheTest: the group id picks the context action and the item id carries
     * the row position.
     */
    static RoboMenuItem contextItem(final int group, final int position) {
        final RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(final int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the whole broadcast log, so it lists every state sent since setUp in order, not only
     * the latest.
     */
    private List<String> states() {
        final List<String> states = new ArrayList<>();
        for (final Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ("com.example.allsongs.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.example.allsongs.extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        // Tapping row 1 should give exactly Preparing then Playing, a seek bar sized to the track,
        // and the current index moved to 1.
        shadowOf(activity.getListView()).performItemClick(1);
        host.run();
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(AndroidHost.TRACK_MILLIS, seekBar.getMax());
        assertEquals("0:01", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(activity.playlist.isCurrentIndex(1));
        assertTrue(service.isPlaying());
    }

    @Test
    public void playPauseStopAndPrevNextActOnTheServiceWhilePlayingThisPlaylist() {
        // With no playlist set on the service, next and prev move only the screen's index: the
        // service stays idle and no state broadcast is sent.
        service.setPlaylist(null);
        click(R.id.next);
        assertTrue(activity.playlist.isCurrentIndex(0));
        assertTrue(service.isIdle());
        click(R.id.next);
        assertTrue(activity.playlist.isCurrentIndex(1));
        assertTrue(states().isEmpty());

        // Play then starts the screen's current row, index 1, so the service reports Tone C.
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Tone C", service.getNowPlayingText());
        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertTrue(shows(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Tone E", service.getNowPlayingText());
        // From Tone E at index 2, two steps back reach Tone A at index 0.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone A", service.getNowPlayingText());
        assertTrue(activity.playlist.isCurrentIndex(0));

        // Stop from the options menu leaves the service idle, brings the play button back and
        // empties the title line.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service.isIdle());
        assertTrue(shows(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void currentTimeHidesWhilePausedAndShowsAgainOnPlay() {
        click(R.id.play);
        click(R.id.pause);
        assertTrue(shows(R.id.time_current));
        // A full second of paused time passes before the current-time view is expected to be
        // hidden; play shows it again.
        advanceMillis(1000);
        assertFalse(shows(R.id.time_current));
        click(R.id.play);
        assertTrue(shows(R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        click(R.id.play);
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser is true, so the listener treats the change as a drag and seeks the service to
        // 600 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.run();
        assertEquals(600, service.getPosition());
        assertEquals(600, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatBoxesCycleTheModes() {
        // The shuffle box flips between SHUFFLE and SEQUENTIAL, with a toast and an icon for each
        // state.
        click(R.id.indicator_shuffle_box);
        assertEquals(PlaylistMode.SHUFFLE, activity.getPlaylistMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(((ImageView) activity.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_shuffle_box);
        assertEquals(PlaylistMode.SEQUENTIAL, activity.getPlaylistMode());

        final String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        final RepeatMode[] modes = { RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF };
        final int[] icons = { R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off };
        // Repeat starts OFF here, so three clicks cycle ONE_TRACK, ALL_TRACKS, OFF; each step is
        // saved under REPEAT_MODE by enum name and shows its toast and icon.
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(modes[i].name(), host.app.getSharedPreferences("com.example.allsongs.AudioActivity", 0).getString("REPEAT_MODE", null));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }

        // Menu choices set the modes too, and onPrepareOptionsMenu must check exactly the items
        // matching them.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        final Menu menu = new MenuBuilder(activity);
        activity.getSupportMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void aTrackThatEndsFollowsTheRepeatAndShuffleModes() throws Exception {
        shadowOf(activity.getListView()).performItemClick(2);
        host.run();
        // One millisecond past the track length makes sure the end of the track has fired; with
        // repeat off, the last row ending leaves the service idle.
        advanceMillis(AndroidHost.TRACK_MILLIS + 1);
        assertTrue(service.isIdle());

        // One click gives ONE_TRACK, so row 2 plays again when it ends and the index stays 2.
        click(R.id.indicator_repeat_box);
        shadowOf(activity.getListView()).performItemClick(2);
        host.run();
        advanceMillis(AndroidHost.TRACK_MILLIS + 1);
        assertTrue(service.isPlaying());
        assertTrue(activity.playlist.isCurrentIndex(2));

        // The next click gives ALL_TRACKS, so the end of row 2 wraps to row 0 and keeps playing.
        click(R.id.indicator_repeat_box);
        advanceMillis(AndroidHost.TRACK_MILLIS + 1);
        assertTrue(service.isPlaying());
        assertTrue(activity.playlist.isCurrentIndex(0));

        click(R.id.indicator_shuffle_box);
        // The expected next row comes from a copy made through JSON and advanced for TRACK_ENDED,
        // so the test assumes the copy picks the same shuffled index as the live playlist.
        final Playlist expected = Playlist.fromJson(activity.playlist.toJson());
        expected.advance(AdvanceReason.TRACK_ENDED);
        advanceMillis(AndroidHost.TRACK_MILLIS + 1);
        assertTrue(activity.playlist.isCurrentIndex(expected.getCurrentIndex()));
    }

    @Test
    public void contextMenuPlaysPausesStopsAndRewindsTheRow() {
        // On row 1, group 14 is expected to start playback, group 16 on row 1 to pause it, group
        // 15 to resume, group 18 to put the position back to 0 and group 17 to stop; group 16 on
        // row 0 leaves it playing.
        activity.onContextItemSelected(contextItem(14, 1));
        host.run();
        assertTrue(service.isPlaying());
        activity.onContextItemSelected(contextItem(16, 0));
        host.run();
        assertTrue(service.isPlaying());
        activity.onContextItemSelected(contextItem(16, 1));
        host.run();
        assertEquals(PlayerState.Paused, service.getState());
        activity.onContextItemSelected(contextItem(15, 1));
        host.run();
        // 400 ms of playing make the position nonzero, so the rewind that follows has a visible
        // effect.
        advanceMillis(400);
        assertNotEquals(0, service.getPosition());
        activity.onContextItemSelected(contextItem(18, 1));
        host.run();
        assertEquals(0, service.getPosition());
        activity.onContextItemSelected(contextItem(17, 1));
        host.run();
        assertTrue(service.isIdle());
    }

    @Test
    public void aPlayerErrorShowsInTheTitleLine() {
        click(R.id.play);
        // An error reported by the player is expected to put "Unable to play" and the track title
        // in the title line and leave the service idle.
        shadowOf(service.player.mediaPlayer).invokeErrorListener(1, -1004);
        host.run();
        assertEquals("Unable to play Tone A", text(R.id.track_title));
        assertTrue(service.isIdle());
    }

    @Test
    public void soundboardServiceActsOnEachIntent() {
        // The soundboard is given the screen's playlist through its binder before any intent, so
        // TRACK_INDEX 2 means Tone E.
        final SoundboardService soundboard = host.service(SoundboardService.class);
        ((LocalBinder) soundboard.onBind(new Intent())).getService().setPlaylist(activity.playlist);
        final String prefix = "com.prinovio.allsongs.soundboard.action.";
        final Intent play = new Intent(prefix + "PLAY", null, host.app, SoundboardService.class).putExtra("com.example.allsongs.extra.TRACK_INDEX", 2);
        host.app.startService(play);
        host.run();
        assertEquals("Tone E", soundboard.getNowPlayingText());
        advanceMillis(500);
        // Sending the same PLAY again after 500 ms is expected to restart the track from position
        // 0 while it keeps playing.
        host.app.startService(play);
        host.run();
        assertEquals(0, soundboard.getPosition());
        assertTrue(soundboard.isPlaying());

        host.app.startService(new Intent(prefix + "PAUSE", null, host.app, SoundboardService.class));
        host.run();
        assertEquals(PlayerState.Paused, soundboard.getState());
        // The conditional actions are tried in the state that lets them act: PLAY_IF_PAUSED while
        // paused and PAUSE_IF_PLAYING while playing.
        host.app.startService(new Intent(prefix + "PLAY_IF_PAUSED", null, host.app, SoundboardService.class));
        host.run();
        assertTrue(soundboard.isPlaying());
        host.app.startService(new Intent(prefix + "PAUSE_IF_PLAYING", null, host.app, SoundboardService.class));
        host.run();
        assertEquals(PlayerState.Paused, soundboard.getState());
        host.app.startService(new Intent(prefix + "SKIP", null, host.app, SoundboardService.class));
        host.run();
        assertEquals("Tone E", soundboard.getNowPlayingText());
        host.app.startService(new Intent(prefix + "STOP", null, host.app, SoundboardService.class));
        host.run();
        assertTrue(soundboard.isIdle());

        // URL takes its track from the intent's data URI, which becomes the current item's
        // location.
        host.app.startService(new Intent(prefix + "URL", Uri.parse("http://127.0.0.1/sound.ogg"), host.app, SoundboardService.class));
        host.run();
        assertEquals("http://127.0.0.1/sound.ogg", soundboard.getCurrentItem().getLocation());
        advanceMillis(300);
        // After 300 ms of play, REWIND must leave the position below 300.
        host.app.startService(new Intent(prefix + "REWIND", null, host.app, SoundboardService.class));
        host.run();
        assertTrue(soundboard.getPosition() < 300);
    }
}
