package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

// SKELETON: to be filled in (issue 3)
public class AudioPlaylistAdapter extends RecyclerView.Adapter<AudioPlaylistAdapter.ViewHolder> {
    interface OnTrackClickListener { void onTrackClick(int position); }
    interface OnTrackContextMenuListener { void onCreateTrackContextMenu(ContextMenu menu, int position); }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) { super(view); }
    }

    AudioPlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) { }

    void setPlaylist(Playlist playlist) { }

    Object getItem(int position) { return null; }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) { }

    @Override
    public int getItemCount() { return 0; }
}
