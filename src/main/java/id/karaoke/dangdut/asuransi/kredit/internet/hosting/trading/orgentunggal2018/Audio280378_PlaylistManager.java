package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save intents one at a time on a worker thread. Results go out as
 * broadcasts with the default category, and the status is also kept in shared preferences so
 * readStatus can report it from any context.
 */
public class Audio280378_PlaylistManager extends IntentService {

	/********************************
	 *      CLASS VARIABLES         *
	 ********************************/
	public static final String PACKAGE_NAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280378.PlaylistManager";
	
	// Intent extras use a prefix without the Audio280378 part
	private static final String EXTRA_PREFIX = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager";
	
	/**
	 * Actions start with PACKAGE_NAME but extras start with EXTRA_PREFIX, so senders should use
	 * these constants rather than build the strings.
	 */
	public static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
	
	public static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist callers.
	 * The intent handler replaces it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	
	/********************************
	 *    INSTANCE VARIABLES        *
	 ********************************/
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	
	public Audio280378_PlaylistManager() {
		// Also names the worker thread.
		super("Audio280378_PlaylistManager");
	}

	@Override 
	public void onCreate() {
	    super.onCreate();
	}
	
	/**
	 * Return the currently active {@link Playlist}.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}
	
	/**
	 * Kill any processes before the task is destroyed.
	 */
	@Override 
	public void onDestroy() {
		// Tell any active processes to stop
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			// A running save is left alone; only loads and expansions are cancelled here.
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Load a {@link Playlist} from a serialised file. It was either saved in 
	 * data storage as a result of creation from some other format or it was 
	 * written out by a previous call to {@link #savePlaylist(Playlist, String)}.
	 * 
	 * @param name
	 * 		the name of the file containing the serialised data to be loaded
	 * @param maxAgeMillis
	 * 		the maximum age in milliseconds for the disk file to be still 
	 * 		considered fresh, older files are disregarded
	 * 
	 * @return the instance of {@link Playlist} or null in case of error
	 */
	private Playlist loadPlaylist(String name, long maxAgeMillis) {
		// Stays null on not-found, stale, cancelled, failed or I/O error, and the status says
		// which.
		Playlist result = null;
		PlaylistStatus errStatus = null;
		
		// Create a new helper for loading a playlist file
		fileStore = new Playlist.PlaylistLoader();
		
		if (fileStore != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				fileStore.load(this, name);

				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					// Return the playlist if it is not too old
					long age = currentTimeMillis - fileStore.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. A negative age
					// (timestamp in the future) counts as stale. With the default 86,400,000 ms, a
					// file written 25 hours ago is STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = fileStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is an expected outcome, so it is not logged.
				errStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (errStatus != null) {
				setStatus(errStatus);
			}
		}
		
		return result;
	}
	
	/**
	 * Serialise the supplied {@link Playlist} to a file.
	 * 
	 * @param list
	 * 		the playlist to be stored
	 * @param name
	 * 		the filename to be used
	 */
	private void savePlaylist(Playlist list, String name) {
		// A null list, or a null or empty name, goes straight to the ERROR_SAVING broadcast below.
		boolean fail = list == null || name == null || "".equals(name);
		
		if (!fail) {
			setStatus(PlaylistStatus.SAVING);
			
			fileStore = new Playlist.PlaylistLoader(list);
			
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, name);

				setStatus(PlaylistStatus.SAVED);
				
				// Notify of success
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, name);
				sendBroadcast(intent);
				
				// Returning here keeps a successful save from reaching the error path.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Notify of problems
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(name, null);
	}
	
	/**
	 * Store the current status of the processing.
	 * 
	 * @param newStatus
	 * 		the status to be stored
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		// commit writes synchronously, so the stored status is current before any following
		// broadcast.
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Notify an error has occurred.
	 * 
	 * @param filename
	 * 		the filename being operated on
	 * 
	 * @param playlistId
	 * 		the id of the playlist being operated on
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status is set at call time, so callers set the status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Read the current status of the processing.
	 * 
	 * @param context		the context to be used
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String save = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored text must name a PlaylistStatus constant, because valueOf throws
			// otherwise. Renaming constants affects statuses already persisted.
			result = PlaylistStatus.valueOf(save);
		}
		
		return result;
	}
	
	/**
	 * Check if we are running expansion on the playlist.
	 * 
	 * @return true if expanding is under way, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if we are running loading of an existing playlist to create a filled out 
	 * {@link Playlist} data structure.
	 * 
	 * @return true if loading is under way, false otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus db = readStatus(context);
		// EXPANDING counts as loading, and also as saving, because an expansion can end with a
		// save.
		return db == PlaylistStatus.LOADING || db == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if we are serialising a {@link Playlist}.
	 * 
	 * @return true if saving is under way, false otherwise
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus db = readStatus(context);
		return db == PlaylistStatus.SAVING || db == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Set the currently active {@link Playlist}.
	 * 
	 * @param list
	 * 		sets the playlist to be considered active
	 */
	static void setCurrentPlaylist(Playlist list) {
	    currentPlaylist = list;
	}
	
	/**
	 * Runs intents one after another on the worker thread. A cancel is acted on in onStartCommand,
	 * because here it would only run after the work it should stop.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String operation = intent.getAction();
			
			if (ACTION_LOAD.equals(operation)) {
				setStatus(PlaylistStatus.LOADING);
				
				// Read the parameters
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Check for opposing processing
				if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// Broadcast the result if defined
					if (playlist != null) {
						// Notify success
						Intent notification = new Intent();
						notification.setAction(BROADCAST_PLAYLIST_LOADED);
						notification.addCategory(Intent.CATEGORY_DEFAULT);
		                currentPlaylist = playlist;
						notification.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notification);					
					} else {
						// Notify that no playlist was loaded
						Intent notification = new Intent();
						notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notification.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
						notification.putExtra(EXTRA_STATUS, status.name());
						notification.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notification);
					}
				}
			} else if (ACTION_EXPAND.equals(operation)) {
				setStatus(PlaylistStatus.EXPANDING);
				int descriptionsArrayId = 0;
				int titlesArrayId = 0;
				int trackTypesArrayId = 0;
				String id = null;
				int filesArrayId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				// Takes a local copy so a concurrent setCurrentPlaylist cannot change the source
				// mid-expansion.
				Playlist source = currentPlaylist;
				
				if (source != null) {
					// Expand the tracks of the current playlist
		            id = source.id;
					// All four array ids are needed by getStringArray below, and 0 is not a valid
					// resource id.
					filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					if (!"".equals(filename)) {
						// If after expansion we should save the resulting playlist
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(filename, id);
					return;
				}
				
				// Expand the list
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else if (source != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(source.id, source.title);
						
						if (expander != null) {
							String[] files = res.getStringArray(filesArrayId);
							String[] titles = res.getStringArray(titlesArrayId);
							String[] descriptions = res.getStringArray(descriptionsArrayId);
							String[] trackTypes = res.getStringArray(trackTypesArrayId);
							expander.description = source.description;
							expander.author = source.author;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Check for opposing processing
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Broadcast the result if defined
					if (expanded != null) {
						Intent notification = new Intent();
						notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
						notification.addCategory(Intent.CATEGORY_DEFAULT);
		                currentPlaylist = expanded;
						notification.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						sendBroadcast(notification);					
					}
					
					// The save runs after the EXPANDED broadcast, so receivers get that broadcast
					// before the SAVED one.
					if (saveAfterExpanding) {
						// Write out the expanded list
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(operation)) {
				// savePlaylist itself handles a null current playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(operation)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	    	if (ACTION_CANCEL.equals(intent.getAction())) {
	    		// Runs on the main thread as soon as the intent arrives, so it can stop work
	    		// already in progress.
	    		cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
	    		// Stop this service
	    		stopSelf();
	    	}
        }
    	// The cancel intent is still queued; onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
