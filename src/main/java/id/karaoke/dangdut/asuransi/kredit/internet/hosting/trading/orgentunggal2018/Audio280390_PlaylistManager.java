/*
 * Runs playlist loading, expanding and saving as queued background requests and reports each
 * outcome by broadcast. onHandleIntent chooses the work from the intent action. LOAD reads a saved
 * file through a PlaylistLoader and keeps it only when it is recent enough. EXPAND builds a new
 * playlist from the shared current one plus four string-array resources, and may then save it.
 * SAVE writes the current playlist. The result is kept in the static currentPlaylist, and each
 * stage records a PlaylistStatus in shared preferences, so the static readStatus and is* checks
 * can report progress from any context.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio280390_PlaylistManager
	extends IntentService
{
	/**
	 * Callers start the service with one of these actions; CANCEL is intercepted in onStartCommand
	 * rather than handled in queue order.
	 */
	private static final String INTENT_ACTION_PREFIX = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager.action.";
    public static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "CANCEL";
    public static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "EXPAND";
    public static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "SAVE";
    
    /**
     * Outcomes are sent as broadcasts with the default category; the error and not-loaded
     * broadcasts carry EXTRA_STATUS holding the status name.
     */
    public static final String INTENT_BROADCAST_PREFIX = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = INTENT_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = INTENT_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = INTENT_BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    public static final String EXTRA_PREFIX = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * The worker thread in onHandleIntent writes these fields, while onStartCommand and onDestroy
     * read them on the main thread, hence volatile; builder and store hold the latest request's
     * worker so it can be cancelled.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL intent, and checked by onHandleIntent between steps.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader store;
    /**
     * Mirrors the last value written by setStatus and supplies the EXTRA_STATUS value in
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static so it outlives each service instance; EXPAND and SAVE read it, and getCurrentPlaylist
     * exposes it to other classes in the package.
     */
    private static Playlist currentPlaylist = null;
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    public Audio280390_PlaylistManager()
    {
        super("Audio280390_PlaylistManager");
    }
    
    /**
     * Loads the file and returns the playlist only when its saved timestamp is within
     * maxAgeMillisecs; otherwise it returns null, leaving the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        
        if (store != null)
        {
	        // This local shadows the field and is set only by the catch blocks; it is applied
	        // after the try so one setStatus call records the failure. If the loader is cancelled
	        // or fails without throwing, nothing is set here and the field keeps the LOADING value
	        // from onHandleIntent.
	        PlaylistStatus status = null;
	        
	        try
	        {
				// The time is taken before loading, so a slow load does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				
				if (!store.isCancelled() && !store.hasFailed())
				{
			        // With the default limit of 86400000 ms, a file stamped 90000000 ms before now
			        // is STALE and the method returns null. A timestamp later than now gives a
			        // negative age, which is also treated as stale.
			        long ageMillisecs = now - store.timestamp;
		
			        // A non-positive maximum age accepts a saved playlist of any age
			        if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)))
			        {
			        	playlist = store.read(this);
			        	setStatus(PlaylistStatus.FRESH);		        	
			        }
			        else
			        {
			        	setStatus(PlaylistStatus.STALE);
			        }
				}
			}
	        catch (FileNotFoundException e)
	        {
	        	// A missing file gets its own NOT_FOUND status and, unlike other I/O errors, no
	        	// stack trace.
	        	status = PlaylistStatus.NOT_FOUND;
			}             
	        catch (IOException e)
	        {
				status = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
	        
	        if (status != null)
	        {
		        setStatus(status);
	        }
        }
        
        return playlist;
    }
    
    /**
     * Reads the same preference file that setStatus writes and returns UNKNOWN if no status was
     * ever stored; the stored string must match a PlaylistStatus name for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sp = context.getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager", MODE_PRIVATE);
        
        if ((sp != null) && (sp.contains("STATUS")))
        {
        	status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist only when the playlist is non-null and the filename is non-empty. Any
     * other input, or an IOException, sets ERROR_SAVING and sends an error broadcast. On success
     * it sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
	        // SAVING is set before the write, so onDestroy, which leaves the loader alone while
	        // saving, lets the write finish.
	        setStatus(PlaylistStatus.SAVING);
	        store = new Playlist.PlaylistLoader(playlist);
	        
	        if (store == null)
	        {
	        	return;
	        }
	        
	        try
	        {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
		        
				Intent intent = new Intent();
		        intent.setAction(BROADCAST_PLAYLIST_SAVED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra(EXTRA_FILENAME, filename);
		        sendBroadcast(intent);
			}
	        catch (IOException e)
	        {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_SAVING);
	        	broadcastError(filename, null);
			}
        }
        else
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so another component that calls readStatus after the following
     * broadcast already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	SharedPreferences sp = getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280390.PlaylistManager", MODE_PRIVATE);
    	
    	if (sp != null)
    	{
    		SharedPreferences.Editor e = sp.edit();
    		
    		if (e != null)
    		{
	    		e.putString("STATUS", newStatus.name());
	    		e.commit();
    		}
    	}
    }
    
    /**
     * The status extra comes from the field at send time, so each caller sets the status before
     * calling this method.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
                
        if (filename != null)
        {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
                
        if (playlistId != null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
                
        sendBroadcast(intent);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Both isLoading and isSaving also return true while an expansion is in progress.
     */
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
        		|| (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
        		|| (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // The loader is cancelled only when no save is in progress, so stopping the service does
        // not abandon a write halfway; a pending or running builder is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (store != null)
        	&& (store.isPending()
        		|| store.isRunning()))
        {
        	store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if ((builder != null) && (builder.isPending() || builder.isRunning()))
        {
        	builder.cancel();
        }
        
        super.onDestroy();
    }
    
	/**
	 * The IntentService worker thread runs this method for one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
	    if (intent == null)
	    {
	        return;
	    }
	    
	    String action = intent.getAction();
	    Playlist playlist = (Playlist) null;
	    
	    if (ACTION_LOAD.equals(action))
	    {
	        setStatus(PlaylistStatus.LOADING);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // The default limit is 86400000 ms, or 24 hours; zero or a negative value accepts a
	        // saved playlist of any age.
	        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        
	        if ((filename != null) && (!"".equals(filename)))
	        {
		        playlist = loadPlaylist(filename, maxAgeMillisecs);
		        
		        // Cancellation from any of the three sources reports CANCELLED_LOADING, even if a
		        // playlist was already read.
		        if (!cancelled
		        	&& ((store == null) || !store.isCancelled())
		        	&& ((builder == null) || !builder.isCancelled()))
		        {
			        if (playlist != null)
			        {
			        	if (playlist != null)
			        	{
			        		Intent broadcastIntent = new Intent();
			        		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // The playlist is stored before the broadcast, so receivers that call
			                // getCurrentPlaylist see it.
			                Audio280390_PlaylistManager.setCurrentPlaylist(playlist);
			                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			                sendBroadcast(broadcastIntent);
			        	}
			        }
			        else
			        {
			        	Intent broadcastIntent = new Intent();
			        	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// The status here is STALE, NOT_FOUND, ERROR_LOADING or whatever value
			        	// loadPlaylist left in place.
			        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            sendBroadcast(broadcastIntent);
			        }
		        }
		        else
		        {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        broadcastError(filename, null);
		        }
	        }
	        else
	        {
	        	// A null or empty filename fails without touching storage.
	        	setStatus(PlaylistStatus.ERROR_LOADING);
		        broadcastError(filename, null);
	        }
	    }
	      else if (ACTION_EXPAND.equals(action))
	      {
	        setStatus(PlaylistStatus.EXPANDING);
	        Playlist currentPlaylist = Audio280390_PlaylistManager.currentPlaylist;
	        
	        if (currentPlaylist != null)
	        {
	          // The old id is kept so error broadcasts can name the playlist being expanded.
	          String previousId = currentPlaylist.id;
	          Playlist newPlaylist = null;
	          
	          // Each of the four extras must name a string-array resource; the default of 0 is not
	          // a valid resource id, so getStringArray would throw Resources.NotFoundException.
	          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	          	          
	          String filename = intent.getStringExtra(EXTRA_FILENAME);
	          // Only an empty filename turns saving off here; a null filename with the flag set
	          // still goes to savePlaylist, which reports ERROR_SAVING.
	          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	          
	          if (!cancelled)
	          {
	        	  if (currentPlaylist != null)
	        	  {
	        		  Resources res = getResources();	          
	        		  
			          if (res != null)
			          {
				          // The builder is stored in the field before building, so a CANCEL
				          // arriving on the main thread can stop it partway through.
				          builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
				          
				          if (builder != null)
				          {
					          String[] files = res.getStringArray(filesResId);
					          String[] titles = res.getStringArray(titlesResId);
					          String[] descriptions = res.getStringArray(descriptionsResId);
					          String[] trackTypes = res.getStringArray(trackTypesResId);
					          
					          builder.author = currentPlaylist.author;
					          builder.description = currentPlaylist.description;
					          	          
					          // The new playlist takes its id, title, author and description from
					          // the current one, and its tracks from the four resource arrays.
					          newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
				          }
			          }
	        	  }	        	        	          
	          }
	          else
	          {
	        	  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	  broadcastError(null, currentPlaylist.id);
	        	  return;
	          }
	          
	          // The builder is checked after build, because it may have been cancelled from the
	          // main thread while it was running.
	          if (builder != null
	        	  && builder.isCancelled())
	          {
		          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		          broadcastError(null, previousId);
	          }
	          else if (newPlaylist != null)
	          {
	        	  setStatus(PlaylistStatus.EXPANDED);
	        	  
	        	  if (newPlaylist != null)
	        	  {
	        		  Intent broadcastIntent = new Intent();
	        		  broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        		  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                  // The current playlist is replaced before the broadcast, which carries the
	                  // new playlist's id.
	                  Audio280390_PlaylistManager.setCurrentPlaylist(newPlaylist);
	                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                  sendBroadcast(broadcastIntent);
	        	  }
	        	  
	        	  if (saveAfterExpanding)
	        	  {
	        		  // Saving reuses the request's filename and sends its own saved or error
	        		  // broadcast after the expanded one.
	        		  savePlaylist(newPlaylist, filename);
	        	  }
	          }
	          else
	          {
	              setStatus(PlaylistStatus.ERROR_EXPANDING);
			      broadcastError(null, previousId);
	          }
	        }
	        else
	        {
	        	// With no current playlist there is nothing to expand and no id to report.
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);
	        }
	      }
	      else if (ACTION_SAVE.equals(action))
	      {
	          // Saves whichever playlist is current when this intent reaches the front of the
	          // queue.
	          setStatus(PlaylistStatus.SAVING);
	          String filename = intent.getStringExtra(EXTRA_FILENAME);
	          savePlaylist(Audio280390_PlaylistManager.currentPlaylist, filename);
	      }
	      else if (ACTION_CANCEL.equals(action))
	      {
	    	  // Cancelling is handled in onStartCommand
	      }
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    // This method runs on the main thread before the intent is queued, so CANCEL reaches work
	    // that is already running. stopSelf then ends the service and triggers onDestroy. The
	    // intent is still passed to super, which queues it, and onHandleIntent ignores it.
	    if (intent != null && Audio280390_PlaylistManager.ACTION_CANCEL
	    	.equals(intent.getAction()))
	    {
	      cancelled = true;
	      
	      if (store != null)
	      {
	        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	      }
	      if (builder != null)
	      {
	        builder.cancel();
	      }
	      stopSelf();
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
}
