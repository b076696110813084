/*
 * Binds a Playlist to RecyclerView rows and turns row clicks and long presses into track positions
 * for its two listeners. Each bind reads the track's title, falling back to the file name of its
 * uri, and its description, hiding the description view when that is empty. The current-track
 * highlight comes from the playlist's current index. After the index or the list changes, the
 * owner calls setPlaylist so every row is bound again.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description of each track; the current track's row is activated
 * (highlighted, with its indicator shown). A click on a row goes to the
 * {@link OnTrackClickListener}, a long press opens the row's context menu, filled by the
 * {@link OnTrackContextMenuListener}.
 */
public class AudioPlaylistAdapter extends RecyclerView.Adapter<AudioPlaylistAdapter.ViewHolder> {
    interface OnTrackClickListener { void onTrackClick(int position); }
    interface OnTrackContextMenuListener { void onCreateTrackContextMenu(ContextMenu menu, int position); }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        /**
         * Shown only on the current track's row; on other rows it is INVISIBLE rather than GONE,
         * so it keeps its space in the row layout.
         */
        final TintableImageView indicatorView;

        ViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.track_row_title);
            descriptionView = (TextView) view.findViewById(R.id.track_row_description);
            indicatorView = (TintableImageView) view.findViewById(R.id.track_row_indicator);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition gives the row's position at the time of the click, which
                // stays right after rows move; the listener gets it as is.
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                // The menu is filled by the listener with this row's position, so the listener's
                // menu handling can find the track again through getItem.
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * When null, getItem gives null and getItemCount gives 0.
     */
    private Playlist playlist;

    AudioPlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /** Shows the tracks of another playlist (or the same one, changed). */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is bound again, since a new current track changes the activation of two rows
        // and a changed list may change them all.
        notifyDataSetChanged();
    }

    /** The track shown at position, null when there is none. */
    AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself, while parent still
        // supplies the layout parameters.
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = (item != null) ? item.title : null;
        if (((title == null) || (title.length() == 0)) && (item != null)) {
            title = AudioItem.getBaseName(item.uri);
        }
        holder.titleView.setText(title);
        String description = (item != null) ? item.description : null;
        holder.descriptionView.setText(description);
        // GONE, not INVISIBLE, so a row without a description takes no room for it.
        holder.descriptionView.setVisibility((description != null) && (description.length() > 0) ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // The activated state lets the row's state-list background show the highlight for the
        // current track.
        holder.itemView.setActivated(current);
        holder.indicatorView.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }
}
