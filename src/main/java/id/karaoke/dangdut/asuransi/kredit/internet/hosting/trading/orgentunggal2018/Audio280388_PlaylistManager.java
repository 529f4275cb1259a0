/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a broadcast in the default category. The working playlist lives in a
 * static field: LOAD replaces it with the file read, EXPAND rebuilds it from four string-array
 * resources, and SAVE writes it out. Each step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so other components can poll progress through readStatus and
 * the is* helpers. CANCEL is acted on in onStartCommand, on the main thread, where it flags the
 * service, the loader and the builder; each handler checks those flags once its work returns.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Playlist.PlaylistBuilder;
import id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Playlist.PlaylistLoader;
import id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio280388_PlaylistManager extends IntentService
{
	public static final String ACTION_CANCEL = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	public static final String ACTION_EXPAND = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	public static final String ACTION_LOAD = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	public static final String ACTION_PLAYLIST_EXPANDED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public static final String ACTION_PLAYLIST_LOADED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String ACTION_PLAYLIST_NOT_LOADED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public static final String ACTION_PLAYLIST_ERROR = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
	public static final String ACTION_PLAYLIST_SAVED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	public static final String ACTION_SAVE = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.action.SAVE"; //$NON-NLS-1$

	
	static final String EXTRA_DESCRIPTIONS_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_FILENAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	static final String EXTRA_FILES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_MAX_AGE_MILLISECS = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	static final String EXTRA_PLAYLIST_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	static final String EXTRA_SAVE_AFTER_EXPANDING = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	static final String EXTRA_STATUS = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	static final String EXTRA_TITLES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_TRACK_TYPES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	
	private static final String PREFS_NAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager"; //$NON-NLS-1$
	private static final String PREFS_STATUS = "STATUS"; //$NON-NLS-1$
	
	
	/**
	 * Static, so the playlist outlives this service instance and other code can read it after a
	 * LOADED or EXPANDED broadcast.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; once set, it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	
	/**
	 * The most recent builder and loader, kept so that onStartCommand and onDestroy can cancel
	 * work in progress from another thread.
	 */
	private volatile PlaylistBuilder expander;
	private volatile PlaylistLoader loader;
	
	/**
	 * Holds the last value passed to setStatus; it is what EXTRA_STATUS reports in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Audio280388_PlaylistManager()
	{
		super("Audio280388_PlaylistManager"); //$NON-NLS-1$
	}
	
	/**
	 * Returns the parsed playlist only when the load neither failed nor was cancelled and the file
	 * is young enough; otherwise it returns null. NOT_FOUND, ERROR_LOADING or STALE is set to say
	 * why, and a silent failure or cancel leaves the caller's LOADING in place.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist result = null;
		
		loader = new PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before load() so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Age is measured against the loader's timestamp field, read after load()
					// returns.
					long age = now - loader.timestamp;
					
					// A maxAgeMillis of zero or less disables the check, and a negative age counts
					// as stale. With the one-day default of 86,400,000 ms, a timestamp 25 hours
					// old gives an age of 90,000,000, so the result is STALE and null is returned.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
					{
						result = loader.read(this);

						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		
		return result;
	}

	/**
	 * Reads the persisted status, which can be read even when no service instance is running. If
	 * no status is stored it returns UNKNOWN; if the stored name matches no constant, valueOf
	 * throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(PREFS_STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE will work on.
	 */
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast.
	 * An IOException from save ends the same way.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ((playlist != null) && (filename != null) && !(filename.equals("")))
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader is replaced with one wrapping the playlist, and onDestroy leaves it alone
			// while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcast.putExtra(EXTRA_FILENAME, filename); // sent
				
				sendBroadcast(broadcast);
				
				// Returning here skips the ERROR_SAVING path below, which is reached only on bad
				// input or an IOException.
				return;
			}
			catch (IOException e) { e.printStackTrace(); }
		}

    	setStatus(PlaylistStatus.ERROR_SAVING);
    	
    	broadcastError(filename, null);
	}
	
	/**
	 * Sets the field first, then persists the status with commit(), which writes synchronously. A
	 * readStatus call made after this returns therefore sees the new value.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor readWritePrefs = prefs.edit();

			if (readWritePrefs != null)
			{
				readWritePrefs.putString(PREFS_STATUS, newStatus.name());
				
				readWritePrefs.commit();
			}
		}
	}
	
	/**
	 * The status extra is taken from the field, so callers must call setStatus before this. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcast = new Intent();
		
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name()); // sent
		
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename); // sent
		}
		
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); // sent
		}
		
		sendBroadcast(broadcast);
	}
	
	/**
	 * These helpers read only the persisted status, so they report whatever status was last
	 * committed.
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// stop loading or signal to stop expanding
		
		if (status != PlaylistStatus.SAVING) // saving can't be stopped once started
		{
			// A loader is marked cancelled only while it is pending or running. A save in progress
			// is never interrupted.
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) // expanding still in progress, stop
		{
			if ((expander.isPending()) || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. Every path except CANCEL sets a starting status, then ends with
	 * exactly one result broadcast or error broadcast (a successful expand with saving enabled
	 * also produces a save result).
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// If the extra is absent, the maximum age defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				Playlist playlist = null;

				if ((filename != null) && !filename.equals("")) //$NON-NLS-1$
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else // no filename
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				// Cancellation is checked after the load returns, so a CANCEL that arrives during
				// the load turns even a successful read into CANCELLED_LOADING.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The static field is set before the broadcast goes out, so receivers can
						// read the new playlist through getCurrentPlaylist.
						currentPlaylist = playlist;
						
						broadcast.putExtra(EXTRA_FILENAME, filename); // sent
	
						sendBroadcast(broadcast);
					}
				}
				else // no playlist
				{
					Intent broadcast = new Intent();
					
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The status explains the null result: STALE, NOT_FOUND or ERROR_LOADING, or
					// LOADING if the loader failed or was cancelled without throwing.
					broadcast.putExtra(EXTRA_STATUS, status.name()); // sent
					
					broadcast.putExtra(EXTRA_FILENAME, filename); // sent

					sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// Takes a snapshot of the static field, so the whole expansion uses the same
				// source playlist even if setCurrentPlaylist is called meanwhile.
				final Playlist CURRENT_PLAYLIST = currentPlaylist;
				
				if (CURRENT_PLAYLIST == null) // nothing to expand
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
					return;
				}
				
				final String CURRENT_PLAYLIST_ID = CURRENT_PLAYLIST.id;
				
				// A missing extra leaves the id at 0; getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				
				// Only an empty filename blocks saving here. A null filename still honours the
				// flag, and savePlaylist then ends in ERROR_SAVING.
				if (!"".equals(filename))
				{
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, CURRENT_PLAYLIST.id);
					return;
				}
				else if (CURRENT_PLAYLIST != null)
				{
					Resources resources = getResources();
					
					if (resources != null)
					{
						// The builder starts from the current playlist's id and title, copies its
						// description, then appends tracks from the four arrays.
						expander = new PlaylistBuilder(CURRENT_PLAYLIST.id, CURRENT_PLAYLIST.title); // basic setup
						
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.description = CURRENT_PLAYLIST.description;
							
							playlist = expander
							.addTracks(files, titles, descriptions, trackTypes)
							.build();
						}
					}
				}
				
				// A CANCEL that arrives while the build runs leaves the builder cancelled, and the
				// result is discarded as CANCELLED_EXPANDING.
				if ((expander != null) && expander.isCancelled()) // stopped by user request
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, CURRENT_PLAYLIST_ID);

					return;
				}
				
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;
						
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id); // sent
	
						sendBroadcast(broadcast);
					}
					
					// Saving happens on the same thread after the EXPANDED broadcast, so receivers
					// get EXPANDED before SAVED or the save error.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else // couldn't expand
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, CURRENT_PLAYLIST_ID);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is current at this moment, which may have come from
				// LOAD, EXPAND or setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. That is why a CANCEL
	 * can reach a loader or builder that the worker thread is still using.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				// stop loading or signal to stop expanding

				if (loader != null)
				{
					loader.state = LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels again anything still
				// pending or running.
				stopSelf(); // take care of IntentService business
			}
		}

		// CANCEL is still passed on and queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
