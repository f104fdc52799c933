/*
 * Only changes made by the user's touch reach the player. The listener seeks to the bar's progress
 * and shows that position as the current time at once.
 */
package com.prinovio.allsongs;

import android.widget.SeekBar;

/**
 * A drag of the seek bar by the user seeks the playing track.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final Audio106721 activity;

    public SeekBarListener(final Audio106721 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Progress set from code arrives with fromUser false, so refreshes of the bar do not seek
        // back into the track. Nothing happens while no service is bound. Progress is read as
        // milliseconds, the unit TimeFormatter expects.
        if (fromUser && activity.audioService != null) {
            activity.audioService.seekTo(progress);
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
