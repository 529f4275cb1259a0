/*
 * Binds the rows of a Playlist into a RecyclerView; a null playlist shows no rows. Each bind sets
 * the title, description and selected state, and attaches click and context menu listeners that
 * report the row's adapter position at the moment of the event to the screen's listeners.
 * setPlaylist swaps the whole list and redraws every row.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, marks the current one, and passes taps and context menus to the screen.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder>
{
	public interface TrackSelectListener
	{
		void onTrackSelected(int position);
	}

	public interface TrackMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class TrackHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		TrackHolder(View view)
		{
			super(view);
			title = (TextView) view.findViewById(R.id.track_row_title);
			description = (TextView) view.findViewById(R.id.track_row_description);
		}
	}

	private final LayoutInflater inflater;
	private final TrackSelectListener selectListener;
	private final TrackMenuListener menuListener;
	/**
	 * Layout resource inflated for every row; it has to hold the track_row_title and
	 * track_row_description views.
	 */
	private final int rowLayout;
	private Playlist playlist;

	public TrackListAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The whole list is replaced, so every row is rebound; no per-row changes are worked out.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot false, because RecyclerView adds the row itself; the parent is still passed
		// so the row gets its layout params.
		return new TrackHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(final TrackHolder holder, int position)
	{
		// item is non-null here, since getItemCount is 0 whenever playlist is null and no row is
		// bound then.
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Marks the current track; a change of current track shows only after the rows are
		// rebound.
		holder.itemView.setSelected(playlist.isCurrentIndex(position));
		// New listeners on every bind replace those of a recycled row, so a reused view never
		// reports its old track.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// The position is read when the click happens, not captured at bind, so it stays
				// right after rows move; while the adapter is updating it can be
				// RecyclerView.NO_POSITION, and that is passed on unchanged.
				selectListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
			{
				menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
	}
}
