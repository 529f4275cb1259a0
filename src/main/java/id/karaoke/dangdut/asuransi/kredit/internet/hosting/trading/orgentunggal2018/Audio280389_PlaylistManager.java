/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * stored playlist if it is no older than a maximum age. EXPAND rebuilds the current playlist with
 * string arrays from resources and can then save it. SAVE writes the current playlist to a file.
 * Every step records a PlaylistStatus both in the volatile field and in private shared
 * preferences, so other components can poll it through readStatus and the is* helpers, and each
 * outcome is broadcast. EXPAND and SAVE work on the static currentPlaylist, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is caught in onStartCommand so it can stop work that
 * is already running.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results by broadcast.
 * The last known status is kept in the shared preferences.
 */
public class Audio280389_PlaylistManager extends IntentService
{
	/**
	 * Actions matched in onHandleIntent and onStartCommand; each outcome is reported by one of the
	 * broadcasts declared below.
	 */
	public static final String ACTION_CANCEL = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.action.SAVE";
	/**
	 * Carries a PlaylistStatus name in the error and not-loaded broadcasts.
	 */
	public static final String STATUS_KEY = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS";
    /**
     * Resource ids of the string arrays that EXPAND reads; an absent extra reads as 0.
     */
    public static final String FILES_RES_ID_KEY = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_KEY = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_KEY = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_KEY = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A long; zero or a negative value turns the staleness check in loadPlaylist off.
	 */
	public static final String MAX_AGE_MILLISECS_KEY = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILENAME_KEY = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_KEY = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Ignored when FILENAME_KEY holds an empty string.
	 */
	public static final String SAVE_AFTER_EXPANDING_KEY = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_LOADED_BROADCAST = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.broadcast.ERROR";

	/**
	 * Private preferences file where saveStatus stores the status enum name under STATUS_PREF_KEY.
	 */
	private static final String PREFS_NAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * 24*60*60*1000 = 86,400,000 ms; the int widens when it is passed as the getLongExtra default.
     */
    static final int DEFAULT_MAX_AGE_MILLISECONDS = (24*60*60*1000); // Download a new playlist after 24 hours.
    
    /**
     * Static, so it outlives each service instance and is shared between actions and with callers
     * of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last saveStatus call; broadcastError and onDestroy read it. It is volatile
     * because onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
     * worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save and kept here so a cancel or onDestroy can reach the running
     * loader.
     */
    private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	
	// Set when a CANCEL action arrives
    private volatile boolean cancelled;
    
    public Audio280389_PlaylistManager()
    {
        super("Audio280389_PlaylistManager");
    }

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
    
    // Reads the stored playlist; null if it is missing, stale or unreadable
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store!=null)
		{
			try 
			{
				// The time is taken before the load, so the time spent loading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled or failed loader leaves the status unchanged and returns null; the
				// caller then looks at the cancel flags.
				if (!store.isCancelled() && !store.hasFailed())
				{
					long diffMillisec = now - store.timestamp;
					// Example: maxAge 86,400,000 and a timestamp 25 h old give a diff of
					// 90,000,000, which is STALE, so null is returned. A timestamp in the future
					// gives a negative diff and is also stale.
					if (maxAgeMillisecs > 0L && (diffMillisec < 0L || diffMillisec > maxAgeMillisecs))
					{ // is stale, it must be refreshed
						saveStatus(PlaylistStatus.STALE);
					}
					else
					{ // is fresh enough
						// The playlist body is read only once its age has passed.
						playlist = store.read(this);  
						saveStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException e)
			{ 
				playlist = null; 
				// A missing file gets NOT_FOUND, which is kept apart from a read failure.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e)  
			{ 
				e.printStackTrace();
				playlist = null; 
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
    
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs 
			= context.getSharedPreferences(PREFS_NAME, 
										   MODE_PRIVATE);
		if (prefs!=null && prefs.contains(STATUS_PREF_KEY))
		{
			value = PlaylistStatus.valueOf(
						prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
		
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename falls through to ERROR_SAVING.
		if (playlist!=null && filename!=null && !"".equals(filename))
		{
			saveStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store==null)
			{
				return;
			}
			try 
			{
				store.save(this, filename);
				saveStatus(PlaylistStatus.SAVED);

				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(FILENAME_KEY, filename);
			    sendBroadcast(playlistSavedIntent);
			    // The early return means the error path below is reached only on bad input or an
			    // IOException.
			    return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the new status is visible to readStatus before any broadcast
	 * that follows.
	 */
	private void saveStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs 
			= getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs!=null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null)
			{
				editor.putString(STATUS_PREF_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set it with saveStatus first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS_KEY, status.name());
		if (filename!=null)
			errorIntent.putExtra(FILENAME_KEY, filename);
		if (playlistId!=null)
			errorIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
	    sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context)==PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
    @Override public void onCreate()
    {
        super.onCreate();
    }

    @Override public void onDestroy()
    {
    	// Do not cancel playlist saving
    	if (status != PlaylistStatus.SAVING) 
    	{
	    	if (store != null && (store.isRunning() || store.isPending()))
	    	{
	    		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
    	super.onDestroy();
    }

    /**
     * Called on the worker thread, one intent at a time, after onStartCommand has queued it.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
		if (intent != null) 
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// Written before the filename check, so isLoading reports true for the whole load.
				saveStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_KEY);
				long maxAgeMillisecs 
					= intent.getLongExtra(MAX_AGE_MILLISECS_KEY, DEFAULT_MAX_AGE_MILLISECONDS);
		        if (filename!=null && !"".equals(filename))
		        {
		        	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		        	// Cancellation is checked before the result, so a cancelled run reports
		        	// CANCELLED_LOADING even when a playlist came back.
		        	if (cancelled || (store !=null && store.isCancelled()) 
		    				  	  || (expander !=null && expander.isCancelled()))
		        	{
			        	saveStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
		        	}
					else if (playlist!=null)
					{
						if (playlist!=null) 
						{
			            	Intent playlistLoadedIntent = new Intent();
			            	playlistLoadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
			            	playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// The playlist is published before the broadcast, so receivers can
		                	// fetch it with getCurrentPlaylist.
		                	setCurrentPlaylist(playlist);
			            	playlistLoadedIntent.putExtra(FILENAME_KEY, filename);
						    sendBroadcast(playlistLoadedIntent);
						}
					}
					else 
					{						
		            	Intent playlistNotLoadedIntent = new Intent();
		            	playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		            	playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	// The reason comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
		            	// It is still LOADING when the loader failed without throwing.
		            	playlistNotLoadedIntent.putExtra(STATUS_KEY, status.name());
		            	playlistNotLoadedIntent.putExtra(FILENAME_KEY, filename);
					    sendBroadcast(playlistNotLoadedIntent);
					}
				}
		        else 
		        { 
			    	// Reached when the filename is null or empty.
			    	saveStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		        }
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				Playlist playlist = null; // returned by this procedure
				saveStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist that was loaded or set before.
				Playlist existingPlaylist = getCurrentPlaylist();
				if (existingPlaylist!=null)
				{
					String playlistId = existingPlaylist.id;
					// Each id names a string array; an id of 0 names no resource, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesArrayResId = intent.getIntExtra(FILES_RES_ID_KEY, 0),
					    titlesArrayResId = 
					    		intent.getIntExtra(TITLES_RES_ID_KEY, 0),
					    descriptionsArrayResId = 
					    		intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0),
					    trackTypesArrayResId = 
					    		intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
					String saveToFilename = intent.getStringExtra(FILENAME_KEY);
					// An empty filename turns saving off. A null filename leaves it on, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(saveToFilename) ? false 
											: intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false));
					// Checked before any resource is read, so a cancel that arrived earlier skips
					// the work.
					if (cancelled)
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					}
					else if (existingPlaylist!=null)
					{
						Resources resources = getResources();
						if (resources!=null)
						{
							// The new playlist keeps the id and title of the existing one; its
							// tracks come from the four arrays.
							expander = new Playlist.PlaylistBuilder(
									existingPlaylist.id, existingPlaylist.title);
						    if (expander!=null)
						    {
	    						String[] files 
	    							= resources.getStringArray(filesArrayResId);
	    						String[] titles 
	    							= resources.getStringArray(titlesArrayResId);
	    						String[] descriptions 
									= resources.getStringArray(descriptionsArrayResId);
	    						String[] trackTypes 
									= resources.getStringArray(trackTypesArrayResId);
	
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	    					}
						}
					}
					// Expansion may have been cancelled at this point
					if (expander!=null && expander.isCancelled())
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist!=null)
					{
						saveStatus(PlaylistStatus.EXPANDED);
						if (playlist!=null) 
						{
			            	Intent playlistExpandedIntent = new Intent();
			            	playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			            	playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	setCurrentPlaylist(playlist);
			            	playlistExpandedIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
						    sendBroadcast(playlistExpandedIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// and then SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, saveToFilename);
						}
					}
					else 
					{
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				saveStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_KEY);
				// savePlaylist writes SAVING again and reports a missing current playlist as
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}
    
    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a cancel can reach
     * the loader or expander that is running now.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) 
    { 
    	if (intent != null) 
    	{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Stop any running load or expansion before the queued intents are handled
				cancelled = true;
				if (store != null)
				{
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) 
				{
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any pending or running
				// expander. It spares the loader only while saving.
				stopSelf();
			}
    	}
    	// The cancel intent is still queued and later reaches onHandleIntent, where it does
    	// nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
