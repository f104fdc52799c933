/*
 * Mirrors the playback service's broadcasts onto the Audio106721 screen. It updates the seek bar,
 * time label, title and play/pause buttons through the activity's package-private fields and
 * helpers. Every broadcast is ignored unless isPlayingPlaylist is true, so news about a playlist
 * owned by another screen leaves this one alone. The activity registers it in onStart and
 * unregisters it in onStop, so it acts only while the screen is started.
 */
package com.prinovio.allsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio106721$AudioServiceReceiver extends BroadcastReceiver {
    final Audio106721 activity;

    public Audio106721$AudioServiceReceiver(final Audio106721 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (this.activity.isPlayingPlaylist()) {
            if ("com.example.allsongs.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.example.allsongs.extra.STATE");
                // PlayerState.valueOf has no fallback: a missing STATE extra, or a name that is
                // not a PlayerState constant, throws, so senders must always supply a valid
                // constant name.
                switch (PlayerState.valueOf(state)) {
                    case Stopped: {
                        // onStop nulls the cached seek bar, so it is looked up again here before
                        // being reset.
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        this.activity.updatePlayButtons(false);
                        this.activity.cancelProgressHider();
                        // A title that already shows the no_track text is kept; any other title is
                        // blanked on stop.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the pause button at once, before audio is ready, and resets
                    // progress for the new track.
                    case Preparing: {
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayButtons(true);
                        this.activity.cancelProgressHider();
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi reloads duration, position and title from the service
                        // and starts the periodic progress updater.
                        this.activity.updatePlaybackUi();
                        this.activity.updatePlayButtons(true);
                        this.activity.cancelProgressHider();
                        break;
                    }
                    case Paused: {
                        this.activity.updatePlayButtons(false);
                        // Only pause starts the delayed progress hider; the other handled states
                        // cancel it so the time label stays visible.
                        this.activity.scheduleProgressHider();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Runs for every STATE_CHANGED broadcast, whatever the state, so list rows are
                // redrawn against the new state.
                final BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.allsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which resets the bar and label to
                    // the start.
                    final int position = intent.getIntExtra("com.example.allsongs.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.example.allsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;
                if ((text = intent.getStringExtra("com.example.allsongs.extra.NOW_PLAYING_TEXT")) == null || text.length() == 0) {
                    text = this.activity.getString(R.string.no_track);
                }
                else if (this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                    text = "";
                }
                this.activity.setTrackTitle(text);
            }
            else if (!"com.example.allsongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.allsongs.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.example.allsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
