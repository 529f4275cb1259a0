package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one request at a time on a single worker
 * thread. Each outcome is reported as a broadcast, and each step is also stored as a status in
 * shared preferences for other components to read.
 */
public class Audio280405_PlaylistManager extends IntentService {

  //static constants
  //------------------------------------------------------------------------------------------------
  public final static String SHARED_PREFS_NAME
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager";

  public final static String STATUS_VAR_NAME      = "STATUS";

  //broadcast actions
  public final static String ACTION_PLAYLIST_LOADED
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.broadcast.PLAYLIST_LOADED";

  public final static String ACTION_PLAYLIST_NOT_LOADED
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  public final static String ACTION_PLAYLIST_EXPANDED
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  public final static String ACTION_PLAYLIST_SAVED
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.broadcast.PLAYLIST_SAVED";

  //broadcast when an error (of any kind) occurs while loading, expanding or saving
  public final static String ACTION_ERROR
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.broadcast.ERROR";

  //intent actions
  public final static String ACTION_LOAD_PLAYLIST
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.action.LOAD";

  public final static String ACTION_EXPAND_PLAYLIST
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.action.EXPAND";

  public final static String ACTION_SAVE_PLAYLIST
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.action.SAVE";

  public final static String ACTION_CANCEL
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.action.CANCEL";

  //intent extras
  public final static String EXTRA_FILENAME
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME";

  public final static String EXTRA_MAX_AGE_MILLISECS
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS";

  public final static String EXTRA_STATUS
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS";
  //playlist ID passed with "error" and "expanded" broadcasts
  public final static String EXTRA_PLAYLIST_ID
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID";

  //extras used for an expand playlist request
  public final static String EXTRA_FILES_RES_ID
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID";
  public final static String EXTRA_TITLES_RES_ID
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID";
  public final static String EXTRA_DESCRIPTIONS_RES_ID
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public final static String EXTRA_TRACK_TYPES_RES_ID
    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  //tells whether or not an expanded playlist should be saved after expanding
  public final static String EXTRA_SAVE_AFTER_EXPANDING
      = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


  //instance variables
  //------------------------------------------------------------------------------------------------

  //loader used to read and write playlist files
  private volatile Playlist.PlaylistLoader
    store;

  //builder that is used to build (fill) an existing Playlist
  //using track data from playlist resources
  private volatile Playlist.PlaylistBuilder
    expander;

  //indicates whether or not cancellation of loading or expanding has been requested
  private volatile boolean
    cancelRequested;

  //current processing status of this service
  private volatile PlaylistStatus
    status = PlaylistStatus.UNKNOWN;

  //the playlist currently held by the manager
  private static Playlist
    currentPlaylist;

  public Audio280405_PlaylistManager()
  {
    // The name is given to the worker thread that runs onHandleIntent.
    super("Audio280405_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }


  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes effect
   * while earlier work is still running on the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // Set before touching store or expander so that work already past those checks still sees
        // the cancel on its next check of cancelRequested.
        cancelRequested = true;
        if (store != null) {
          //set load/save operation to cancel
          store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          //set expand operation to cancel
          expander.cancel();
        }
        // Stops the service outright rather than only this start ID, so any intents still queued
        // behind the current one are not run.
        stopSelf(); //stop service
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A save in progress is left to finish, while loading and expanding are cancelled. The expander
   * is cancelled whatever the status.
   */
  @Override
  public void onDestroy() {
    //"cancel" all long-running operations except saving when the service is being
    //destroyed
    if (status != PlaylistStatus.SAVING)
    {
      if (store != null)
      {
        //if load or save is in progress, set load/save
        // operation to cancel
        if (store.isPending() || store.isRunning()) {
          store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      //if expand operation is in progress, set expand
      // operation to cancel
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  //IntentService overridden methods
  //=================================
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      //branching based on the type of the Intent's action
      final String action
        = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action))
      {
        //intent action is LOAD
        Playlist
          playlist;

        //update processing status
        setStatus(PlaylistStatus.LOADING);

        //parse out the parameters and args for the load operation
        //filename is required
        String
            filename;
        filename =
            intent.getStringExtra(
                EXTRA_FILENAME);
        //max age is optional, defaults to 24 hours
        long
            maxage;
        // 86400000 ms is 24 hours. Passing 0 or less disables the age check in loadPlaylist.
        maxage = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS,
            86400000L);

        /**
         * a load request can result in failure if:
         *   no file exists with given filename
         *   the file is older than (maxage)
         **/
        if ((filename != null && !"".equals(filename)))
        {
          //make attempt to load from store
          playlist = loadPlaylist(
              filename,
              maxage);

          //only if the attempt was not canceled
          if (!cancelRequested &&
              ((store == null) || (!store.isCancelled())) &&
              ((expander == null) || (!expander.isCancelled())))
          {
            //BROADCAST handling
            //********************
            //switch based on success/failure
            if (playlist != null)
            {
              //pass back success through a broadcast
              if (playlist != null) {
                Intent intent2;
                intent2 = new Intent();
                intent2.setAction(
                    ACTION_PLAYLIST_LOADED);
                intent2.addCategory(
                    Intent.CATEGORY_DEFAULT);
                //assign the loaded playlist to the current playlist
                Audio280405_PlaylistManager.setCurrentPlaylist(playlist);
                //pass filename as extra to broadcast
                intent2.putExtra(
                    EXTRA_FILENAME,
                    filename);
                // The current playlist is set before sending, so a receiver that calls
                // getCurrentPlaylist sees the newly loaded one.
                sendBroadcast(intent2);
              }
            }
            else //status error
            {
              //pass back load failure through broadcast
              Intent
                intent2;
              // The status sent here is whatever loadPlaylist left: NOT_FOUND, STALE or
              // ERROR_LOADING, or still LOADING if the loader was cancelled or failed without
              // throwing.
              intent2 = new Intent();
              intent2.setAction(
                  ACTION_PLAYLIST_NOT_LOADED);
              intent2.addCategory(
                  Intent.CATEGORY_DEFAULT);
              //pass status Strings as extras to broadcast
              intent2.putExtra(
                  EXTRA_STATUS,
                  status.name());
              intent2.putExtra(
                  EXTRA_FILENAME,
                  filename);
              sendBroadcast(intent2);
            }
          }
          else
          {
            //request for action ('load playlist') was canceled, broadcast
            //an error with associated details
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // A cancelled load sends ACTION_ERROR with CANCELLED_LOADING, never
            // ACTION_PLAYLIST_NOT_LOADED.
            broadcastError(filename, null);
          }
        }
        else
        {
          //invalid filename, broadcast error
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }//load playlist
      else if (ACTION_EXPAND_PLAYLIST.equals(action))
      {
        //intent action is EXPAND
        Playlist
          playlist;

        //update processing status
        setStatus(PlaylistStatus.EXPANDING);

        //get the current playlist
        final Playlist
          currentPlaylist = Audio280405_PlaylistManager.getCurrentPlaylist();
        // Expanding needs an existing playlist. It is read once into a local so that a concurrent
        // setCurrentPlaylist cannot change it part way through.
        if (currentPlaylist != null)
        {
          String
            currentPlaylistId      = currentPlaylist.id;
          boolean
            saveAfterExpand;
          String
            filename;
          int
            filesResId,
            titlesResId,
            descriptionsResId,
            trackTypesResId;

          //parse out the parameters and args for the expand operation
          filesResId =
              intent.getIntExtra(
                  EXTRA_FILES_RES_ID,
                  0);
          titlesResId =
              intent.getIntExtra(
                  EXTRA_TITLES_RES_ID,
                  0);
          descriptionsResId =
              intent.getIntExtra(
                  EXTRA_DESCRIPTIONS_RES_ID,
                  0);
          trackTypesResId =
              intent.getIntExtra(
                  EXTRA_TRACK_TYPES_RES_ID,
                  0);

          // Saving after expanding is turned off only by an empty string here. Any other filename
          // is checked again in savePlaylist.
          filename =
              intent.getStringExtra
                  (EXTRA_FILENAME);

          //indicates whether or not the playlist should be saved after expanding it
          //an empty filename disables saving
          saveAfterExpand =
            ((!"".equals(filename))?
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
              false);

          //check if the action was canceled
          if (cancelRequested)
          {
            //request for action ('expand playlist') was canceled, broadcast
            //an error with associated details
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            //send only the playlist ID, not the filename
            broadcastError(null, currentPlaylist.id);
            playlist = null; //don't build playlist resource
            return;
          }
          else if (currentPlaylist != null)
          {
            Resources
                resources;
            resources = getResources();
            //make attempt to expand playlist using 'expander'
            if ((resources != null)) {
              // A new builder is made for each request and stored in the volatile field, so that a
              // cancel from the main thread reaches this build.
              expander = new Playlist.PlaylistBuilder(
                  currentPlaylist.id,    //playlist ID
                  currentPlaylist.title); //playlist name
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = expander;
                //copy the following fields from the current playlist to the new expanded one
                builder.folder = currentPlaylist.folder;
                playlist = builder.addTracks(
                    files,
                    titles,
                    descriptions,
                    trackTypes
                ).build();
              }
              else
              {
                playlist = null;
              }
            }
            else
            {
              playlist = null;
            }
          }
          else //currentPlaylist is null
          {
            playlist = null;
          }

          // Cancellation is checked after build(), because a cancel may arrive while tracks are
          // being added. A cancelled expansion is never saved.
          if (expander != null &&
              expander.isCancelled())
          {
            //request for action ('expand playlist') was canceled, broadcast
            //an error with associated details
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
            //don't save the playlist even if requested
          }
          else
          {
            //BROADCAST handling
            //********************
            //switch based on success/failure
            if (playlist != null)
            {
              //pass back success through a broadcast
              setStatus(PlaylistStatus.EXPANDED);
              // As with loading, the current playlist is replaced before the broadcast is sent.
              if (playlist != null) {
                //Playlist expanded, broadcast
                Intent intent2;
                intent2 = new Intent();
                intent2.setAction(
                    ACTION_PLAYLIST_EXPANDED);
                intent2.addCategory(
                    Intent.CATEGORY_DEFAULT);
                //assign the expanded playlist to the current playlist
                Audio280405_PlaylistManager.setCurrentPlaylist(playlist);
                //pass PlaylistID as extra to broadcast
                intent2.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlist.id);
                sendBroadcast(intent2);
              }
            }
            else //status error
            {
              //pass back expand failure through broadcast
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              //only the playlist id is sent back, not the filename
              broadcastError(null, currentPlaylistId);
            }
            //save the expanded playlist if requested
            if (saveAfterExpand &&
                playlist != null)
            {
              // Sent after the EXPANDED broadcast. The status moves on to SAVING and then SAVED or
              // ERROR_SAVING, and a separate saved or error broadcast follows.
              savePlaylist(playlist, filename);
            }
          }
        }
        else
        {
          //no current playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // Both extras are null, since there is neither a filename nor a playlist id to report.
          broadcastError(null, null);
        }


      }//expand playlist
      else if (ACTION_SAVE_PLAYLIST.equals(action))
      {
        //intent action is SAVE
        String
            filename;
        //update processing status
        setStatus(PlaylistStatus.SAVING);
        //parse out the filename parameter
        filename =
            intent.getStringExtra(
                EXTRA_FILENAME);
        // Saves whatever playlist is current at this moment. If none has been loaded or expanded,
        // this ends in ERROR_SAVING.
        savePlaylist(Audio280405_PlaylistManager.getCurrentPlaylist(), filename);
      }//save playlist
      else if (ACTION_CANCEL.equals(action))
      {

        //ignore (handled in onStartCommand)
      }
    }//if
  }//onHandleIntent(Intent)

  /**
   * A null playlist, or a null or empty filename, skips the write and goes straight to
   * ERROR_SAVING. The error broadcast then carries the filename, if there is one.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean
      success = false;
    //make sure the playlist and filename are valid first
    if ((playlist != null &&
         filename != null && !"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // A new loader wrapping this playlist replaces store, so a cancel or destroy acts on this
      // write.
      store =
          new Playlist.PlaylistLoader(playlist);
      if (store == null) {
        return;
      }
      // success is set only after save returns without throwing, so an IOException falls through
      // to the error broadcast.
      try {
        store.save(this, filename);
        success = true;
        setStatus(PlaylistStatus.SAVED);
      } catch (IOException e) {e.printStackTrace();}
    }//if
    if (!success)
    {
      //broadcast the failure
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      //broadcast the success
      Intent
        intent2;
      intent2 = new Intent();
      intent2.setAction(
          ACTION_PLAYLIST_SAVED);
      intent2.addCategory(
          Intent.CATEGORY_DEFAULT);
      //pass filename as extra to broadcast
      intent2.putExtra(
          EXTRA_FILENAME,
          filename);
      sendBroadcast(intent2);
    }
  }//savePlaylist(Playlist, String)


  /**
   * Returns null on any failure. The reason is left in status as NOT_FOUND, STALE or
   * ERROR_LOADING. If the read was cancelled or hasFailed() is true, status is not changed by this
   * method.
   */
  private Playlist
  loadPlaylist(
      String filename, //filename of the file that should contain the playlist definition
      long maxage      //maxage of the file; if the file is older than 'maxage', it is stale and
                       //playlist loading fails
  )
  {
    Playlist
        playlist = null;
    //create a new loader to perform the operation with
    store = new Playlist.PlaylistLoader();
    // store is replaced before reading so that onStartCommand and onDestroy cancel this load and
    // not an earlier loader.
    if (store != null) {
      // The time is taken before the read, so the time spent reading does not count toward the
      // file's age.
      try {
        //store current time
        long
            currenttime = System.currentTimeMillis();
        //read the playlist file
        store.load(this, filename);
        //check if store not canceled
        if (!store.isCancelled() &&
            !store.hasFailed()) {
          //compare time of store (playlist) with currenttime
          //if the difference is > maxage
          //then maxage for the playlist has been exceeded, so don't use the loaded data
          long diff = (currenttime - store.timestamp);
          // A maxage of zero or less turns the age check off. A timestamp in the future (diff < 0)
          // counts as stale. Example: with maxage 86400000 (24 h) and a file written 25 h ago,
          // diff is 90000000, so the status is STALE and null is returned.
          if ((maxage > 0) &&
              (diff < 0 || diff > maxage)) {
            //playlist was not used because it is 'stale'
            //set the status
            setStatus(PlaylistStatus.STALE);
          } else {
            //generate playlist from the loaded data
            playlist = store.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException x) {
        //file does not exist
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        //some other I/O error
        e.printStackTrace();
        // Only IOException is caught here; FileNotFoundException is handled first, above, as
        // NOT_FOUND.
        setStatus(PlaylistStatus.ERROR_LOADING);
      }//try
    }
    return playlist;
  }//loadPlaylist()


  /**
   * Each change is written to shared preferences as well as the field, so readStatus in other
   * components can follow progress without binding to the service.
   */
  private void setStatus(PlaylistStatus newstatus)
  {
    //set instance variable
    status = newstatus;
    //open the saved prefs
    SharedPreferences savedPrefs;
    savedPrefs =
        getSharedPreferences(SHARED_PREFS_NAME,
            MODE_PRIVATE);
    if (savedPrefs != null) {
      //set the saved status
      SharedPreferences.Editor editor;
      //get a new editor to alter the prefs
      editor = savedPrefs.edit();
      if (editor != null) {
        //update the saved value
        editor.putString(
            STATUS_VAR_NAME,
            newstatus.name());
        // commit() writes synchronously, so the new status is stored before any broadcast that
        // follows it is sent.
        editor.commit();
      }//if
    }
  }//setStatus(PlaylistStatus)


  /**
   * The current playlist is static, so it outlives any single service instance and can be read by
   * package code without binding to the service.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus
  readStatus(
      ContextWrapper contextWrapper
  )
  {
    PlaylistStatus
        status = PlaylistStatus.UNKNOWN;
    SharedPreferences savedPrefs;
    savedPrefs =
        contextWrapper.getSharedPreferences(SHARED_PREFS_NAME,
            Context.MODE_PRIVATE);
    if (savedPrefs != null &&
        savedPrefs.contains(STATUS_VAR_NAME)) {
      //retrieve the saved status from the prefs
      String statusName =
          savedPrefs.getString(STATUS_VAR_NAME, PlaylistStatus.UNKNOWN.name());
      // A stored name that matches no PlaylistStatus constant makes valueOf throw
      // IllegalArgumentException.
      status =
          PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  /**BROADCAST****************************************************************************************
   * Broadcasts an 'error' using the current 'status' of the manager and supplied (optional)
   * details.
   *
   * @param filename : Filename of data being used when the error occurred (no filename == 'null')
   * @param playlistID : Current Playlist ID at the time the error occurred (no PlaylistID == 'null')
   */
  private void broadcastError(String filename, String playlistID)
  {
    //about to broadcast something, so make an intent
    Intent
        intent;
    // The status is read when the broadcast is sent, so callers must call setStatus before calling
    // this.
    intent = new Intent();
    intent.setAction(
        ACTION_ERROR);
    intent.addCategory(
        Intent.CATEGORY_DEFAULT);
    //put an extra of the STATUS (will never be null)
    intent.putExtra(
        EXTRA_STATUS,
        status.name());
    //if there was a filename associated with the attempted action, put it in as an extra
    if (filename != null) {
      intent.putExtra(
          EXTRA_FILENAME,
          filename);
    }
    //if there was a playlist associated with the attempted action, put it in as an extra
    if (playlistID != null) {
      intent.putExtra(
          EXTRA_PLAYLIST_ID,
          playlistID);
    }
    sendBroadcast(intent);
  }//broadcastError()


  //read the saved status variable
  // 'status' to determine if a playlist is being expanded
   static boolean isExpanding(
       ContextWrapper contextWrapper
   )
  {
    return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
  }

  //read the saved status variable
  // 'status' to determine if the current playlist is being loaded or expanded
  static boolean
  isLoading(
      ContextWrapper contextWrapper
  )
  {
    // EXPANDING counts as loading as well, because an expansion replaces the current playlist.
    PlaylistStatus
        status;
    boolean running;
    status = readStatus(contextWrapper);
    running = (status == PlaylistStatus.LOADING ||
                PlaylistStatus.EXPANDING == status);
    return running;
  }//isLoading()


  //read the saved status variable
  // 'status' to determine if a playlist is being saved or expanded
  static boolean
  isSaving(
      ContextWrapper contextWrapper
  )
  {
    // EXPANDING counts as saving as well, because an expansion may be followed by a save.
    PlaylistStatus
        status;
    boolean running;
    status = readStatus(contextWrapper);
    running = (status == PlaylistStatus.SAVING ||
               PlaylistStatus.EXPANDING == status);
    return running;
  }//isSaving()
}//Audio280405_PlaylistManager
