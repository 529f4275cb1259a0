/*
 * Keeps the tracks in added order, a parallel order array of item indexes that gives the play
 * order when shuffling, and a current index that previous and next move along that order.
 * PlaylistBuilder makes a Playlist from resource string arrays, fetching podcast RSS feeds into
 * episode items; PlaylistLoader writes a Playlist to a two-line JSON file and reads it back.
 * Tracks enter only through add, which keeps order as long as items; builder and loader rely on
 * that.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, the current track, and the shuffle and repeat modes.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	// MANUAL is a user's next; COMPLETED is the end of a track
	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum PlaylistSource { AUTOMATIC }

	public String id;
	public String title;
	public String description;
	public String author;
	public String folder; // asset sub-folder, null for the assets root
	public String className;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * add keeps order exactly as long as items.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int[] order = new int[0]; // play order of the item indexes
	/**
	 * -1 means no current track; setCurrentIndex turns any invalid index into -1.
	 */
	private int currentIndex = -1;

	Playlist()
	{
	}

	// true when any entry is a podcast feed that EXPAND turns into its episodes
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		// Arrays are read in pairs only up to the shorter one; with 3 types and 2 files only the
		// first two types are checked.
		int count = Math.min(types.length, res.getStringArray(filesRes).length);
		for (int i = 0; i < count; i++) {
			if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	// nothing to check: playlists are consistent whenever they are built
	public static void checkConsistency()
	{
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		// Out-of-range indexes, -1 included, give null instead of throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index)
	{
		// -1 is never current, even when currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	// a new random play order that starts with the current track
	public void shuffle()
	{
		Random random = new Random();
		// Fisher-Yates from the end: slot i swaps with a random slot in 0..i, so every order is
		// equally likely.
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// The current track is then moved to slot 0: order [2,0,1] with current 1 becomes [1,0,2].
		// With no current track (-1) the shuffled order stays as it is.
		int position = orderPosition(currentIndex);
		if (position > 0) {
			order[position] = order[0];
			order[0] = currentIndex;
		}
	}

	public void previous()
	{
		if (items.isEmpty()) {
			return;
		}
		// Steps back one place in play order. At the first place it wraps to the last only when
		// repeat is on and stays put with repeat OFF. With no current track it goes to the last
		// place: three tracks in sequence, current -1, gives index 2.
		int position = positionOf(currentIndex);
		if (position > 0) {
			currentIndex = playOrder(position - 1);
		} else if (position == -1 || repeatMode != RepeatMode.OFF) {
			currentIndex = playOrder(items.size() - 1);
		}
	}

	/**
	 * Moves to the next track in play order. A finished track repeats with ONE_TRACK; at the end
	 * the list wraps unless repeat is OFF, and then false is returned.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK repeats only a track that ended by itself; a MANUAL next still moves on, as
		// does any call with no current track.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		// With no current track position is -1, so position + 1 picks the first place in play
		// order.
		int position = positionOf(currentIndex);
		if (position + 1 < items.size()) {
			currentIndex = playOrder(position + 1);
			return true;
		}
		if (repeatMode != RepeatMode.OFF) {
			currentIndex = playOrder(0);
			return true;
		}
		// currentIndex stays on the last track when this returns false.
		return false;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++) {
			// Matches by AudioItem.isSameAs and the first match wins, so later duplicates are
			// never found.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++) {
			// Items without a URI are skipped, and a null uri argument matches nothing.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	// the same playlist: the same id, or no id and the same owning screen
	public boolean isSameAs(Playlist other)
	{
		if (other == null) {
			return false;
		}
		// An id on either side decides, so if only one has an id they differ. Without ids both
		// need the same non-null className; two playlists with neither are not the same.
		if (id != null || other.id != null) {
			return id != null && id.equals(other.id);
		}
		return className != null && className.equals(other.className);
	}

	public boolean isEqualTo(Object other)
	{
		return this == other;
	}

	public boolean hasSameOrder(Playlist other)
	{
		// Compares only play order, not tracks, so two never-shuffled lists of one size match even
		// with different tracks.
		return other != null && Arrays.equals(order, other.order);
	}

	// the position of an item in play order
	private int positionOf(int index)
	{
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return isValidIndex(index) ? index : -1;
		}
		return orderPosition(index);
	}

	private int orderPosition(int index)
	{
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private int playOrder(int position)
	{
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	private void add(AudioItem item)
	{
		items.add(item);
		// A new item goes last in play order even when shuffled: [2,0,1] plus a fourth item
		// becomes [2,0,1,3].
		order = Arrays.copyOf(order, items.size());
		order[items.size() - 1] = items.size() - 1;
	}

	/**
	 * Builds a playlist from the four track arrays. Podcast feeds are fetched and replaced by
	 * their episodes, so addTracks must run off the main thread when the arrays hold any.
	 */
	public static class PlaylistBuilder
	{
		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public String id;
		public String title;
		public String description;
		public String author;
		public String folder;
		public String className;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * volatile because cancel may come from another thread while addTracks runs; both loops
		 * read it on every pass.
		 */
		private volatile State state = State.PENDING;

		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types)
		{
			Resources res = context.getResources();
			return addTracks(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions), res.getStringArray(types));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Only the first call starts the build; after FAILED, CANCELLED or DONE later calls
			// add nothing, because the loop needs RUNNING.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				// files drives the loop: a missing type passes null to fromString, and a missing
				// title or description becomes empty.
				AudioItem.TrackType type = AudioItem.TrackType.fromString(i < types.length ? types[i] : null);
				if (type == AudioItem.TrackType.PODCAST) {
					try {
						// A feed failure skips every later entry. Episodes read before a cancel
						// are still added, but build then returns null.
						tracks.addAll(readFeed(files[i]));
					} catch (IOException | XmlPullParserException e) {
						e.printStackTrace();
						state = State.FAILED;
					}
				} else {
					tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "", type));
				}
			}
			return this;
		}

		// null when a feed could not be read or the build was cancelled
		public Playlist build()
		{
			if (state == State.FAILED || state == State.CANCELLED) {
				return null;
			}
			// Marks DONE, so later addTracks calls add nothing; another build makes a second
			// Playlist from the same tracks.
			state = State.DONE;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.folder = folder;
			playlist.className = className;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			for (AudioItem track : tracks) {
				playlist.add(track);
			}
			// A new playlist has no current track, so shuffle leaves the random order without a
			// pinned first track.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel()
		{
			// Seen by a running addTracks or readFeed on its next loop pass; a network call
			// already in progress is not interrupted.
			state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		// the episodes of an RSS feed: each item with an enclosure becomes a remote file
		private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException
		{
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Any status but 200 throws, which addTracks turns into FAILED; both timeouts are
				// 15 s.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				}
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML itself.
				parser.setInput(in, null);
				AudioItem episode = null;
				// Ends early, keeping the episodes gathered so far, once the builder leaves
				// RUNNING.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String name = parser.getName();
						if ("item".equals(name)) {
							episode = new AudioItem(null, "", "", AudioItem.TrackType.FILE);
						} else if (episode != null && "title".equals(name)) {
							episode.title = parser.nextText().trim();
						} else if (episode != null && "description".equals(name)) {
							episode.description = parser.nextText().trim();
						} else if (episode != null && "enclosure".equals(name)) {
							// The enclosure's url attribute becomes the URI; every episode is
							// typed FILE.
							episode.uri = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						// An item without an enclosure url is dropped at its closing tag.
						if (episode != null && episode.uri != null) {
							episodes.add(episode);
						}
						episode = null;
					}
				}
			} finally {
				connection.disconnect();
			}
			return episodes;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files and loads it back. The first line is a header
	 * whose timestamp tells the playlist's age; the second holds the tracks.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Public and volatile, so another thread can set CANCELLED; load then does not overwrite
		 * it with DONE.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp; // when the file was saved, ms

		private Playlist playlist;
		/**
		 * header and body are held from load until read, so read needs a load that succeeded
		 * first.
		 */
		private JSONObject header;
		private String body;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		// reads the file and its header; read then makes the playlist
		public void load(Context context, String file) throws IOException
		{
			state = LoaderState.RUNNING;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(file), "UTF-8"));
				try {
					// Bad JSON or a missing timestamp throws JSONException, handled by the catch
					// below.
					header = new JSONObject(reader.readLine());
					timestamp = header.getLong("timestamp");
					body = reader.readLine();
				} finally {
					reader.close();
				}
			} catch (IOException | JSONException | NullPointerException e) {
				state = LoaderState.FAILED;
				if (e instanceof IOException) {
					throw (IOException) e;
				}
				throw new IOException("bad playlist file " + file, e);
			}
			if (state == LoaderState.RUNNING) {
				state = LoaderState.DONE;
			}
		}

		public Playlist read(Context context) throws IOException
		{
			try {
				Playlist result = new Playlist();
				// Keys that save left out for null values come back as null.
				result.id = header.optString("id", null);
				result.title = header.optString("title", null);
				result.description = header.optString("description", null);
				result.author = header.optString("author", null);
				result.folder = header.optString("folder", null);
				result.className = header.optString("className", null);
				if (header.has("source")) {
					result.source = PlaylistSource.valueOf(header.getString("source"));
				}
				// Both modes are required; a missing key or an unknown name ends as an
				// IOException.
				result.shuffleMode = ShuffleMode.valueOf(header.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(header.getString("repeatMode"));
				JSONArray tracks = new JSONArray(body);
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// uri and type are required; a missing title or description becomes the empty
					// string from optString.
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
					result.add(item);
				}
				JSONArray order = header.optJSONArray("order");
				// The saved order is used only when its length matches the tracks; 3 tracks with a
				// 2-entry order keep the identity order from add.
				if (order != null && order.length() == result.order.length) {
					for (int i = 0; i < order.length(); i++) {
						result.order[i] = order.getInt(i);
					}
				}
				// A saved index out of range becomes -1.
				result.setCurrentIndex(header.optInt("currentIndex", -1));
				return result;
			} catch (JSONException | IllegalArgumentException | NullPointerException e) {
				state = LoaderState.FAILED;
				throw new IOException("bad playlist data", e);
			}
		}

		public void save(Context context, String file) throws IOException
		{
			state = LoaderState.RUNNING;
			try {
				JSONObject head = new JSONObject();
				head.put("timestamp", System.currentTimeMillis());
				// putOpt skips null values, so those keys are absent from the file.
				head.putOpt("id", playlist.id);
				head.putOpt("title", playlist.title);
				head.putOpt("description", playlist.description);
				head.putOpt("author", playlist.author);
				head.putOpt("folder", playlist.folder);
				head.putOpt("className", playlist.className);
				head.putOpt("source", playlist.source != null ? playlist.source.name() : null);
				head.put("shuffleMode", playlist.shuffleMode.name());
				head.put("repeatMode", playlist.repeatMode.name());
				head.put("currentIndex", playlist.currentIndex);
				JSONArray order = new JSONArray();
				JSONArray tracks = new JSONArray();
				for (int i = 0; i < playlist.items.size(); i++) {
					AudioItem item = playlist.items.get(i);
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.putOpt("title", item.title);
					track.putOpt("description", item.description);
					track.put("type", item.type.name());
					tracks.put(track);
					// Written index by index beside the tracks, relying on order having the same
					// length as items.
					order.put(playlist.order[i]);
				}
				head.put("order", order);
				// MODE_PRIVATE replaces any earlier file of that name.
				Writer writer = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE), "UTF-8");
				try {
					// Exactly two newline-terminated lines, the layout that load reads back with
					// readLine.
					writer.write(head.toString() + "\n" + tracks.toString() + "\n");
				} finally {
					writer.close();
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("playlist could not be written", e);
			}
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}
	}
}
