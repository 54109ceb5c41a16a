/*
 * Binds a Playlist to a RecyclerView. The item count and each row's item come from the playlist,
 * and setPlaylist swaps it and rebinds every row. Rows are inflated from rowLayoutId, which must
 * contain audio_list_row_title and audio_list_row_state. Each ViewHolder passes clicks and
 * context-menu requests, with its current adapter position, to the two listeners given at
 * construction.
 */
package com.cyvinia.telugumoviesongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in its order, one row each: the track's title, and on the current
 * track's row a marker of its play state. A click hands the row's position to the
 * ItemClickListener; a long press opens a context menu that the ContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** The track at the position, or null without a playlist or for an invalid position. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind is needed because the new playlist's size and order need not match the old
        // one's.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder, which reads playlist directly, is
        // not called for any row.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item or an empty title shows track_has_no_title. For example, a track with title
        // "" is listed under that string.
        if (item != null && item.title != null && item.title.length() > 0) {
            holder.titleView.setText(item.title);
        } else {
            holder.titleView.setText(R.string.track_has_no_title);
        }
        // Activation and the marker are set on every bind, because a recycled holder may still
        // show another row's state.
        boolean current = playlist.isCurrentTrack(position);
        holder.itemView.setActivated(current);
        AudioService.PlayerState state = playlist.playerState;
        // The current row shows a pause icon when Paused and a play icon when Playing or
        // Preparing. Any other state, and every other row, hides the marker.
        if (current && state == AudioService.PlayerState.Paused) {
            holder.stateView.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.stateView.setVisibility(View.VISIBLE);
        } else if (current && (state == AudioService.PlayerState.Playing
                || state == AudioService.PlayerState.Preparing)) {
            holder.stateView.setImageResource(R.drawable.ic_play_black_24dp);
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the marker's space, so the row's layout does not shift
            // when it hides.
            holder.stateView.setVisibility(View.INVISIBLE);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final ImageView stateView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.audio_list_row_title);
            stateView = (ImageView)itemView.findViewById(R.id.audio_list_row_state);
            // The holder listens to its own row, so it can report the position the row has at
            // click time rather than at bind time.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) during a pending layout
            // update, and the listener receives that value as it is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The base adds no items; the ContextMenuListener fills the menu for this row's
            // position.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
