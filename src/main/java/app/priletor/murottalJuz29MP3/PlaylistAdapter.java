/*
 * Binds a Playlist's tracks to rows inflated from the given layout, whose text1 and text2 views
 * hold the title and a state line. Each row shows the title, or a placeholder when the title is
 * blank. The current row shows a word for Playing, Paused or Preparing in place of the
 * description. setPlaylist swaps the list and redraws every row, and taps and context-menu
 * requests go to the two listeners with the row's adapter position.
 */
package app.priletor.murottalJuz29MP3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: the title, and the playback state on the playing row
 * (the track's description on the others). A tap and a row's context menu go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// With no playlist the list is empty instead of failing.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// Guards against positions the playlist no longer has.
		if (item == null) return;
		holder.title.setText((item.title != null && item.title.length() > 0) ? item.title
				: context.getString(R.string.track_has_no_title));
		String state = item.description;
		// Only the cursor's row differs, so after the cursor or playbackState changes, the row is
		// redrawn only when the adapter is notified.
		if (playlist.isCurrentIndex(position)) {
			switch (playlist.playbackState) {
				case Playing:
					state = context.getString(R.string.track_state_playing);
					break;
				case Paused:
					state = context.getString(R.string.track_state_paused);
					break;
				case Preparing:
					state = context.getString(R.string.track_state_preparing);
					break;
				// Stopped and any other state keep the description.
				default:
					break;
			}
		}
		holder.state.setText(state);
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView state;

		RowHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(android.R.id.text1);
			state = (TextView) itemView.findViewById(android.R.id.text2);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is the row's current position, which can be
			// RecyclerView.NO_POSITION (-1) during a pending update; listeners get it as it is.
			clickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
