/*
 * Feeds a list view one TextView row per playlist track and reuses recycled rows, marking the row
 * the playlist reports as current. setPlaylist swaps the data and asks the list to redraw. A null
 * playlist shows as an empty list, because getCount then returns 0.
 */
package com.prinovio.allsongs;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row a track, showing its title; the current track's row is bold on a highlight.
 */
public class PlaylistAdapter extends BaseAdapter {
    /**
     * Background of the current row. Other rows get 0, which is fully transparent, so a recycled
     * row drops an earlier highlight.
     */
    static final int CURRENT_ROW_COLOR = 0x663399ff;

    private final Activity activity;
    private Playlist playlist;

    public PlaylistAdapter(final Activity activity, final Playlist playlist) {
        this.activity = activity;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // convertView is a row this adapter made earlier, so the cast holds. Only a missing row
        // costs an inflate.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        final AudioItem item = playlist.getItem(position);
        row.setText(item != null ? item.getTitle() : "");
        // Typeface and background are set on both branches, because a recycled row may still carry
        // the bold or highlight of another position.
        final boolean current = playlist.isCurrentIndex(position);
        row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        row.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
        return row;
    }
}
