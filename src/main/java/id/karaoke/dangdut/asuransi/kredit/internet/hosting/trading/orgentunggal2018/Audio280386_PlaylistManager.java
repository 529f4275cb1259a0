package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is responsible of loading, expanding and saving playlists in background, getting
 * such operations off the UI thread.
 * In order to send actions to this service, use intents with actions ACTION_* as defined below.
 * You can check procedure status by retrieving the PlaylistStatus value at preferences with key
 * "STATUS": if it is in status *ing, an action is being executed; otherwise, it has finished.
 * On finishing its work, the service will send a broadcast intent as defined by BROADCAST_*.
 */
public class Audio280386_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file to store service data.
	 */
	public static final String PREFERENCES_NAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager";

	/**
	 * Value for the preference key "STATUS".
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Playlist loader instance.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Playlist builder instance.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Flag to identify if some execution has been cancelled;
	 */
	private volatile boolean cancelled;

	/**
	 * The playlist being used, after having been loaded and/or expanded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns a reference to the Playlist instance currently being used.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by every instance of this service and by callers. It stays null
		// until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}


	/**
	 * This action causes the manager service to start loading the playlist at address received at
	 * extra data. It will also check if that playlist is older than the maximum age given in extra
	 * data (24 hours by default); if it is, a broadcast intent will be sent, and it needs to be
	 * checked by caller to reload it.
	 */
	public static final String ACTION_LOAD = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.action.LOAD";

	/**
	 * This action causes the manager service to start expanding the current Playlist. It needs data
	 * present in extra items, that point to string-array resources with arrays of parameters for all
	 * items in playlist.
	 */
	public static final String ACTION_EXPAND
								= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.action.EXPAND";

	/**
	 * This action causes the manager service to start saving the current Playlist to the file
	 * named in extra data.
	 */
	public static final String ACTION_SAVE
							= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.action.SAVE";

	/**
	 * This action causes the manager service to stop current operation.
	 */
	public static final String ACTION_CANCEL
							= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.action.CANCEL";

	/**
	 * When the service finishes its work successfully, either LOADING or EXPANDING, it sends a
	 * broadcast signal, to be caught by receivers.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED
			= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED
			= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED
			= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * When the service could not load playlist correctly, it sends a not-loaded broadcast signal.
	 * Also if the loaded file is stale, the relevant value will be present in the status preference
	 * key and the broadcast intent will carry the playlist filename.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
			= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR
							= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.broadcast.ERROR";

	/**
	 * Key to data extras below.
	 */
	public static final String KEY_PLAYLIST_ID
			= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID";

	public static final String KEY_STATUS
			= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS";

	public static final String KEY_FILENAME
			= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME";

	public static final String KEY_FILES_RES_ID
			= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID";

	public static final String KEY_TITLES_RES_ID
			= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID";

	public static final String KEY_DESCRIPTIONS_RES_ID
			= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String KEY_TRACK_TYPES_RES_ID
			= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String KEY_SAVE_AFTER_EXPANDING
			= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String KEY_MAX_AGE_MILLISECS
			= "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public Audio280386_PlaylistManager() {
		// IntentService runs onHandleIntent on one worker thread with this name, so queued intents
		// are handled one at a time in arrival order.
		super("Audio280386_PlaylistManager");
	}

	/**
	 * Loads the playlist with given filename. For that, it refers to the actual Playlist Loader,
	 * also keeping reference to instance, so it can be stopped, and then continues with the process
	 * of playlist loading. Also checks whether the file has expired.
	 * @param filename name of the playlist file
	 * @param maxAge maximum accepted age in milliseconds; zero or less accepts any age
	 * @return the loaded playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started. Example: the default maxAge is 86,400,000 ms, so a timestamp 25 hours
				// old gives age 90,000,000 and the playlist is STALE.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel or failure, playlist stays null and status is left at LOADING;
				// onHandleIntent checks the cancel flags afterwards.
				boolean ended = playlistLoader.isCancelled() || playlistLoader.hasFailed();
				if (! ended) {
					long age = now - playlistLoader.timestamp;
					// A negative age means the timestamp is in the future, and it also counts as
					// stale. A maxAge of zero or less turns the check off.
					boolean stale = maxAge > 0 && (age < 0 || age > maxAge);
					if (! stale) {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This is caught ahead of IOException, its superclass, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves given playlist to file with given filename. If the playlist is null, the filename is
	 * empty or writing fails, the status is set to ERROR_SAVING and an error broadcast is sent.
	 * @param playlist playlist to save
	 * @param filename name of the target file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING.
		if (playlist != null && (filename != null && ! "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader is stored in the field so that ACTION_CANCEL and onDestroy can
			// reach it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				if (playlistLoader != null) {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(KEY_FILENAME, filename);
					sendBroadcast(intent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets preferences key "STATUS" to given status value.
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so readStatus sees the new value before any
				// broadcast sent after setStatus.
				editor.commit();
			}
		}
	}

	/**
	 * Sends out an ERROR broadcast indicating current status and sending either filename or
	 * playlistId, if any is not null.
	 * @param filename name of the playlist file, or null
	 * @param playlistId id of the playlist, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the last value given to setStatus, so callers set the status first.
		intent.putExtra(KEY_STATUS, status.name());
		if (filename != null) intent.putExtra(KEY_FILENAME, filename);
		if (playlistId != null) intent.putExtra(KEY_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	/**
	 * Reads current status from preferences.
	 * @param context context used to open the preferences
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Retrieves whether the playlist manager is expanding by reading preferences file.
	 * @param context context used to open the preferences
	 * @return true if the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		// EXPANDING also counts as loading here.
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		// EXPANDING also counts as saving here.
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left running so that a save in progress is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				boolean running = playlistLoader.isPending() || playlistLoader.isRunning();
				if (running) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			boolean running = playlistExpander.isPending() || playlistExpander.isRunning();
			if (running) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Gets called every time an action is received.
	 * @param intent the received intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String key = KEY_FILENAME;
				String filename = intent.getStringExtra(key);
				key = KEY_MAX_AGE_MILLISECS;
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
				long maxAge = intent.getLongExtra(key, 24 * 60 * 60 * 1000);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// check to see that loading wasn't cancelled;
					boolean cancelled = this.cancelled || (playlistLoader != null && playlistLoader.isCancelled())
										|| (playlistExpander != null && playlistExpander.isCancelled());
					// Any cancellation takes precedence over a loaded playlist, which is then
					// dropped and currentPlaylist is left unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(Audio280386_PlaylistManager.KEY_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
						// the loader failed; receivers tell these apart by KEY_STATUS.
						broadcast.putExtra(KEY_STATUS, status.name());
						broadcast.putExtra(KEY_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// The current playlist is taken as basis for parameters, and then replaced by the
				// expanded one.
				setStatus(PlaylistStatus.EXPANDING);
				// This takes a snapshot of the base playlist; it is replaced only when the
				// expansion succeeds.
				Playlist basePlaylist = currentPlaylist;
				Playlist playlist = null;
				if (basePlaylist != null) {
					String playlistId = basePlaylist.id;
					// A missing extra gives 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int files = intent.getIntExtra(KEY_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
					int types = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(KEY_FILENAME);
					// A null filename passes this check because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					boolean mustSave = (! "".equals(filename))
										&& intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
					// The field is set by ACTION_CANCEL and never cleared here, so every later
					// expand on this instance takes the cancelled branch.
					if (! cancelled) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (playlistExpander != null) {
								String[] filesArray = resources.getStringArray(files);
								String[] titlesArray = resources.getStringArray(titles);
								String[] descriptionsArray = resources.getStringArray(descriptions);
								String[] typesArray = resources.getStringArray(types);
								Playlist.PlaylistBuilder expander = playlistExpander;
								playlist = expander
										.addTracks(filesArray, titlesArray, descriptionsArray, typesArray)
										.build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					boolean cancelled = playlistExpander != null && playlistExpander.isCancelled();
					if (! cancelled) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, as in LOAD.
								currentPlaylist = playlist;
								broadcast.putExtra(KEY_PLAYLIST_ID, playlist.id);
								sendBroadcast(broadcast);
							}
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if (mustSave) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId); // caller must read current status
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If currentPlaylist is null, savePlaylist moves this straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(KEY_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent may be busy on the
				// worker thread. Handling cancel here stops it from waiting behind the running
				// job, and the volatile fields make the flags visible to the worker.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
