/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read the size, items
 * and current flag from the playlist field. Click and context-menu listeners are attached once per
 * holder in onCreateViewHolder and report the holder's position when the event fires. setPlaylist
 * swaps the source and redraws every row.
 */
package com.alvovo.manalon;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows its track's title and marks the current track. A tap and a long
 * press are handed to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	/**
	 * A null playlist gives zero rows, so onBindViewHolder never runs against it; replacing it
	 * through setPlaylist also refreshes the view.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TrackViewHolder holder = new TrackViewHolder(
				inflater.inflate(R.layout.audio_track_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The position is read at tap time, not bind time, so it stays right after rows
				// move. It can be RecyclerView.NO_POSITION (-1) while a layout is pending, and
				// that value is passed on as is.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// An item with no title shows its uri instead, for example title "" and uri "song.mp3"
		// shows "song.mp3". A null item shows empty text.
		String title = (item != null) ? item.title : "";
		if (((title == null) || (title.length() == 0)) && (item != null)) {
			title = item.uri;
		}
		holder.title.setText(title);
		boolean current = playlist.isCurrent(position);
		// INVISIBLE rather than GONE keeps the marker's space, so titles line up whether or not
		// the row is current.
		holder.current.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		// This is set both ways because a recycled holder keeps the activated state of the track
		// it showed before.
		holder.itemView.setActivated(current);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final ImageView current;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.track_row_title);
			current = itemView.findViewById(R.id.track_current);
		}
	}
}
