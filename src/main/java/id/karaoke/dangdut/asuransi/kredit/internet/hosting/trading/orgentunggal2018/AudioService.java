/*
 * Service that owns the one MediaPlayer and the current Playlist. Start intents name an action,
 * optionally with a track index and a player type, and onStartCommand turns them into play, pause,
 * stop, next or previous. Loading always goes through prepare, which swaps in a new player and
 * calls prepareAsync; PlayerListener then starts it, advances on completion or stops on error.
 * setState mirrors every state into the playlist and broadcasts it, so screens and playlist agree.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the shared playlist with a MediaPlayer: bundled tracks from the assets, the others by URL.
 * The screens drive it with action intents, bind to it through a ServiceBinder and follow it
 * through the broadcasts it sends.
 */
public class AudioService extends Service
{
	/**
	 * Preparing lasts from prepare until onPrepared; only Playing and Paused count as prepared.
	 */
	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	private static final String PKG = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018";

	private static final String ACTION_START = PKG + ".audio.action.START";
	private static final String ACTION_PLAY = PKG + ".audio.action.PLAY";
	private static final String ACTION_PAUSE = PKG + ".audio.action.PAUSE";
	private static final String ACTION_STOP = PKG + ".audio.action.STOP";
	private static final String ACTION_NEXT = PKG + ".audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PKG + ".audio.action.PREVIOUS";

	private static final String EXTRA_TRACK_INDEX = PKG + ".extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PKG + ".extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = PKG + ".extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PKG + ".extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PKG + ".extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PKG + ".extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = PKG + ".broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PKG + ".broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PKG + ".broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PKG + ".broadcast.ERROR";

	// set by the screens (always to 0) when they hand over a playlist; tracks start at their beginning
	public int startIndex;

	private final IBinder binder = new ServiceBinder<AudioService>(this);
	/**
	 * One listener serves every player and tells the current one from stale ones by comparing with
	 * player.
	 */
	private final PlayerListener listener = new PlayerListener();

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem playingItem; // the track the player holds, null when stopped
	/**
	 * Changed only through setState, which keeps the playlist and the broadcasts in step.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType; // echoed in STATE_CHANGED

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		// A missing extra keeps the last value, so a type sent once is echoed in later
		// STATE_CHANGED broadcasts.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

		if (ACTION_PLAY.equals(action)) {
			// Without TRACK_INDEX the current index is used, or 0 with no playlist; play then
			// reports the missing playlist as an error.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// at the end with repeat off nothing changes
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				prepare(playlist.getCurrentItem());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				// PREVIOUS always reloads whatever track previous() leaves current, so that track
				// starts again from its beginning.
				playlist.previous();
				prepare(playlist.getCurrentItem());
			}
		}
		// START only creates the service
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// stop releases the player and broadcasts Stopped only when the state was something else.
		stop();
		super.onDestroy();
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	// another playlist stops what is playing
	public void setPlaylist(Playlist newPlaylist)
	{
		// A playlist that isSameAs the current one keeps playback going; null on either side
		// always stops.
		if (newPlaylist == null || playlist == null || !newPlaylist.isSameAs(playlist)) {
			stop();
		}
		playlist = newPlaylist;
		if (playlist != null) {
			// The new playlist learns the current state at once, as setState only updates the
			// playlist it finds at that time.
			playlist.playbackState = state;
		}
	}

	// the track the player holds, else the playlist's current track
	public AudioItem getCurrentItem()
	{
		if (playingItem != null) {
			return playingItem;
		}
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared()
	{
		// Preparing is left out because MediaPlayer cannot report duration or position before it
		// is prepared.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	public boolean isStreaming()
	{
		AudioItem item = getCurrentItem();
		return item != null && item.type != null && item.type.isLiveStream();
	}

	// ms, -1 when no track is prepared
	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	// ms, -1 when no track is prepared
	public int getPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position)
	{
		if (isPrepared()) {
			// The broadcast carries the requested position, not where the player lands after
			// seeking.
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcast(intent);
		}
	}

	// the title of the track the player holds
	public String getNowPlayingText()
	{
		return playingItem != null && playingItem.title != null ? playingItem.title : "";
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		// No playlist or no mode gives SEQUENTIAL here and OFF for the repeat mode.
		return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	// the screens always pass false; a track plays only on a PLAY, NEXT or PREVIOUS intent
	public void setAutoPlay(boolean autoPlay)
	{
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	// plays a track of the playlist; the same track resumes when paused and goes on when playing
	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0) {
			sendError("No track to play");
			return;
		}
		// An out-of-range index falls back to the first track: index 7 in a five-track list plays
		// index 0.
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);

		// Same track and not stopped: Paused resumes, while Playing or Preparing is left alone, so
		// a second PLAY does not restart it.
		if (state != PlaybackState.Stopped && AudioItem.areSame(item, playingItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
		} else {
			prepare(item);
		}
	}

	private void pause()
	{
		// In any other state, Preparing included, pause does nothing, and the track still starts
		// once prepared.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		// The player is gone before Stopped is broadcast, so receivers that query the service find
		// nothing prepared.
		releasePlayer();
		playingItem = null;
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
	}

	// loads a track into a new player; it starts once prepared
	private void prepare(AudioItem item)
	{
		// Releasing first means late callbacks from the old player fail the mp == player checks.
		releasePlayer();
		playingItem = item;
		// A null item ends in stop(), which clears playingItem again.
		if (item == null) {
			stop();
			return;
		}

		player = new MediaPlayer();
		player.setOnPreparedListener(listener);
		player.setOnCompletionListener(listener);
		player.setOnErrorListener(listener);
		try {
			if (item.isAsset()) {
				// Bundled tracks are opened relative to the playlist's folder, so this path relies
				// on playlist being set.
				AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException | RuntimeException e) {
			// fail leaves the state Stopped and sends ERROR; no TRACK_CHANGED is sent for a source
			// that could not be set.
			fail("Cannot play " + describe(item) + ": " + e.getMessage());
			return;
		}

		// Set before prepareAsync because onPrepared starts a player only while the state is still
		// Preparing.
		setState(PlaybackState.Preparing);
		// Order of broadcasts: STATE_CHANGED with Preparing, TRACK_CHANGED, then
		// NOW_PLAYING_TEXT_CHANGED with the new title.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(text);

		try {
			player.prepareAsync();
		} catch (IllegalStateException e) {
			fail("Cannot play " + describe(item) + ": " + e.getMessage());
		}
	}

	// stops, then reports: the screens clear the title on Stopped and show the message after it
	private void fail(String message)
	{
		stop();
		sendError(message);
	}

	private void releasePlayer()
	{
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState)
	{
		// Broadcasts even when the state is unchanged; stop checks first so it does not repeat
		// Stopped.
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void sendError(String message)
	{
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private static String describe(AudioItem item)
	{
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	// the player's callbacks; those of a released player are ignored
	private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			// A late callback after stop or after another prepare does nothing.
			if (mp == player && state == PlaybackState.Preparing) {
				mp.start();
				setState(PlaybackState.Playing);
			}
		}

		// the next track, or the same one with repeat one; stop at the end
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			if (mp != player) {
				return;
			}
			// COMPLETED lets the playlist apply its repeat rules; false means the end, and stop
			// then sends Stopped.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
				prepare(playlist.getCurrentItem());
			} else {
				stop();
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			if (mp == player) {
				// what and extra are MediaPlayer's raw codes, shown as they are.
				fail("Cannot play " + (playingItem != null ? describe(playingItem) : "the track") + " (error " + what + ", " + extra + ")");
			}
			// Returning true marks the error handled, so MediaPlayer does not go on to call
			// onCompletion.
			return true;
		}
	}
}
