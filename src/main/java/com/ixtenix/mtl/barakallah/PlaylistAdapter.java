package com.ixtenix.mtl.barakallah;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each (title and description), and marks the playlist's
 * current track. A tap on a row reports its position to the {@link OnItemClickListener}; a long
 * press opens the row's context menu, which the {@link OnItemContextMenuListener} fills. The
 * choice made in that menu goes to the hosting activity's onContextItemSelected, as for any
 * context menu opened from a view of the activity's window.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemViewHolder> {

    /**
     * Receives taps on the rows.
     */
    public interface OnItemClickListener {
        void onPlaylistItemSelected(int position);
    }

    /**
     * Fills the context menu of a row.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int currentRowColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.currentRowColor = context.getResources().getColor(R.color.row_current);
        this.playlist = playlist;
    }

    /**
     * Shows another playlist (or the same one with new contents) and redraws the rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns the playlist's item at the position, or null for a bad position.
     */
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist.getCount();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.descriptionView.setText(hasDescription ? item.description : null);
        holder.descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setBackgroundColor(current ? currentRowColor : Color.TRANSPARENT);
        holder.titleView.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /**
     * One row. The listeners are set once and read the row's position when they fire.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ItemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.playlist_item_title);
            descriptionView = itemView.findViewById(R.id.playlist_item_description);
            itemView.setOnClickListener(this);
            // Makes the row long-clickable: a long press opens its context menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onPlaylistItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
