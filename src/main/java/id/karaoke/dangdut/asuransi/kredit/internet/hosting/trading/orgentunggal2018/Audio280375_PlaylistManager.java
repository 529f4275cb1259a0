/*
 * Loads a playlist file, expands the in-memory playlist with tracks taken from string-array
 * resources, and saves it, handling one intent at a time on the IntentService worker thread.
 * onStartCommand handles ACTION_CANCEL before queuing it: it raises a flag and cancels any live
 * loader or builder, while onHandleIntent sends the other actions to loadPlaylist, a
 * PlaylistBuilder or savePlaylist. Each step records a PlaylistStatus in a field and in
 * SharedPreferences through setStatus, so the static readStatus helpers can report progress to
 * other components. Results go out as broadcasts, and the loaded or expanded playlist is kept in
 * the static currentPlaylist, which ACTION_EXPAND and ACTION_SAVE read, so a load or set must come
 * first.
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
 * This Service loads, expands and saves playlists on a worker thread.
 * 
 * This Service is started by calling startService().  All intents are 
 * handled one after another on a single worker thread.
 * 
 * The intent passed to onStartCommand() should have one of the following 
 * Actions:
 * 
 * 		ACTION_LOAD
 * 		ACTION_EXPAND
 * 		ACTION_SAVE
 * 		ACTION_CANCEL
 * 
 * If you are starting the Service with ACTION_LOAD, then you must supply
 * an Extra FILENAME whose value is the path to the playlist file.
 * 
 * If the intent Action is ACTION_EXPAND, then you must also supply the 
 * extras FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID
 * with values that reference String-Array resources. 
 * 
 * If ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE succeed, then the caller will
 * be notified via broadcasts. (E.g. PLAYLIST_LOADED, PLAYLIST_EXPANDED and
 * PLAYLIST_SAVED.)
 * 
 * When waiting for a particular action to end, callers would listen for 
 * a broadcast with any of the following actions, too:
 *	
 *		PLAYLIST_NOT_LOADED
 *		PLAYLIST_ERROR
 */
public class Audio280375_PlaylistManager extends IntentService {
	/**
	 * ACTION_CANCEL never reaches real work in onHandleIntent, because onStartCommand acts on it
	 * first.
	 */
	public static final String ACTION_LOAD = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280375.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	public static final String ACTION_EXPAND = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280375.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	public static final String ACTION_SAVE = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280375.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	public static final String ACTION_CANCEL = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280375.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	
	/**
	 * The four resource-id extras are read with a default of 0 and passed straight to
	 * Resources.getStringArray.
	 */
	public static final String FILES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	public static final String TITLES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	public static final String DESCRIPTIONS_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String TRACK_TYPES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String FILENAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	public static final String PLAYLIST_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	/**
	 * Read as a long, defaulting to 86400000 ms (24 hours); a value of 0 or less turns off the
	 * freshness check in loadPlaylist.
	 */
	public static final String MAX_AGE_MILLISECS = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	public static final String SAVE_AFTER_EXPANDING = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	/**
	 * Carries status.name() on PLAYLIST_NOT_LOADED and PLAYLIST_ERROR broadcasts, so receivers
	 * learn why the action failed.
	 */
	public static final String STATUS = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

	public static final String PLAYLIST_LOADED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280375.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String PLAYLIST_NOT_LOADED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String PLAYLIST_EXPANDED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280375.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String PLAYLIST_SAVED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280375.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	/**
	 * Sent by broadcastError on a missing filename, a cancellation, a failed expansion or a failed
	 * save.
	 */
	public static final String PLAYLIST_ERROR = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280375.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$

	/**
	 * SharedPreferences file that keeps the last status under PREF_STATUS, so the static helpers
	 * can read it without a service instance.
	 */
	private static final String PREFS_NAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280375.PlaylistManager"; //$NON-NLS-1$
	private static final String PREF_STATUS = "STATUS"; //$NON-NLS-1$

	/**
	 * Static, so it outlives service instances; it is written on a successful load or expand and
	 * by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * assigns these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Set by ACTION_CANCEL and never reset in this class, so every later intent handled by the
	 * same instance sees it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio280375_PlaylistManager() {
		super("Audio280375_PlaylistManager"); //$NON-NLS-1$
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the last status stored by this service; UNKNOWN if none was stored.
	 */
	static PlaylistStatus readStatus( ContextWrapper wrapper ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE; the stored string is turned back into an enum by name, so it
		// must match a constant written by setStatus.
		SharedPreferences prefs = wrapper.getSharedPreferences( PREFS_NAME, 0 );
		if( prefs != null && prefs.contains( PREF_STATUS ) ) {
			String s = prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() );
			result = PlaylistStatus.valueOf( s );
		}

		return result;
	}
	
	static boolean isExpanding( ContextWrapper wrapper ) {
		boolean result = readStatus( wrapper ) == PlaylistStatus.EXPANDING;
		return result;
	}

	/**
	 * Expanding also counts as loading.
	 */
	static boolean isLoading( ContextWrapper wrapper ) {
		boolean result = false;
		PlaylistStatus status = readStatus( wrapper ); 
		// For example, a stored EXPANDING makes both isLoading and isSaving return true.
		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	/**
	 * Expanding also counts as saving.
	 */
	static boolean isSaving( ContextWrapper wrapper ) {
		boolean result = false;
		PlaylistStatus status = readStatus( wrapper ); 
		result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// When the status is SAVING, the loader field holds the saving loader, so it is left
		// alone; otherwise a pending or running load is marked CANCELLED through its state field.
		if( status != PlaylistStatus.SAVING ) {
			if( playlistLoader != null && ( playlistLoader.isPending() || playlistLoader.isRunning() ) ) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
	
		// The builder is cancelled whatever the status, so an expansion in progress sees
		// isCancelled() when it returns.
		if( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent ) {
		if( intent != null ) {
			String action = intent.getAction();
	 		if( ACTION_LOAD.equals( action ) ) {
	 			setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( FILENAME );
				// Default freshness window is 86400000 ms.
				long maxAgeMillisecs = intent.getLongExtra( MAX_AGE_MILLISECS, 86400000 );	// 24hrs is default
	 			// A missing or empty filename skips loading and reports ERROR_LOADING through
	 			// PLAYLIST_ERROR.
	 			if( filename != null && !"".equals( filename ) ) { //$NON-NLS-1$
	 	    		Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
	 	    		// Any one of the service flag, a cancelled loader or a cancelled builder left
	 	    		// from an earlier expand turns the result into CANCELLED_LOADING.
	 	    		if( !cancelled && ( playlistLoader == null || !playlistLoader.isCancelled() ) && 
	 	    			( playlistExpander == null || !playlistExpander.isCancelled() ) ) 
	 	    		{
	 	    			if( playlist != null ) {
	 	    				if( playlist != null ) {
	 	    					Intent broadcast = new Intent();
	 	    					broadcast.setAction( PLAYLIST_LOADED );
	 	    					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
	 	    					// Stored before broadcasting, so a receiver can fetch it at once
	 	    					// with getCurrentPlaylist.
	 	    					currentPlaylist = playlist;
	 	    					broadcast.putExtra( FILENAME, filename );
	 	    					sendBroadcast( broadcast );
	 	    				}
	 	    			}
	 	    			else {
	 	    				// A null playlist means stale, not found, an IO error, or a loader
	 	    				// that reported failure without throwing; in that last case the status
	 	    				// sent is still LOADING.
	 	    				Intent broadcast = new Intent();
	 	    				broadcast.setAction( PLAYLIST_NOT_LOADED );
	 	    				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
	 	       				broadcast.putExtra( STATUS, status.name() );
	 	    				broadcast.putExtra( FILENAME, filename );
		       				sendBroadcast( broadcast );
	 	    			}
	 	    		}
	 	    		else {
	 	    			setStatus( PlaylistStatus.CANCELLED_LOADING );
	 	    			broadcastError( filename, null );
	 	    		}
	 			}
	 			else {
	 				setStatus( PlaylistStatus.ERROR_LOADING );
	 				broadcastError( filename, null );
	 			}
	 		}
	 		else if( ACTION_EXPAND.equals( action ) ) {
	 			setStatus( PlaylistStatus.EXPANDING );
				// Expansion works on the static playlist; if none is loaded, it falls through to
				// ERROR_EXPANDING with no playlist id.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
	 			if( playlist != null ) {
	 				playlistId = playlist.id;
		 			int filesId = intent.getIntExtra( FILES_RES_ID, 0 );
		 			int titlesId = intent.getIntExtra( TITLES_RES_ID, 0 );
		 			int descriptionsId = intent.getIntExtra( DESCRIPTIONS_RES_ID, 0 );
		 			int trackTypesId = intent.getIntExtra( TRACK_TYPES_RES_ID, 0 );
		 			String filename = intent.getStringExtra( FILENAME );
					// Only an empty string blocks saving here; a missing filename passes this
					// test, and savePlaylist then rejects null with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( SAVE_AFTER_EXPANDING, false ); //$NON-NLS-1$
		 	    		
	 		    	// Returns early, so a cancel that arrived before this intent stops expansion
	 		    	// before any resources are read.
	 		    	if( cancelled ) {
	 		   			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	 					broadcastError( null, playlist.id );
	 					playlist = null;
	 					return;
	 		    	}
			    	else if( playlist != null ) {
				 		Resources resources = getResources();
				 		if( resources != null ) {
				 			// The builder is stored in the field before it is filled, so
				 			// onStartCommand or onDestroy can cancel it during addTracks.
				 			playlistExpander = new Playlist.PlaylistBuilder( playlist.id, playlist.title );
				 			if( playlistExpander != null ) {
				 				String[] files = resources.getStringArray( filesId );
				 				String[] titles = resources.getStringArray( titlesId );
				 				String[] descriptions = resources.getStringArray( descriptionsId );
				 				String[] trackTypes = resources.getStringArray( trackTypesId );
				 				Playlist.PlaylistBuilder builder = playlistExpander;
				 				builder.description = playlist.description;
				 				builder.author = playlist.author;
				 				// Description and author are copied from the old playlist, the
				 				// four parallel arrays are appended as tracks, and the built
				 				// playlist replaces the local reference.
				 				playlist = builder.addTracks( files, titles, descriptions, trackTypes ).build();
				 			}
				 			else {
				 				playlist = null;
				 			}
			 			}
			 			else {
			 				playlist = null;
			 			}
		 			}
	
		 	    	// A cancelled builder yields CANCELLED_EXPANDING even if build() returned a
		 	    	// playlist.
		 	    	if( playlistExpander == null || !playlistExpander.isCancelled() ) {
		 	    		if( playlist != null ) {
		   			// EXPANDED is recorded before the broadcast; a following save then moves the
		   			// status on to SAVING and SAVED or ERROR_SAVING.
		   			setStatus( PlaylistStatus.EXPANDED );
		 	    			if( playlist != null ) {
		 	    				Intent broadcast = new Intent();
		 	    				broadcast.setAction( PLAYLIST_EXPANDED );
		 	    				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		 	    				currentPlaylist = playlist;
		 	    				broadcast.putExtra( PLAYLIST_ID, playlist.id );
		 	    				sendBroadcast( broadcast );
		 	    			}
	       			
		 	       		if( saveAfterExpanding ) {
		 	       			savePlaylist( playlist, filename );
		 	       		}
		 	    		}
		 	    		else {
		   			setStatus( PlaylistStatus.ERROR_EXPANDING );
		   			broadcastError( null, playlistId );
		 	       	}
		 	    	}
		 	    	else {
		  			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
		  			broadcastError( null, playlistId );
				}
	 			}
	 			else {
		   		setStatus( PlaylistStatus.ERROR_EXPANDING );
		   		broadcastError( null, null );
	 			}
	 		}
	 		else if( ACTION_SAVE.equals( action ) ) {
	 			// Saves the static playlist; if it is null, savePlaylist reports ERROR_SAVING.
	 			setStatus( PlaylistStatus.SAVING );
	 			String filename = intent.getStringExtra( FILENAME );
	 			savePlaylist( currentPlaylist, filename );
	 		}
	 		else if( ACTION_CANCEL.equals( action ) ) {
	 			// Nothing to do here; cancelling is handled in onStartCommand().
	 		}
		}
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Runs on the main thread before the intent is queued, so the cancel takes effect while
		// the worker is still busy with an earlier intent.
		if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
			cancelled = true;
			if( playlistLoader != null ) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if( playlistExpander != null ) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels again; the intent is still passed to
			// super and queued, and onHandleIntent ignores it.
			stopSelf();
		}

		return super.onStartCommand( intent, flags, startId );	// causes intent to be queued
	}
	
	/**
	 * @param filename Filespec of the playlist to be loaded.
	 * @param maxAgeMilliSecs Max age of the playlist file for it to be considered
	 * "fresh".  A stale file is *not* loaded.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs ) {
		Playlist playlist = null;
		// A new loader per call, kept in the field so a cancel can reach it.
		playlistLoader = new Playlist.PlaylistLoader();
		if( playlistLoader != null ) {
			try {
				// The time is taken before loading, so the file's age is measured from when the
				// request started.
				long nowMillisecs = System.currentTimeMillis();
				playlistLoader.load( this, filename );
				
				if( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() ) {
					
					/*
					 * Calculate age of playlist.
					 * 
					 * Don't try to load it unless it's fresh.
					 * Note that if maxAgeMilliSecs is 0 or less, then we always load the playlist.
					 */
					long ageMilliSecs = nowMillisecs - playlistLoader.timestamp;
					// Example: with a max of 86400000 and a timestamp 25 hours old, the age is
					// 90000000, so the result is STALE; a timestamp in the future (negative age)
					// is also treated as stale.
					if( maxAgeMilliSecs > 0 && ( ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs ) ) {
						setStatus( PlaylistStatus.STALE );
						playlist = null;
					}
					else {
						// The body is read only after the file passes the freshness check, and
						// FRESH is recorded only after the read returns.
						playlist = playlistLoader.read( this );
						setStatus( PlaylistStatus.FRESH );
					}
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass,
				// which gives a distinct NOT_FOUND status.
				playlist = null;
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist( Playlist playlist, String filename ) {
		// A null playlist or a null or empty filename fails at once, with the filename (possibly
		// null) in the error broadcast.
		if( playlist == null || filename == null || "".equals( filename ) ) { //$NON-NLS-1$
   		setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
 			return;
 		}
		
		setStatus( PlaylistStatus.SAVING );

		// This replaces playlistLoader with a saving loader, which is why onDestroy skips it while
		// the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader( playlist );
		if( playlistLoader == null ) {
			return;
		}
		
		try {
			playlistLoader.save( this, filename );
   		// SAVED is recorded before PLAYLIST_SAVED is sent, so a receiver calling isSaving sees
   		// false.
   		setStatus( PlaylistStatus.SAVED );
   		Intent broadcast = new Intent();
   		broadcast.setAction( PLAYLIST_SAVED );
   		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
   		broadcast.putExtra( FILENAME, filename );
   		sendBroadcast( broadcast );
   		
		} catch (IOException e) {
			e.printStackTrace();
     		setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so readStatus in another component sees
	 * the new value once this returns.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
	
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, 0 );
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( PREF_STATUS, status.name() );
				editor.commit();
			}
		}
	}
	
	private void broadcastError( String filename, String playlistId ) {
		Intent broadcast = new Intent();
		broadcast.setAction( PLAYLIST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		// The status comes from the field, so callers must call setStatus before broadcastError,
		// as every call site here does.
		broadcast.putExtra( STATUS, status.name() );
		if( filename != null ) {
			broadcast.putExtra( FILENAME, filename );
		}
		if( playlistId != null ) {
			broadcast.putExtra( PLAYLIST_ID, playlistId );
		}
		sendBroadcast( broadcast );
	}
}
