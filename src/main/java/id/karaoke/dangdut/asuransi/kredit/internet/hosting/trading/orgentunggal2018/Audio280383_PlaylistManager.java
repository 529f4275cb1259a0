/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a broadcast. LOAD reads a file into the static currentPlaylist,
 * EXPAND rebuilds that cached playlist with tracks taken from string-array resources, and SAVE
 * writes the cached playlist to a file, so EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist. Every step persists a PlaylistStatus in SharedPreferences, which the static
 * helpers read from any context. CANCEL is handled in onStartCommand on the main thread, which
 * flags the loader and builder that the worker thread is using.
 */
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
 * This is an {@link IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audio280383_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel the current load.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set only by EXPAND; kept in a field so a cancel request can call cancel() on it while
     * addTracks is running.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set to true by a CANCEL intent; LOAD and EXPAND check it before they report success.
     */
    private volatile boolean cancelled;

    /**
     * Name of the private preference file that holds the persisted status under the STATUS key.
     */
    public static final String STATUS_PREF_NAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager";

    public static final String STATUS                       = "STATUS";

    public static final String ACTION_LOAD                  = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND                = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE                  = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL                = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED       = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED     = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED        = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR        = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_PLAYLIST_NOT_LOADED   = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_PLAYLIST_ID            = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID           = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID          = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME               = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS      = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS                 = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS";

    /**
     * Returned by loadStatus when no status has been stored yet.
     */
    public static final PlaylistStatus DEFAULT_STATUS       = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with the package getter and
     * setter; LOAD and EXPAND replace it, and SAVE only reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts report its name in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio280383_PlaylistManager() {
        super("Audio280383_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // cancel any file operation still in progress
        if ( status != PlaylistStatus.SAVING && null != playlistFile && ( playlistFile.isPending() || playlistFile.isRunning() ) ) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( null != expander && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static PlaylistStatus loadStatus( ContextWrapper context ) {
        PlaylistStatus
        toReturn = Audio280383_PlaylistManager.DEFAULT_STATUS;
        // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlaylistStatus constant.
        SharedPreferences prefs = context.getSharedPreferences( STATUS_PREF_NAME, Context.MODE_PRIVATE );
        if ( null != prefs && prefs.contains(STATUS) ) {
            toReturn =
            PlaylistStatus.valueOf( prefs.getString(STATUS, Audio280383_PlaylistManager.DEFAULT_STATUS.name()) );
        }
        return toReturn;
    }

    /**
     * Updates the field and then commits the name synchronously, so status queries made from other
     * components through loadStatus see it at once.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences( STATUS_PREF_NAME, Context.MODE_PRIVATE );
        if ( null != prefs ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( null != editor ) {
                editor.putString( STATUS, status.name() );
                editor.commit();
            }
        }
    }

    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = loadStatus( context );
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = loadStatus( context );
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isExpanding( ContextWrapper context ) {
        return loadStatus( context ) == PlaylistStatus.EXPANDING;
    }

    /**
     * The status name is always included, so receivers can tell which step failed; the file name
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError( String fileName, String playlistId ) {
        Intent intent = new Intent();
        intent.setAction( ACTION_PLAYLIST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( null != fileName ) {
            intent.putExtra( EXTRA_FILENAME, fileName );
        }
        if ( null != playlistId ) {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        sendBroadcast( intent );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        // A null intent carries no action and is ignored.
        if ( null == intent ) return;
        final String action = intent.getAction();
        if ( ACTION_LOAD.equals( action ) ) {
            // LOADING is stored before validation, so the status reflects the attempt even if it
            // fails at once.
            setStatus( PlaylistStatus.LOADING );
            // get the name of the file
            // to load from the intent.
            final String fileName =
            intent.getStringExtra( EXTRA_FILENAME );
            // get the maximum age of the playlist
            // in milliseconds
            final long maxAgeMillisecs =
            intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
            // A missing or empty file name ends the request with ERROR_LOADING; broadcastError
            // leaves out the null name.
            if ( null == fileName || "".equals(fileName) ) {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( fileName, null );
                return;
            }
            // load the file here
            Playlist fileContents = loadPlaylist( fileName, maxAgeMillisecs );
            // Cancellation is checked only after loadPlaylist returns, so loaded contents are
            // discarded and not cached. A builder cancelled during an earlier EXPAND in this
            // instance also makes the load report CANCELLED_LOADING.
            if
            ( cancelled ||
              ( null != playlistFile && playlistFile.isCancelled() ) || /* loading was cancelled */
              ( null != expander && expander.isCancelled() )           /* expanding was cancelled */
            ) {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( fileName, null );
                return;
            }
            // loadPlaylist has already set the status to STALE, NOT_FOUND or ERROR_LOADING. It
            // stays LOADING if the loader cancelled or failed, and it is FRESH if read returned
            // null. That status is broadcast so receivers can tell why nothing was loaded.
            if ( null == fileContents ) {
                // broadcast an intent to tell
                // that the file wasn't loaded
                Intent i = new Intent();
                i.setAction( ACTION_PLAYLIST_NOT_LOADED );
                i.addCategory( Intent.CATEGORY_DEFAULT );
                i.putExtra( EXTRA_STATUS, status.name() );
                i.putExtra( EXTRA_FILENAME, fileName );
                sendBroadcast( i );
            } else {
                if ( null != fileContents ) {
                    // cache the loaded playlist here
                    currentPlaylist = fileContents;
                    // broadcast an intent to tell
                    // that the file has loaded
                    Intent i = new Intent();
                    i.setAction( ACTION_PLAYLIST_LOADED );
                    i.addCategory( Intent.CATEGORY_DEFAULT );
                    i.putExtra( EXTRA_FILENAME, fileName );
                    sendBroadcast( i );
                }
            }
        } else if ( ACTION_EXPAND.equals( action ) ) {
            // EXPAND needs a cached playlist; without one it ends at once with ERROR_EXPANDING and
            // an error broadcast that has no extras.
            setStatus( PlaylistStatus.EXPANDING );
            // get a copy of the cached playlist
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if ( null != playlist ) {
                playlistId = playlist.id;
            } else {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
                return;
            }
            // A missing extra gives 0, which no resource has, so getStringArray would throw
            // Resources.NotFoundException; all four resource ids must be supplied.
            final int
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

            final int
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

            final int
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

            final int
            typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String
            fileName = intent.getStringExtra(EXTRA_FILENAME);

            // A missing file name (null) still passes the empty-string test, and savePlaylist then
            // rejects it with ERROR_SAVING.
            final boolean
            saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel that arrived before expansion began ends with CANCELLED_EXPANDING and
            // leaves the cache unchanged.
            if (cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlist.id);
              playlist = null;
              return;
            } else {
              // expand the cached playlist here
              if (null != playlist) {
                  Resources res = getResources();
                  if ( null != res ) {
                      // The builder receives only the id and title, so the description and author
                      // are copied onto it separately below.
                      expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                      if (null != expander) {
                          // get a reference to each of the resources
                          String[] files = res.getStringArray(filesResId);
                          String[] titles = res.getStringArray(titlesResId);
                          String[] descriptions = res.getStringArray(descriptionsResId);
                          String[] types = res.getStringArray(typesResId);
                          expander.description = playlist.description;
                          expander.author = playlist.author;
                          playlist = expander.addTracks(files, titles, descriptions, types).build();
                      }
                      else {
                          playlist = null;
                      }
                  }
                  else {
                      playlist = null;
                  }
              }
            }

            // If cancel() was called during addTracks or build, the built playlist is dropped and
            // the cache keeps the unexpanded playlist.
            if (null != expander && expander.isCancelled()) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
              return;
            }

            // On success the expanded playlist replaces the cache before the broadcast. An
            // optional save then changes the status again, to SAVED or ERROR_SAVING, and sends its
            // own broadcast.
            if ( null != playlist ) {
                setStatus( PlaylistStatus.EXPANDED );
                // cache the expanded playlist here
                currentPlaylist = playlist;
                // broadcast an intent to tell
                // that the playlist has been expanded
                Intent i = new Intent();
                i.setAction( ACTION_PLAYLIST_EXPANDED );
                i.addCategory( Intent.CATEGORY_DEFAULT );
                i.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                sendBroadcast( i );
                if (saveAfterExpanding) {
                  savePlaylist( playlist, fileName );
                }
            } else {
                // A null Resources object is the only path that reaches this point with a null
                // playlist.
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                // broadcast an intent to tell
                // that there was an error expanding the playlist
                // and that the playlist wasn't cached
                broadcastError( null, playlistId );
            }
        } else if ( ACTION_SAVE.equals(action) ) {
            // SAVE writes whatever is cached at this moment; a null cache or a missing file name
            // becomes ERROR_SAVING inside savePlaylist.
            setStatus( PlaylistStatus.SAVING );
            // get a copy of the cached playlist
            final Playlist playlist = currentPlaylist;
            // get the name of the file to save
            // from the intent
            final String fileName = intent.getStringExtra( EXTRA_FILENAME );
            // save the playlist
            savePlaylist( playlist, fileName );
        } else if ( ACTION_CANCEL.equals(action) ) {
            // handled in onStartCommand
        }
    }

    /**
     * The loader is stored in playlistFile before use, so onStartCommand can mark it CANCELLED
     * while load or read runs.
     */
    private Playlist loadPlaylist( String fileName, long maxAgeMillisecs ) {
        Playlist fileContents = null;
        playlistFile = new Playlist.PlaylistLoader();
        if ( null != playlistFile ) {
            // The request time is taken before load. For example, with maxAgeMillisecs 86,400,000
            // and a file timestamp 90,000,000 ms earlier, the age exceeds the limit, so the method
            // returns STALE and null. A maxAgeMillisecs of zero or less turns off the age check.
            try {
                // open the file
                final long timeStamp = System.currentTimeMillis();
                playlistFile.load( this, fileName );
                // if loading was cancelled or has failed, do nothing
                if ( !playlistFile.isCancelled() && !playlistFile.hasFailed() ) {
                    // the playlist is stale if maxAgeMillisecs is positive and
                    // the file's age is negative or larger than maxAgeMillisecs
                    long fileAgeMillisecs = timeStamp - playlistFile.timestamp;
                    // A negative age means the file's timestamp is later than the request time,
                    // and that also counts as stale.
                    if ( 0 < maxAgeMillisecs && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs) ) {
                        setStatus( PlaylistStatus.STALE );
                        return null;
                    }
                    // read the file contents
                    fileContents = playlistFile.read( this );
                    setStatus( PlaylistStatus.FRESH );
                }
            }
            catch( FileNotFoundException fnf ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException ioe ) {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return fileContents;
    }

    private void savePlaylist( final Playlist playlist, final String fileName ) {
        // The null and empty checks also catch an EXPAND that requested a save without a file
        // name.
        if ( null == playlist || null == fileName || "".equals(fileName) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( fileName, null );
            return;
        }
        setStatus( PlaylistStatus.SAVING );
        // save new playlist file
        playlistFile = new Playlist.PlaylistLoader( playlist );
        if ( null != playlistFile ) {
            try {
                // save the file
                playlistFile.save( this, fileName );
                setStatus( PlaylistStatus.SAVED );
                // broadcast an intent to tell
                // that playlist has been saved
                Intent intent = new Intent();
                intent.setAction( ACTION_PLAYLIST_SAVED );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( EXTRA_FILENAME, fileName );
                sendBroadcast( intent );
             }
            catch ( IOException ioe ) {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( fileName, null );
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
     * that is running now instead of waiting behind it.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if ( null != playlistFile ) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( null != expander ) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass, which queues it for onHandleIntent,
        // where it does nothing.
        return super.onStartCommand( intent, flags, startId );
    }

}
