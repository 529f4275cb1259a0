package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons, and the TrackListAdapter
 * calls back into it for row taps (onTrackSelected) and for building a row's context menu
 * (onCreateTrackContextMenu). Most state lives in fields that several callbacks share, so a change
 * to one handler often needs a matching change in the lifecycle methods that save, restore or
 * clear the same field.
 */
public class Audio280390 extends AndromoActivity
		implements View.OnClickListener,
		           TrackListAdapter.TrackSelectListener,
		           TrackListAdapter.TrackMenuListener
{
	private static final String ANALYTICS_CATEGORY = "Audio";
	/**
	 * File name handed to the playlist manager in the load, save and expand intents, so all three
	 * operations read and write the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio280390_playlist.json";
	/**
	 * Cache database name that is selected on the cache service as soon as that service connects.
	 */
	private static final String CACHE_FILENAME = "Audio280390_cache.dat";
	/**
	 * Id given to both the resource-built playlist in onCreate and the empty playlist handed to
	 * the manager in expandPlaylist, so both paths produce playlists carrying the same id.
	 */
	private static final String PLAYLIST_KEY = "Audio280390/playlist_762122_643747_280390";
	/**
	 * Activity-private preference key: savePlaybackState writes the first fully visible row here,
	 * and refreshList scrolls back to it.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Used as a Bundle key in onSaveInstanceState and onCreate, not as a preference key, to carry
	 * the status line across recreation.
	 */
	private static final String PREF_STATUS_TEXT = "StatusText";
	/**
	 * Bundle key for the item whose track info was being fetched; if it is found on restore,
	 * onCreate treats track info as pending.
	 */
	private static final String SAVED_PENDING_ITEM = "GettingTrackInfo";
	private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/**
	 * Bundle keys for the refresh spinner and refresh menu flags, so a rotation during an expand
	 * keeps the spinner and the menu item.
	 */
	private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Name of the shared preferences file, opened by getPrefs, that holds the persisted shuffle
	 * and repeat modes under PLAYLIST_MODE and REPEAT_MODE.
	 */
	private static final String PLAYLIST_PREFS_FILENAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, i.e. one day. It is passed as the load age limit, while
	 * a limit of 0 is passed when track info is being restored.
	 */
	private static final long PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24;
	/**
	 * progressUpdater and refreshSeekBar re-post the seek bar update this many milliseconds apart,
	 * but only while the service reports it is playing.
	 */
	private static final int PROGRESS_UPDATE_MILLIS = 1000;

	// context menu group IDs
	private static final int CONTEXT_MENU_ID_RINGTONE = 1;
	/**
	 * Context menu group ids. Every menu item's own id carries the list position of the track, so
	 * onContextItemSelected switches on the group and reads the position from the item id.
	 */
	private static final int CONTEXT_MENU_ID_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ID_ALARM = 3;
	private static final int CONTEXT_MENU_ID_SHARE = 4;
	private static final int CONTEXT_MENU_ID_INFO = 6;
	private static final int CONTEXT_MENU_ID_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_ID_STREAM = 12;
	private static final int CONTEXT_MENU_ID_CANCEL = 13;
	private static final int CONTEXT_MENU_ID_PLAY = 14;
	private static final int CONTEXT_MENU_ID_PLAY_CACHED = 15;
	private static final int CONTEXT_MENU_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_ID_STOP = 17;
	private static final int CONTEXT_MENU_ID_SEEK_BEGINNING = 18;
	private static final int CONTEXT_MENU_ID_DELETE = 19;

	// requestPermissions codes
	private static final int REQUEST_CODE_RINGTONE = 1;
	/**
	 * The permission request codes equal the matching context menu ids (1, 2, 3).
	 * setSoundWithPermission switches on CONTEXT_MENU_ID_* while its callers pass REQUEST_CODE_*;
	 * for example REQUEST_CODE_NOTIFICATION = 2 hits case CONTEXT_MENU_ID_NOTIFICATION. The same
	 * value also comes back as requestCode in onRequestPermissionsResult, so the two sets of
	 * constants must stay equal.
	 */
	private static final int REQUEST_CODE_NOTIFICATION = CONTEXT_MENU_ID_NOTIFICATION;
	private static final int REQUEST_CODE_ALARM = CONTEXT_MENU_ID_ALARM;

	// startActivityForResult call codes
	private static final int CALL_CODE_CHANGE_WRITE_SETTINGS = 50;

	// dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
	 * progress dialog's preparation step is what starts the info fetch.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean tracking = true;

	/**
	 * A single static helper shared by every instance of this activity. It is consulted only by
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	// the playlist being edited/played
	private Playlist playlist = null;

	// The player type we are interested in
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Looked up in onCreate and used without a null check in several handlers and in playTrack, so
	 * the layout must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView; // the list view
	protected LinearLayoutManager layoutManager; // used to save list position

	// player info and playback controls info
	private TextView titleView; // player title text
	private TextView currentTimeView; // get current track time for blinking off and on
	private TextView totalTimeView; // player total time view

	// player buttons
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set when a refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu then starts the spinner, and stopProgress clears the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist can be expanded. It decides whether onCreateOptionsMenu keeps or
	 * removes the refresh item, and it is saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Whether the resource track types call for expansion through the playlist manager. onRestart
	 * and onStop only reload or save through the manager when this is true.
	 */
	private boolean playlistExpandable;
	/**
	 * Written by every setTrackTitle call. The Stopped handling compares it with the "no track"
	 * string to decide whether to blank the title line.
	 */
	private String statusText; // status text we want to keep showing so we can ignore player's "(no track)"

	// play the first track once the list has been shown
	private boolean refreshPending;

	/**
	 * Both fields use -1 for "nothing pending". They are set before a settings screen or a
	 * permission prompt, and cleared on every denial, cancel or completion path.
	 */
	private int pendingType = -1; // ringtone/notification/alarm to set when permission granted
	private int pendingTrack = -1; // track to set when permission granted

	private SeekBar seekBar;

	private Toast toast = null;

	// Colors for text and buttons
	private int selectedColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators. applyThemeColors recomputes it from the toolbar
	 * theme's secondary color and falls back to selectedColor.
	 */
	private int accentColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * Resource id of the fallback title used in share text when no track can be described. It is
	 * resolved lazily in onCreate while it is still -1.
	 */
	int defaultTitleId = -1;

	// refresh menu item
	private MenuItem refreshMenuItem;

	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. Nearly every playback
	 * action checks it for null first and does nothing, or only acts locally, without it.
	 */
	private AudioService audioService;  // tracks and plays audio
	private AudioCacheService cacheService;  // download and cache tracks
	private boolean serviceBound = false;  // true when the service is bound
	/**
	 * Set as soon as bindService is called and cleared in onStop together with serviceBound, so
	 * onStart binds at most once per start/stop cycle.
	 */
	private boolean bindRequested = false;  // prevent multiple attempts to bind service
	/**
	 * Set to true when the framework asks for retained data, and reset to false in the next
	 * onPause.
	 */
	private boolean retained;  // true if we're in the process of saving with retained data
	private boolean cacheBound;  // true when the cache service is bound

	// context menu items
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	// share option in the options menu
	private boolean shareOptionEnabled = true;

	// receiver for receiving notifications from the audio service
	private AudioServiceReceiver audioReceiver;

	// receiver for MediaStore operations
	private SetRingtoneReceiver ringtoneReceiver;

	// receiver for Playlist Manager operations
	private PlaylistManagerReceiver playlistReceiver;

	// AsyncTask to update statuses for downloaded files and list items
	private CacheStateTask cacheTask;

	private CacheLoadTask cacheLoader;

	// current visibility of the blinking time
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, so it posts to the main thread. Track info results
	 * go through it so that the dialog calls run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// layout view for Track Info dialog
	private View infoDialogView;

	// info to restore to dialog
	int infoScrollY;

	String infoTitle;

	String infoAlbum;

	String infoArtist;

	String infoYear;

	String infoShoutcast;

	String infoDescription;

	// state for getting track info asynchronously
	AudioItem pendingItem;

	/**
	 * The running track info task, if any. It is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed, and is nulled when results are shown.
	 */
	TrackInfoTask infoTask;

	// last un-recognized web page
	volatile String lastBadHtml;

	// true while the track info dialog is showing
	boolean showingTrackInfo;

	// track the current screen orientation
	private int rotation = -1;

	// Audio Service Connection
	private ServiceConnection playlistConnection = new ServiceConnection() {
		// Runs on the main thread once the bind from onStart or playTrack completes. It adopts or
		// hands over the playlist, refreshes the seek bar, resumes blinking if the service is
		// paused, and syncs the shuffle and repeat indicators with the stored modes.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// after being bound we can safely cast this
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			// we're connected to the service
			serviceBound = true;

			// update the seek bar
			refreshSeekBar();
			// A paused service means the elapsed time should blink, just as the Paused broadcast
			// would cause if it arrived now.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// The playlist may still be null if the playlist manager has not reported yet. In that
			// case the loaded or expanded handlers make it current later through
			// syncServicePlaylist.
			if (playlist != null && audioService != null) {

				Playlist currentPlaylist = audioService.getPlaylist();

				// A service with a non-empty playlist may be playing something else, so it only
				// replaces our copy when isSameAs matches; an unrelated list is left alone. An
				// empty or missing service playlist is simply replaced by ours.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// use the service's playlist if it is the same as ours
					if (playlist.isSameAs(currentPlaylist)) {
						// Taking the service's instance means later changes to the current index
						// or mode are made on the object the service plays, and the adapter is
						// given the same instance so that it highlights the service's current
						// track.
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// give the new current playlist to the adapter so it will get the right track
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// give the service our playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A refresh that requested playback before the service was available is carried
				// out now, starting from the first track.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// The modes are read from preferences, so the indicators reflect the stored user
			// choice rather than whatever the service had.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// no longer bound to the service
			serviceBound = false;
		}
	};

	// Audio Cache Service Connection
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selecting the cache file here, on every connect, ties the cache service to this
		// activity's cache database before any lookups are made.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// after being bound we can safely cast this
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// set up the cache database
			cacheService.selectCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The cache load operation needs the service, so it is dropped when the connection is
			// lost.
			cacheBound = false;

			// drop any pending load operation
			cacheLoader = null;
		}
	};

	// a task to update the cache status of every item in the list
	final class CacheStateTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the playlist and both services
		 * only through this reference.
		 */
		Audio280390 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Becomes true whenever a cache record is changed, so onPostExecute refreshes the list
			// only when something actually changed.
			boolean inserted = false;

			final Playlist playlist = activity.playlist;

			if (playlist != null && activity.cacheService != null) {
				// caching and queueing settings decide which cache states stay valid
				final boolean serviceCaching = CacheSettings.isCacheEnabled();
				// When auto-download is on, items left in the QUEUED state are pushed to the cache
				// service for download in the loop below.
				final boolean serviceStreaming = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// see if we're playing the list and which item is current
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.playlist.size();

					// The loop checks isCancelled on each pass, so cancelling the task in onStop
					// stops it between items rather than after the whole list.
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// the file is not downloaded anymore
								if (cacheItem.downloaded && !(serviceCaching && activity.hasCachedFile(uri))) {
									// A record marked downloaded is cleared when caching is off or
									// the file no longer exists on disk, so rows stop claiming an
									// offline copy that is not there.
									activity.cacheService.setDownloaded(uri, false);
									inserted = true;
								}

								// see if state needs to be changed
								CacheItem.CacheState state = cacheItem.state;

								if (serviceStreaming && state == CacheItem.CacheState.QUEUED) {
									// we have queued this item
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
									// this was playing earlier but playlist changed or it's not current track
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									// Example: track 3 was STREAMING, then the user played a
									// different list. playingThisPlaylist is false, so the record
									// is set to STOPPED.
									inserted = true;
								}
							}

							// mark current track as playing/streaming/paused
							if (playingThisPlaylist && isCurrent) {
								// The current track's record follows the live service state:
								// STREAMING or PLAYING while playing, PAUSED while paused. In any
								// other state, continue skips the update and leaves the record as
								// it is.
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.cacheService.setStatus(uri, newState);
								inserted = true;
							}
						}
					}
				} else {
					// make sure cache items now invalid get removed
					int numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded && !(serviceCaching && activity.hasCachedFile(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								inserted = true;
							}
						}
					}
				}
			}

			// The result is boxed to a Boolean for onPostExecute, which unboxes it with a cast.
			return inserted;
		}

		@Override
		protected void onPostExecute(Object object)
		{
			Boolean result = (Boolean)object;

			// Skipped after cancellation, so a list that is being torn down is not notified.
			if (!isCancelled() && result && activity.recyclerView != null) {
				// the cache database has been updated
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	// Audio Service Receiver
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Runs on the main thread for each of the five audio broadcast actions registered in
		 * onStart, and ignores all of them while another playlist is current in the service.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			// Only handle receive if this activity's playlist is current
			if (!isPlayingThisPlaylist()) {
				// This also returns when the service is not yet bound or the playlist is not yet
				// loaded, because isPlayingThisPlaylist needs both.
				return;
			}

			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED".equals(action)) {
				// the player state has changed in some way
				String stateName = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");
				intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException for a missing extra, so the service must always send a
				// valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// While preparing, the pause button is shown, and the time is reset to
						// 0:00 and held steady instead of blinking.
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						// adjust play/pause button
						refreshSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// adjust play/pause button
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Stopped:
						// The seek bar field is nulled in onStop, so it is looked up again here in
						// case this broadcast arrives before refreshSeekBar has run.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							// Go to the beginning.
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// When stopped, the title is blanked unless it already shows the "no
						// track" text. With a null statusText it is left unchanged.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Every state change redraws all rows so that the playing/paused marker moves to
				// the right track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED".equals(action)) {
				// update user interface to reflect current play position
				if (seekBar != null) {
					// The position extra is in the seek bar's units; refreshSeekBar sets the bar's
					// maximum to the service's getDuration.
					int seekPosition = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// update user interface to reflect the now playing text
				String text = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes the "no track" string. A non-empty text is
				// blanked while the service is stopped, unless the status line already shows "no
				// track", which matches the Stopped branch above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED".equals(action)) {
				// this is handled by the now playing text change broadcast
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR".equals(action)) {
				// if the service sets up a message about what happened inform user
				String message = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");
				if (message != null) {
					// The service's error message replaces the title line and is also stored in
					// statusText, so it survives a rotation.
					setTrackTitle(message);
				}
			}
		}
	}

	// Cache Service Receiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	// Set Ringtone Receiver
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			// Both ringtone outcomes are received but not acted on.
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// the ringtone has been set
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR".equals(action)) {
				// the ringtone could not be set
			}
		}
	}

	// Playlist Manager Receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			// Fires when the manager finished loading the stored playlist. The loaded list
			// replaces ours, inherits the current modes, is synced with the service, shown, and
			// saved again.
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// give the service the new playlist only if it was playing ours or nothing
				boolean updateCurrent = true;
				// && binds tighter than ||, so this reads: no service, or a service holding a
				// non-null playlist other than ours. Example: the service is playing another
				// screen's list, so updateCurrent is false and that list is not replaced below.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateCurrent = false;
				}

				// make sure this activity refreshes with shuffle and repeat mode as they were
				final Playlist.RepeatMode startRepeatMode = getRepeatMode();
				// Both modes are read before the playlist field is replaced, so the loaded list
				// takes the modes the user last chose rather than those stored with the file.
				final Playlist.ShuffleMode startShuffleMode = getShuffleMode();

				// see if we can use the loaded playlist
				Playlist loadedPlaylist = Audio280390_PlaylistManager.getCurrentPlaylist();
				// The manager passes its result through its static current playlist. A null there
				// leaves the screen unchanged.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = startRepeatMode;
					playlist.shuffleMode = startShuffleMode;

					// make our playlist current in the audio service
					syncServicePlaylist(playlist);

					// show the playlist
					refreshList();

					// fix shuffle and repeat mode indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// save the list and the state of shuffle and repeat mode
					savePlaylist();

					// updateCurrent can only be true with a non-null audioService, so the calls
					// below cannot hit a null service.
					if (updateCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshSeekBar();

					// Restarts the elapsed-time blink when this list is loaded into a service that
					// is already paused on it.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no saved playlist could be loaded so expand the list
				expandPlaylist();
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// give the service the new playlist only if it was playing ours or nothing
				boolean updateCurrent = true;
				// Same check as in the loaded case: the expanded list only replaces the service's
				// playlist when the service held ours or nothing.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateCurrent = false;
				}

				// make sure this activity refreshes with shuffle and repeat mode as they were
				Playlist.RepeatMode startRepeatMode = getRepeatMode();
				Playlist.ShuffleMode startShuffleMode = getShuffleMode();

				// see if we can use the expanded playlist
				Playlist loadedPlaylist = Audio280390_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = startRepeatMode;
					playlist.shuffleMode = startShuffleMode;

					// make our playlist current in the audio service
					syncServicePlaylist(playlist);

					// show the playlist
					refreshList();

					// fix shuffle and repeat mode indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The expand result is not saved here, because the expand intent already asks
					// the manager to save after expanding. The spinner is stopped whether or not a
					// playlist came back.
					if (updateCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// stop progress spinner
				stopProgress();
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// this activity does not need to do anything here
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistManager may include an extra with closest status to error
				String statusString = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// An unknown status name throws from valueOf. Only a failed expand needs the
					// spinner stopped, since that is the only operation that starts it.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							// need to stop the progress operation we started
							stopProgress();
							break;

						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						default:
							break;
					}
				}
			}
		}

	}  // end of list manager receiver

	// Menu handler
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Builds the menu from R.menu.audio_list_options_menu and then trims it to match the
		// flags. The refresh item is kept only when needRefresh is set, and a spinner requested
		// earlier is attached here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// see if there is or will be a refresh button
		if (needRefresh) {
			// Kept in a field so that updateRefreshMenu and stopProgress can swap its action view
			// between a ProgressBar and nothing.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				updateRefreshMenu();
			}
		} else {
			// no refresh menu item (native playlist is complete)
			refreshMenuItem = null;
			// Without a refresh item, updateRefreshMenu only records the request in
			// startProgressWhenReady.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Menu handler
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that set handled return true here. The shuffle cases leave handled false, so after
		// changing the mode the item is also passed to the base class, and its answer is returned.
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
				// The visible row is saved before expanding, so refreshList can scroll back to it
				// when the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share: {
				String subject = "";
				// With a prepared service, the share text is "listening to <now playing>" followed
				// by the current item's uri. Otherwise it is a description of our playlist's
				// current item, and finally the app title.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasUri()) {
						if (subject.length() > 0) {
							subject += " ";
						}
						subject += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					subject = describeItem(playlist.getCurrentItem());
				}
				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, AppDefaults.getTitle(this, defaultTitleId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					// Stop is sent as a service command intent addressed to the service's own
					// class.
					Intent spActionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(spActionIntent);
				}
				handled = true;
				break;
			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	// Menu prepare handler
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// check either shuffle on or off in subMenu
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		// Only one radio item per submenu is checked; the menu system unchecks the others in a
		// checkable group.
		if (shuffleModeItem != null) {
			SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
			if (shuffleMenu != null) {
				int checkId = R.id.shuffle_mode_off;
				// Any mode other than SEQUENTIAL checks the "on" item.
				if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
					checkId = R.id.shuffle_mode_on;
				}

				MenuItem shuffleItem = shuffleMenu.findItem(checkId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		// check either repeat off, single, or all in subMenu
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatMenu = repeatModeItem.getSubMenu();
			if (repeatMenu != null) {
				// OFF and any mode not listed keep the "off" item checked.
				int checkId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}

				// check off the right playlist mode
				MenuItem repeatItem = repeatMenu.findItem(checkId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Button click handler
	@Override
	public void onClick(View view)
	{
		// Dispatches control bar taps by view id. Play and pause always go to the service as
		// commands, while previous and next only move our own cursor when the service is playing
		// another list.
		if (view != null) {
			Intent spActionIntent;
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play makes our playlist the service's playlist and asks it to start at our
				// current index, or at 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					spActionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					spActionIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					spActionIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
					startService(spActionIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					spActionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(spActionIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					spActionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(spActionIntent);
				}
			} else if (viewId == R.id.prev) {
				// Without the service playing this list, previous and next just move the
				// playlist's current index and redraw the rows, so the next play starts from
				// there.
				if (isPlayingThisPlaylist()) {
					spActionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(spActionIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					spActionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(spActionIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between the two modes and shows the matching toast through
				// setShuffleMode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	// list item click handler
	@Override
	public void onTrackSelected(int position)
	{
		// Negative positions come from rows that are no longer bound to a track and are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Invalid or stale positions produce an empty menu, so onContextItemSelected only sees
		// positions that were valid when the menu opened.
		if (this.playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		// figure out the title for the new menu
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			// put item's name into new context menu
			menu.setHeaderTitle(item.title);

			// add the track info item
			menu.add(CONTEXT_MENU_ID_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			// put a generic context menu name in
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// the list position is passed as the item ID
		if (ringtoneMenuEnabled && hasPhoneService()) {
			// The ringtone option is hidden on devices without a phone radio, because
			// setTrackAsSound refuses ringtones there.
			menu.add(CONTEXT_MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(CONTEXT_MENU_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(CONTEXT_MENU_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(CONTEXT_MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// the item ID holds the list position of the selected track
		int position = item.getItemId();
		// Items without a position id belong to the base class.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case CONTEXT_MENU_ID_RINGTONE:
			{
				if (ringtoneMenuEnabled) {
					// On Android M and later, writing system sounds needs the write-settings
					// grant. Without it, the type and track are parked and the settings screen is
					// offered first.
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_CODE_RINGTONE, position);
					} else {
						requestWriteSettings(REQUEST_CODE_RINGTONE, position);
					}

					return true;
				}
				break;
			}

			case CONTEXT_MENU_ID_NOTIFICATION:
			{
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_CODE_NOTIFICATION, position);
					} else {
						requestWriteSettings(REQUEST_CODE_NOTIFICATION, position);
					}

					return true;
				}
				break;
			}

			case CONTEXT_MENU_ID_ALARM:
			{
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_CODE_ALARM, position);
					} else {
						requestWriteSettings(REQUEST_CODE_ALARM, position);
					}

					return true;
				}
				break;
			}

			case CONTEXT_MENU_ID_INFO:
			{
				// The item is only stored here. Showing the progress dialog runs onPrepareDialog,
				// which starts the matching info task for pendingItem.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();

						pendingItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			}

			case CONTEXT_MENU_ID_SHARE:
			{
				// The share text falls back to the app title when the item cannot be described. A
				// missing playlist or item produces a toast and then falls through to the final
				// return true.
				if (shareMenuEnabled) {
					String subject = "";
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							subject = describeItem(selectedItem);
							if (subject.length() == 0) {
								subject = getString(R.string.listening_to, AppDefaults.getTitle(this, defaultTitleId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// now that we have a valid Intent we'll call startActivity on it
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}

			case CONTEXT_MENU_ID_DOWNLOAD:
			{
				// A bound cache service downloads directly. Otherwise a DOWNLOAD command intent,
				// with AUTOPLAY true, is sent to the cache service class. Live streams and
				// uncacheable items are skipped.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, true);
						} else {
							// ask the cache service to do the work
							Intent downloadIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			case CONTEXT_MENU_ID_STREAM:
			{
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, false);
							return true;
						}

						// ask the cache service to do the work
						Intent downloadIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			}

			case CONTEXT_MENU_ID_CANCEL:
			{
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;
			}

			// Both play variants start the track by position, exactly like a row tap.
			case CONTEXT_MENU_ID_PLAY:
			case CONTEXT_MENU_ID_PLAY_CACHED:
			{
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}

			case CONTEXT_MENU_ID_PAUSE:
			{
				// Pause and stop only act when the row is the current track of the playlist the
				// service is playing, so they cannot affect another screen's playback.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					// ask the service to pause
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent spActionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(spActionIntent);
					return true;
				}
				break;
			}

			case CONTEXT_MENU_ID_STOP:
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					// ask the service to stop
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent spActionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(spActionIntent);
					return true;
				}
				break;
			}

			case CONTEXT_MENU_ID_SEEK_BEGINNING:
			{
				// seek to beginning of audio
				if (audioService != null && playlist != null) {
					// Becomes true when a stored position was reset, which triggers the row redraw
					// below. Without a cache service and for a track that is not current, nothing
					// changes.
					boolean instantRefresh = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						// make sure the cache service also has the updated position
						if (cacheService != null) {
							// The cache service keeps its own saved position per uri, so it is
							// zeroed alongside the player to keep the row's progress in step.
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						instantRefresh = true;
					} else if (cacheService != null) {
						// make sure the cache service also has the 0 position
						cacheService.setProgress(playlist.getUri(position), 0);
						instantRefresh = true;
					}

					if (instantRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			case CONTEXT_MENU_ID_DELETE:
			{
				// delete the cached file
				if (playlist != null) {
					// Deletion goes through the bound cache service, or a DELETE command intent
					// when it is not bound.
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedItem.uri);
							return true;
						}

						// ask the cache service to do the work
						Intent spActionIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						spActionIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", selectedItem.uri);
						startService(spActionIntent);
						return true;
					}
				}
				break;
			}

			default: return super.onContextItemSelected(item);
		}

		// Groups that break out of the switch without acting, for example because a feature flag
		// is off, still report the item as handled.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// create dialog
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The inflated view is kept in infoDialogView so that onPrepareDialog can fill it
				// and onSaveInstanceState can read its scroll position.
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(infoDialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Dismissing the dialog either way clears the flag, so the dialog
								// is not reopened on the next recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case DIALOG_GETTING_TRACK_INFO: {
				// create progress dialog
				ProgressDialog dialog = new ProgressDialog(this);
				// Indeterminate because the info tasks report no progress. Preparing this dialog
				// is what launches the fetch.
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				// the user can cancel this operation by hitting the back button
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// A back press cancels the fetch and forgets the item. The dialog is
						// removed rather than dismissed, so the next request builds it anew and
						// runs onPrepareDialog again.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Managed dialogs are prepared every time they are shown, including re-showing after
	 * recreation. For track info it copies the info* fields into the view; for the progress dialog
	 * it starts the background fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Nothing is filled when the dialog is not meant to be visible, or when its view
				// was never inflated in this instance.
				if (!showingTrackInfo || infoDialogView == null) {
					break;
				}

				// set the name of the track in the dialog
				TextView text = (TextView) infoDialogView.findViewById(R.id.title_text);
				if (text != null) {
					// Null and empty titles both fall back to the "track has no title" string.
					String theTitle = infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title);
					text.setText(theTitle);
				}

				View heading = infoDialogView.findViewById(R.id.artist_heading);
				View line = infoDialogView.findViewById(R.id.artist_line);
				text = (TextView) infoDialogView.findViewById(R.id.artist_text);
				// Each optional field (artist, album, year, stream info, description) shows its
				// heading, divider and text together when non-empty, and hides all three
				// otherwise.
				if (infoArtist != null && infoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = infoDialogView.findViewById(R.id.album_heading);
				line = infoDialogView.findViewById(R.id.album_line);
				text = (TextView)infoDialogView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = infoDialogView.findViewById(R.id.year_heading);
				line = infoDialogView.findViewById(R.id.year_line);
				text = (TextView)infoDialogView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = infoDialogView.findViewById(R.id.shoutcast_heading);
				line = infoDialogView.findViewById(R.id.shoutcast_line);
				text = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = infoDialogView.findViewById(R.id.description_heading);
				line = infoDialogView.findViewById(R.id.description_line);
				text = (TextView)infoDialogView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoDescription);
						text.setVisibility(View.VISIBLE);

						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
						// The scroll is posted so that it runs after the dialog has laid out its
						// text. Scrolling before layout would have no content height to scroll
						// into.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				AudioItem item = pendingItem;
				// Preparing without an item, for example after a recreation that lost it, posts
				// the "no track info" runnable instead of starting a task.
				if (item == null) {
					if (handler != null) {
						handler.post(new NoTrackInfoRunnable(this));
					}
					break;
				}

				if (item.type.isLiveStream()) {
					// create a task to download stream information
					if (isNewBadHtml(item.uri)) {
						// A live stream's info is fetched only when its uri differs from
						// lastBadHtml. A uri matching lastBadHtml gets an empty metadata dialog
						// right away.
						pendingItem = item;
						TrackLoadListener listener = new TrackLoadListener(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						infoTask = streamTask;
						streamTask.execute(new String[] {item.uri});
					} else { // otherwise display empty data to the user now
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					InfoLoadedListener listener = new InfoLoadedListener(this, item);

					// create a task to read the track information
					if (item.isAsset()) {
						// Assets are opened through the AssetManager. The path is the playlist
						// folder joined with the item uri when the folder is non-empty; for
						// example folder "audio" and uri "a.mp3" give "audio/a.mp3".
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String uriStr2 = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + uriStr2 : uriStr2;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch (IOException ex) {
							// If the asset cannot be opened, the task is dropped and the dialog is
							// still shown, from the item alone, on the handler thread.
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowTrackRunnable(Audio280390.this, item));
							}
						}
					} else {
						// Other items, such as remote files, are read from their uri by
						// ItemInfoTask.
						ItemInfoTask itemTask = new ItemInfoTask(listener);
						infoTask = itemTask;
						itemTask.execute(new String[] {item.uri});
					}
				}

				break;
			}
			default:
				break;
		}
	}

	// permission result from setting a ringtone
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Called after ActivityCompat.requestPermissions. The request code is the sound type, and
		// pendingTrack still holds the row. An empty grantResults array, as given when the prompt
		// is interrupted, counts as a denial. The pending values are cleared afterwards in every
		// case.
		switch (requestCode) {

			case REQUEST_CODE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_CODE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_CODE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// clear pending parameters
		pendingType = -1;
		pendingTrack = -1;
	}

	// result of the request to change system settings
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Called on return from the write-settings screen. If the grant is now present, the parked
		// request resumes through the storage permission step; otherwise it is dropped.
		if (requestCode == CALL_CODE_CHANGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {

				// try again to set the sound the user requested
				if (pendingType != -1 && pendingTrack != -1) {
					// Both values must still be set; a -1 in either means the request was already
					// cancelled.
					setSoundWithPermission(pendingType, pendingTrack);
				}
			} else {
				pendingType = -1;
				pendingTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio280390_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ANALYTICS_CATEGORY;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is reset in onPause, so it is only true between this call and the next pause.
		retained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	// Back button handler
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// create the activity
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// call base class to instantiate the activity
		super.onCreate(savedInstanceState);

		// Order matters below: the control views are inflated and wired before the list is set up,
		// saved state is read before the playlist source is chosen, and theme colors are applied
		// last, once all the tinted views exist.
		setToolbarTitle(R.string.Audio280390_activity_title);

		// set up music controls control view
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The control bar is a ViewStub. Inflating it creates the play, pause and other buttons
		// that the findViewById calls below need.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View layoutView = stub.inflate();
			if (layoutView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// set up shuffle and repeat buttons
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// create the list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip relayout of itself when the adapter content
		// changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleId == -1) {
			defaultTitleId = AppDefaults.getDefaultTitleId(this);
		}

		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			// this is a recreation from a previous state
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			// A dialog that was open, or a fetch that was in flight (pendingItem restored), both
			// mark track info as pending, which changes the load age limit below.
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);

			pendingItem = savedInstanceState.getParcelable(SAVED_PENDING_ITEM);
			if (pendingItem != null) {
				trackInfoPending = true;
			}

			infoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(PREF_STATUS_TEXT);
			if (statusText != null) {
				// The restored status line is shown at once instead of waiting for the next
				// service broadcast.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		}

		refreshPending = false;

		// either load the playlist or build it from the resources
		if (!Audio280390_PlaylistManager.isLoading(this)) {
			// Expandable playlists go through the playlist manager asynchronously. A load age
			// limit of 0 is used when track info is pending or showing, and PLAYLIST_MAX_AGE
			// otherwise. Fixed playlists are built synchronously from the four resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio280390_track_types, R.array.Audio280390_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// force a reload when the track info is being restored
				loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE : 0);
			} else { // otherwise just load the playlist into the adapter
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_KEY;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio280390_track_files, R.array.Audio280390_track_titles, R.array.Audio280390_track_descriptions, R.array.Audio280390_track_types);
				// The resource-built list takes its shuffle and repeat modes from preferences and
				// records this activity's class name.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// On a recreation these flags already came from the saved state, so they are only
			// computed for a fresh start while a manager operation is in progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio280390_track_types, R.array.Audio280390_track_files);
				needRefresh = playlistExpandable;
			}

			// show the refresh progress while the playlist is expanding
			if (Audio280390_PlaylistManager.isExpanding(this)) {
				// An expand that is still running shows the spinner, or records it for when the
				// menu is created.
				updateRefreshMenu();
			}
		}

		// volume keys control the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// track the current orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Only recorded here; -1 remains if there is no display.
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the toolbar theme's primary color, since no swatch has
		// arrived yet.
		applyThemeColors(-1);
	}

	@Override
	protected boolean isParentReachable()
	{
		// The "material" argument is passed straight to the shared static helper.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onPause()
	{
		// The scroll position and playback state are written on every pause, so refreshList can
		// restore the scroll position after a restart.
		super.onPause();

		// save the list index and track
		savePlaybackState();

		retained = false;
	}

	@Override
	protected void onRestart()
	{
		// call the base class
		super.onRestart();

		// A fixed playlist needs no catch-up. For an expandable one, the stored manager status
		// tells whether an expand (EXPANDED) or a save (SAVED) finished while this screen was
		// stopped and its receivers were unregistered.
		if (playlistExpandable) {
			AdManager.refresh();

			// see if the playlist manager finished while we were stopped
			PlaylistStatus status = Audio280390_PlaylistManager.readStatus(this);
			// The stored status is read here because the matching broadcast may have been sent
			// while no receiver was registered.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(PLAYLIST_MAX_AGE);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// re-attach the delayed ad
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The ad is loaded again into the same container once the base class signals a delayed
		// load.
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// A running info task is cancelled, and the item and service references are dropped, when
		// the activity goes away.
		super.onDestroy();

		// stop any track info task
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// bind to the audio service
	@Override
	protected void onStart()
	{
		// Mirrors onStop: it binds the audio service and registers the three receivers, each
		// guarded so that a second onStart without an onStop does not register twice.
		super.onStart();

		// get the user's podcast preference
		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE starts the service if needed. bindRequested blocks another bind while
		// this one is still connecting.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START", null, this, AudioService.class);
			intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}

		// make sure we start getting notification of audio events
		if (audioReceiver == null) {
			// The filter adds CATEGORY_DEFAULT, so only broadcasts that match one of these actions
			// and carry no other category are delivered here.
			IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		// make sure we start getting notification when a ringtone gets set
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// listen for playlist manager events
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Resyncs the seek bar with a service that may already have been bound before this start.
		refreshSeekBar();
	}

	// unbind from the audio service
	@Override
	protected void onStop()
	{
		// Mirrors onStart: it saves the playlist, cancels the cache task, unbinds, and unregisters
		// every receiver, so no UI callbacks arrive while the screen is stopped.
		super.onStop();

		// make sure the list is saved unless the playlist manager is already saving it
		if (playlistExpandable && !Audio280390_PlaylistManager.isSaving(this)) {
			// The save is skipped when the manager is already saving, so two saves of the same
			// file are not started at once.
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			// Unbinding does not call onServiceDisconnected, so both flags are reset by hand here,
			// which lets the next onStart bind again.
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// don't receive status changes anymore
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// don't get ringtone notifications either
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// don't get playlist manager notifications either
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so that they are looked up afresh after restart. A null
		// titleView also makes refreshSeekBar rewrite the title from the service.
		titleView = null;
		seekBar = null;
		stopProgress();
	}

	// Called when the themed color has been changed
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor)
	{
		// -1 means no swatch color; the control bar background is then left as it was, but the
		// accent color is still applied.
		if (swatchColor != -1) {
			// paint the controls with the themed color
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// call the base class
		super.onSaveInstanceState(savedInstanceState);

		// if user requested track info save the item to retrieve and show upon restore
		if (pendingItem != null) {
			// Only a non-null item is stored, so onCreate restores pendingItem only when a fetch
			// was in flight.
			savedInstanceState.putParcelable(SAVED_PENDING_ITEM, pendingItem);
		}

		savedInstanceState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);

		// save scroll position and track info dialog text
		savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored infoScrollY is not saved.
		if (showingTrackInfo && infoDialogView != null) {
			View view = infoDialogView.findViewById(R.id.scrollview);
			if (view != null) {
				infoScrollY = view.getScrollY();
				savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLLY, infoScrollY);
			}
		}

		savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, infoTitle);
		savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, infoAlbum);
		savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, infoArtist);
		savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, infoYear);
		savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, infoShoutcast);
		savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, infoDescription);

		savedInstanceState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefresh);
		savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		// save the current status text
		savedInstanceState.putString(PREF_STATUS_TEXT, statusText);
	}

	/**
	 * Asks the playlist manager to load the stored playlist file. maxAge is sent in milliseconds,
	 * and the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistWithMaxAge(long maxAge)
	{
		// create an Intent for the PlaylistManager to do the work
		Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager.action.LOAD", null, this, Audio280390_PlaylistManager.class);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// fill in the track info fields from the stream metadata
	private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcastInfo;
		// The empty metadata object is compared by identity, so only the StreamMetadata.empty()
		// instance, or null, takes the title-only branch.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			// A non-empty song title is placed under the station title with a blank line between;
			// for example item "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
			infoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
			// One line each for online state (any non-zero status counts as online), current and
			// unique listeners, peak listeners, listener limit and bitrate.
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			infoTitle = item.title;
			shoutcastInfo = "";
		}
		infoShoutcast = shoutcastInfo;
		// Streams carry no artist, album or year, so those fields are emptied and onPrepareDialog
		// hides their rows.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	// clear the track info task
	void resetTrackInfo()
	{
		// Called once a fetch has finished or been abandoned, so the cancel paths do not act on a
		// stale task.
		infoTask = null;
	}

	// show the track info text from its top
	void resetTrackInfoScroll()
	{
		infoScrollY = 0;
	}

	// clear the item whose track info was requested
	void clearTrackInfoItem()
	{
		pendingItem = null;
	}

	// show the track info dialog for a stream
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// The task and item are cleared immediately, while the dialog swap is posted to the
		// handler because the caller may not be on the main thread. The progress dialog is removed
		// before the info dialog is shown.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setStreamTrackInfo(item, metadata);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// true if the cached file for the uri exists
	private boolean hasCachedFile(String uri)
	{
		// True only with a bound cache service, a non-empty uri, and a file present at the path
		// the cache service reports for that uri.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	// move the new playlist to the service's current track and make it the service's playlist
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Makes a freshly loaded playlist the service's playlist while keeping the service's
		// current track selected in it, so the playing track does not jump when the list is
		// replaced.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkConsistency();
			// Callers assign the playlist field to newPlaylist before calling, so this compares
			// the service's list with the new one. An equal list skips the index search.
			if (!servicePlaylist.isEqualTo(playlist)) {
				// A service that is playing an unrelated list is left untouched, and the method
				// returns without handing over the new list.
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}

				// find the service's current track in the new playlist
				int currentIndex = servicePlaylist.getCurrentIndex();
				// The service's stored index is trusted only when it still points at the item
				// being played. Otherwise the played item is searched in the new list, first as an
				// item and then by uri.
				if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						currentIndex = newPlaylist.indexOf(currentItem);
						if (currentIndex == -1) {
							currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						currentIndex = -1;
					}
				}

				// An item that is missing from the new list leaves the new list's own index
				// unchanged.
				if (newPlaylist.isValidIndex(currentIndex)) {
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}
			// Carries the service's play, pause or stop state into the new list.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	// stop progress spinner
	void stopProgress()
	{
		// Removes the ProgressBar from the refresh item and cancels any pending request to show
		// it.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the current playlist. It
	 * then scrolls to the saved row, and plays track 0 if a refresh asked for it.
	 */
	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio280390);
			recyclerView.setAdapter(adapter);
		}
		else { // for now, always give adapter the Playlist
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// jump to the first visible index from the previous display
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// The row saved by savePlaybackState, or 0 when none has been saved.
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// start playback on the first item when requested
		if (refreshPending && playlist != null && audioService != null) {
			// Playback only starts when the service is idle, or is paused on another list, so a
			// track already playing from this list is not restarted.
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}

			refreshPending = false;
		}
	}

	/**
	 * Saves the playlist through the manager. The static current playlist must be set before
	 * startService, because the manager reads it from there.
	 */
	private void savePlaylist()
	{
		// now start the playlist manager to save our playlist
		Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager.action.SAVE", null, this, Audio280390_PlaylistManager.class);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// set the value of static current playlist in the manager so it can use it for the save
		Audio280390_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Order matters: the playlist index moves first, so even without a service the row selection
	 * updates. The adapter item at the index is then looked up, and a missing item or service
	 * returns early.
	 */
	private void playTrack(final int requestedIndex)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(requestedIndex);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(requestedIndex) : null;
		if (selectedItem == null || audioService == null) {
			return;
		}

		// The service is pointed at our playlist before the play command arrives, so TRACK_INDEX
		// refers to this list.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

		// send the position to the service as an intent
		Intent spActionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		spActionIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", requestedIndex);

		// call startService so Service knows its a command not a bind request and it won't exit if user leaves player
		startService(spActionIntent);

		// Forces the next setTrackTitle or refreshSeekBar to look up the title view again.
		titleView = null;
		// The same play intent doubles as the bind intent when not bound, and onServiceConnected
		// then refreshes the seek bar. When already bound, the seek bar is refreshed at once.
		if (!serviceBound) {
			bindRequested = true;
			bindService(spActionIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshSeekBar();
		}
	}

	/**
	 * Parks the request and asks for confirmation. OK opens the system write-settings screen,
	 * which comes back to onActivityResult with code 50; cancel or back clears the parked values.
	 */
	private void requestWriteSettings(int type, int track)
	{
		// let user know why we're asking for the permission to change settings
		pendingType = type;
		pendingTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// request permission
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the screen for this app's own package.
						settingsIntent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));

						startActivityForResult(settingsIntent, CALL_CODE_CHANGE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingType = -1;
						pendingTrack = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingTrack = -1;
			}
		});
	}

	private boolean canWriteSettings()
	{
		// Before Android M the write-settings grant does not exist, so this reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Tints the control bar. selectedColor is the given color, or the toolbar theme's primary
	 * color when -1 is passed. The shuffle and repeat indicators get the theme's secondary color
	 * when a toolbar theme resolves, and selectedColor otherwise.
	 */
	private void applyThemeColors(int lightColor)
	{
		if (lightColor == -1) {
			// take the primary color of the toolbar theme
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// 0 means the toolbar_theme attribute did not resolve, in which case the previous
			// selectedColor is kept.
			if (toolbarTheme != 0) {
				selectedColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		} else {
			selectedColor = lightColor;
		}

		accentColor = selectedColor;

		// allow a different accent color for the shuffle and repeat buttons
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), selectedColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(selectedColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(selectedColor);
		}

		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView durationText = (TextView) findViewById(R.id.time_total);
		if (durationText != null) {
			durationText.setTextColor(selectedColor);
		}
	}

	/**
	 * The pause button shows, and play hides, only when headState is true and the service is
	 * playing this list. Example: another list playing with headState true still shows play.
	 */
	private void updatePlayPauseButtons(boolean headState)
	{
		boolean playPlaylist = headState && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for null or for a uri equal to lastBadHtml, and true otherwise.
	 * onPrepareDialog uses it to decide whether a stream's info is worth fetching.
	 */
	private boolean isNewBadHtml(String html)
	{
		if (html == null) {
			return false;
		}

		if (html.equals(lastBadHtml)) {
			return false;
		}

		return true;
	}

	/**
	 * Needs the write-settings grant already checked. Without storage permission it shows the
	 * rationale or requests it directly, using type as the request code; with it, the sound is set
	 * at once and the pending values are cleared.
	 */
	private void setSoundWithPermission(int type, int selectedQueueIndex)
	{
		// remember what we were trying to do for the permission result
		pendingType = type;
		// Kept so that onRequestPermissionsResult, or the rationale's OK button, knows which row
		// and sound type to finish.
		pendingTrack = selectedQueueIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown only when the system says one is due. Its OK button
			// then requests the permission with pendingType as the code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio280390.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingType = -1;
								pendingTrack = -1;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// try to set the track as the sound
			switch (type) {
				// Cases use the context menu ids, which equal the request codes passed in as type.
				case CONTEXT_MENU_ID_RINGTONE: {
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case CONTEXT_MENU_ID_NOTIFICATION: {
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case CONTEXT_MENU_ID_ALARM: {
					setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}

			// clear state variables
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, the index is invalid, the item is
	 * a live stream, or a ringtone is requested on a device without phone service. Otherwise it
	 * hands the item, folder and type to SetRingtoneService.
	 */
	private void setTrackAsSound(final int index, final int type)
	{
		// the sound file needs external storage
		String storageState = Environment.getExternalStorageState();
		// The error text embeds the sound's name. getSoundTypeName throws for a type other than
		// the three RingtoneManager types.
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			int errorId = R.string.unable_to_set_no_external_storage;

			Toast.makeText(this, getString(errorId, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// make sure we have a valid playlist
		if (playlist != null) {

			// get the selected item
			AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			// isValidIndex is checked first, so an out-of-range row gives the "could not get item"
			// toast instead of a lookup.
			if (selectedItem != null) {
				// make sure live streams are not selected as sounds
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				// a ringtone can't be set without phone service
				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					// Only ringtones need a phone radio; notification and alarm sounds are still
					// allowed.
					int errorId = R.string.unable_to_set_ringtone_on_wifi;

					Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					return;
				}

				// setting a ringtone is a service intent
				Intent soundIntent = new Intent(this, SetRingtoneService.class);
				// The item and the playlist folder are sent together, so the service can locate
				// asset tracks stored under the folder.
				soundIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM", selectedItem);
				soundIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				soundIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE", type);
				startService(soundIntent);

			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names; any
	 * other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Builds "audio_event" from the category "Audio".
	 */
	private static String getAnalyticsEvent()
	{
		return ANALYTICS_CATEGORY.toLowerCase() + "_event";
	}

	// return true if this device has phone service
	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having phone service; only a reported
		// PHONE_TYPE_NONE returns false.
		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// updates the seek bar and current time while playing
	private Runnable progressUpdater = new Runnable() {
		// Runs on the seek bar's thread. Each run reads the position, updates the bar and the
		// time, and re-posts itself only while playing, so the chain ends by itself on pause or
		// stop.
		@Override
		public void run()
		{
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				// -1 means the service has no position. ProgressBar clamps the progress into its
				// range, so the bar shows the start and the time reads 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLIS);
				}
			}
		}
	};

	/**
	 * Builds "listening to" text for an item: the title with any non-empty album, artist and year
	 * in parentheses, separated by commas, then the uri. Example: title "Song", album "Best", no
	 * artist, year "Y" and a uri u give "Song (Best, Y) u". Without a title only the uri is used,
	 * and with neither the text is empty.
	 */
	private String describeItem(AudioItem item)
	{
		String describeString = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", ";
							title += artist;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// append the uri when the item has one
				if (item.hasUri()) {
					describeString = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					describeString = title;
				}
			} else {
				String uriString = item.uri;
				if (uriString != null && uriString.length() > 0) {
					describeString = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, describeString);
	}

	private SharedPreferences getPrefs()
	{
		// The file is opened by name in private mode, so the modes stored here are shared by every
		// instance of this activity.
		return getSharedPreferences(PLAYLIST_PREFS_FILENAME, Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// get the shuffle mode from settings
		SharedPreferences prefs = getPrefs();
		// The stored name defaults to SEQUENTIAL, so with a preferences object this yields a mode.
		// An unknown stored name makes valueOf throw. The playlist and service fallbacks below
		// only apply when no preferences object is returned.
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// see if we want to get it from the current playlist
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// get the repeat mode from settings
		SharedPreferences prefs = getPrefs();
		// Same lookup as the shuffle mode, defaulting to OFF.
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		// see if we want to get it from the current playlist
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Applies the mode to the service and our playlist, updates the indicator, commits the choice
	 * synchronously to preferences, and shows the message as a toast when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// if we have player store the new mode
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// set the mode on the current playlist if it exists
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// update the indicator view
		updateRepeatIndicator(mode);

		// save the mode using app preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeString = mode.name();
				editor.putString(REPEAT_MODE, modeString);
				editor.commit();
			}
		}

		// let the user know what happened
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A single Toast is reused, so quick repeated taps replace the text of the visible toast
	 * instead of queueing several.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() <= 0) {
			return;
		}

		// reuse a single toast
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// set the mode on the current playlist if it exists
		if (playlist != null) {
			// Switching to SHUFFLE reshuffles our list; switching to SEQUENTIAL only changes the
			// mode field.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// if we have a player store the new mode so its playlist gets updated
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// shuffle the service's list if it does not have the same tracks
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when its order differs from ours, or when
				// we have no playlist. When the orders match, for example because both are the
				// same object just shuffled above, it is not shuffled a second time.
				boolean sameList = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!sameList) {
					servicePlaylist.shuffle();
				}
			}
		}

		// update the indicator view
		updateShuffleIndicator(mode);

		// save the mode using app preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeString = mode.name();
				editor.putString(PLAYLIST_MODE, modeString);
				editor.commit();
			}
		}

		// let the user know what happened
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Show an alert dialog
	private void showConfirmDialog(String message,
	  DialogInterface.OnClickListener listener,
	  DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons, and the callers tell them apart by the which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or outside taps go to cancelListener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// handlers for media controls and seek bar
	private void refreshSeekBar()
	{
		// Looks the seek bar up again on every call, because onStop nulls it. The bar is enabled
		// and synced only while the service is playing this list; otherwise it is disabled.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The maximum is the track duration, so progress and seek values are in the
					// service's position units, and TimeFormatter turns them into m:ss text.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String currentTime = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);

					String totalTime = "0:00";
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTime(totalTime);

					// keep updating the seekbar while playing
					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater chain only while playing.
						seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each refresh. It ignores programmatic progress
				// changes, and seeks only while this list is playing, though the time label always
				// follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar s, int progress, boolean fromUser)
					{
						if (!fromUser || audioService == null) {
							return;
						}

						// only seek when the service plays this playlist
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar s)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar s)
					{
					}
				});

				// Keeps the play/pause buttons matched to the service state at the moment of the
				// refresh.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Both time setters look up their view lazily and quietly do nothing if the layout lacks it.
	 */
	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Also records the text in statusText for the Stopped and now-playing checks and for saving
	 * across recreation, even when no title view exists.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	// blinks the current time while paused
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run()
		{
			// Each tick flips visibility. Starting with blinkVisible false, the first tick hides
			// the time and the second shows it. The broadcast handlers force the time visible when
			// they stop the blink.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// select drawable and set highlight color based on state
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		// OFF uses the plain icon in the accent tint. ONE_TRACK uses the repeat-one icon and
		// ALL_TRACKS the plain icon, both in selectedColor, so only the icon shape and the tint
		// tell the modes apart.
		if (image != null) {
			int tint;
			switch (repeatMode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = accentColor;
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = selectedColor;
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = selectedColor;
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			image.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// select drawable and set highlight color based on state
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		// SHUFFLE keeps whatever drawable the button already has and only changes its tint to
		// selectedColor; SEQUENTIAL resets the icon and tints it with the accent color.
		if (button != null) {
			int tint;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = accentColor;
					break;
				case SHUFFLE:
					tint = selectedColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	// expand and reload the playlist
	private void expandPlaylist()
	{
		// create an Intent for the PlaylistManager to do the work
		Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio280390_PlaylistManager.class);

		// set the value of static current playlist in the manager
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The manager receives an empty playlist with our id, source, modes and class name, and
		// fills it from the resource arrays named in the extras. The result comes back through a
		// PLAYLIST_EXPANDED broadcast, and the manager is asked to save it afterwards.
		builder.id = PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio280390_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280390_track_files);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280390_track_titles);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio280390_track_descriptions);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280390_track_types);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// show the refresh progress
		updateRefreshMenu();
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state and current index, in
	 * activity-private preferences. It does nothing before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null) {
			return;
		}

		// get the first fully visible list index
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION, for example with an empty list, is stored as row 0.
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREF_LIST_INDEX, listIndex);

				// save the playlist state just in case it needs to be reloaded
				if (playlist != null) {
					// The state is stored by enum name and the index as the raw current index,
					// which may be -1.
					editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
					editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	// true if the audio service plays this activity's playlist
	private boolean isPlayingThisPlaylist()
	{
		// True only with a bound service, a loaded playlist, and isSameAs matching the service's
		// playlist. Many handlers use it to keep this screen from controlling another screen's
		// playback.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void updateRefreshMenu()
	{
		// start the progress later if the menu isn't there yet
		boolean pending;
		// With the menu item present, a ProgressBar becomes its action view at once. Otherwise
		// startProgressWhenReady is set so that onCreateOptionsMenu starts the spinner later.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}
}
