/*
 * Applies the playlist manager's broadcasts to Audio106721: a loaded or expanded playlist replaces
 * the activity's playlist, a failed load starts an expansion, and an expansion error stops the
 * refresh spinner. The new playlist comes from Audio106721_PlaylistManager's static getPlaylist
 * rather than from the intent. It is given the repeat and shuffle modes stored in preferences
 * before the list, indicators and service are updated. PLAYLIST_SAVED broadcasts are received but
 * cause no action.
 */
package com.prinovio.allsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio106721$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio106721 activity;

    public Audio106721$PlaylistManagerReceiver(final Audio106721 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.example.allsongs.Audio106721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before the playlist field is replaced, because it compares the service's
            // playlist with the old one. The service takes the new playlist below only if it had
            // none or was on this screen's previous playlist.
            final boolean serviceTakesPlaylist = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            // Modes are read from preferences first, so the incoming playlist takes the stored
            // modes rather than whatever it carries.
            final RepeatMode repeatMode = this.activity.getRepeatMode();
            final PlaylistMode playlistMode = this.activity.getPlaylistMode();
            final Playlist loadedPlaylist = Audio106721_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                // Only the load path writes the playlist back, saving it with the modes just
                // applied; the expand path asks for SAVE_AFTER_EXPANDING in its request instead.
                this.activity.savePlaylist();
                if (serviceTakesPlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.cancelPending();
                }
                // A track-info request restored without a running task was waiting for a playlist;
                // reopening dialog 3 lets onPrepareDialog start the fetch now.
                if (this.activity.pendingTrackItem != null && this.activity.pendingTask == null) {
                    this.activity.showDialog(3);
                }
                this.activity.updatePlaybackUi();
                // updatePlaybackUi never schedules the hider, so a paused service gets it
                // scheduled here.
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlayerState.Paused) {
                    this.activity.scheduleProgressHider();
                }
            }
        }
        else if ("com.example.allsongs.Audio106721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When loading fails, expandPlaylist rebuilds the playlist from the asset path and the
            // resource arrays.
            this.activity.expandPlaylist();
        }
        else if ("com.example.allsongs.Audio106721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            final boolean serviceTakesPlaylist = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            final RepeatMode repeatMode = this.activity.getRepeatMode();
            final PlaylistMode playlistMode = this.activity.getPlaylistMode();
            final Playlist expandedPlaylist = Audio106721_PlaylistManager.getPlaylist();
            if (expandedPlaylist != null) {
                this.activity.playlist = expandedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                if (serviceTakesPlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.cancelPending();
                }
                if (this.activity.pendingTrackItem != null && this.activity.pendingTask == null) {
                    this.activity.showDialog(3);
                }
            }
            // Runs even when getPlaylist returned null, since expandPlaylist showed the spinner
            // before sending its request.
            this.activity.hideRefreshProgress();
        }
        else if (!"com.example.allsongs.Audio106721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.example.allsongs.Audio106721.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String status = intent.getStringExtra("com.example.allsongs.PlaylistManager.extra.STATUS");
            if (status != null) {
                // An unknown STATUS name makes valueOf throw; only ERROR_EXPANDING has an effect,
                // and other statuses change nothing.
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING: {
                        this.activity.hideRefreshProgress();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
