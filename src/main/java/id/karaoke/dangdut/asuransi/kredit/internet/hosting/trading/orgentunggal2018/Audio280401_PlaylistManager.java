/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: loading a stored
 * playlist, expanding the current playlist with tracks from resource arrays, and saving it.
 * onHandleIntent picks the path by intent action. Load goes through loadPlaylist, which checks the
 * stored playlist's age, and both expand and save go through savePlaylist. Each phase change
 * passes through setStatus, which also writes the status name to shared preferences so that the
 * static getStatus and the is… helpers can read it from any context. Results go out as broadcasts,
 * and the loaded or expanded playlist is kept in the static currentPlaylist, so an expand needs an
 * earlier load or setCurrentPlaylist call. Cancel requests arrive through onStartCommand on the
 * main thread and reach the running loader or builder through shared fields that the worker checks
 * after its work.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Playlist.PlaylistBuilder;
import id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Playlist.PlaylistLoader;

/**
 * Handles managing the application's playlist by loading, expanding, and
 * saving.
 */
public class Audio280401_PlaylistManager extends IntentService {
    // intent actions for this service:
    public static final String ACTION_LOAD =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.action.CANCEL";
    // intent extras:
    public static final String EXTRA_FILENAME =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // intent broadcasts:
    public static final String BROADCAST_PLAYLIST_LOADED =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    public static final String BROADCAST_PLAYLIST_SAVED =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    public static final String BROADCAST_ERROR =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
    
    /**
     * Name of the shared-preferences file; setStatus writes to it and getStatus reads from it, so
     * both must keep using this same name.
     */
    private static final String PREFS_NAME =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager"; //$NON-NLS-1$
    /**
     * Key in that file under which the PlaylistStatus enum name is stored.
     */
    private static final String STATUS = "STATUS"; //$NON-NLS-1$

    /**
     * Set in onStartCommand on the main thread and read in onHandleIntent on the worker thread;
     * volatile makes the write visible across the two.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the most recent load or save, and each loadPlaylist or savePlaylist call
     * replaces it, so the cancel paths in onStartCommand and onDestroy reach only the latest one.
     */
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * UNKNOWN until the first setStatus call; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives any one service instance; load and expand replace it, while
     * expand and save read it.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    
    public Audio280401_PlaylistManager() {
        // This name is given to the worker thread that IntentService creates.
        super("Audio280401_PlaylistManager");
    } //end ctor()
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and an unknown action does nothing.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms. A value
                // of 0 or less turns off the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1L * 24L * 60L * 60L * 1000L); // setting default to one day)
                boolean cancelledFlag = false;
                // A null or empty filename skips loading and reports ERROR_LOADING; the filename
                // extra is left out of that broadcast when the filename is null.
                if (null != filename && !"".equals(filename)) { //$NON-NLS-1$
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, so a cancel that
                    // arrives during a successful load still wins over the result. The flag and
                    // both helper objects are checked because a cancel may have reached any of
                    // them.
                    cancelledFlag =
                        cancelled ||
                        ((null != playlistStore) && playlistStore.isCancelled()) ||
                        ((null != playlistExpander) && playlistExpander.isCancelled());
                    if (cancelledFlag) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != loadedPlaylist) {
                        if (null != loadedPlaylist) {
                            // post a broadcast intent with the playlist filename as extra
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast so that receivers
                            // calling getCurrentPlaylist see it; the status stays FRESH as set by
                            // loadPlaylist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // send the broadcast that the playlist couldn't be loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It is still LOADING if the loader reported failure
                        // without throwing, and FRESH if read returned null.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean cancelledFlag = false;
                // Takes a local snapshot of the static so that a concurrent setCurrentPlaylist
                // cannot swap the source partway through expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (null != sourcePlaylist) {
                    final String currentPlaylistId = sourcePlaylist.id;
                    // Each id defaults to 0, which is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for an unknown id. Callers
                    // must therefore supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving only happens when the flag is true and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$
                    Playlist expandedPlaylist = null;
                    // An earlier cancel is reported before any resource reading, and the return
                    // skips the rest of the expand path.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (null != sourcePlaylist) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // The new expander is kept in a field so that onStartCommand() and
                            // onDestroy() can cancel it while addTracks() runs.
                            playlistExpander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (null != playlistExpander) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The metadata is copied from the source so the expanded playlist
                                // keeps its author and source.
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.source = sourcePlaylist.source;
                                // build() produces the new playlist, which below replaces
                                // currentPlaylist only if the builder was not cancelled meanwhile.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Only the builder's own flag is checked here; a cancel that arrived after the
                    // early check is caught only if it reached the builder.
                    cancelledFlag =
                        (null != playlistExpander) && playlistExpander.isCancelled();
                    if (cancelledFlag) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Uses the id captured before expansion, because expandedPlaylist may be
                        // null.
                        broadcastError(null, currentPlaylistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != expandedPlaylist) {
                            // post a broadcast intent with the playlist id as extra
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is updated before the broadcast goes out, as in the load
                            // path.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saves on the same worker thread; status moves on to SAVING and then
                            // SAVED or ERROR_SAVING, with its own broadcast after the EXPANDED
                            // one.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            } //end if action is cancel
        } // end if there's an intent
    } // end onHandleIntent()

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    } //end onCreate()
    
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when each intent arrives, before it is queued, so a cancel takes
        // effect while an earlier intent is still running on the worker.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != playlistStore) {
                    // The loader's state is set directly; the load path sees it through
                    // isCancelled.
                    playlistStore.state = PlaylistLoader.LoaderState.CANCELLED; // setting to cancelled
                } // end if playlistStore exists
                if ((null != playlistExpander)) {
                    playlistExpander.cancel();
                } // end if playlistExpander exists
                // Asks the service to stop; onDestroy then runs the same cancellation checks on
                // the loader and builder.
                stopSelf();
            } //end if intent is cancel
        } //end if intent is there
        
    	// The cancel intent is still queued by super, and onHandleIntent does nothing for it.
    	return super.onStartCommand(intent, flags, startId);
    } //end onStartCommand()

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // do not cancel a play list save (if we're saving)
        if (PlaylistStatus.SAVING != status) {
            // cancel the playlist load if we have started loading and are not yet done:
            if (null != playlistStore) {
                // Only a load that is pending or running is cancelled, and only while the status
                // is not SAVING, so a save in progress is left to finish.
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the builder is cancelled whatever the status.
        if (null != playlistExpander) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    
    /**
     * Loads a playlist from storage.
     * @param playlistFilename
     */
    private Playlist loadPlaylist(String playlistFilename, long maxPlaylistRetentionMillisecs) {
        Playlist playlist = null;
        // The loader goes into the field before load() runs so that a concurrent cancel can reach
        // it.
        playlistStore = new PlaylistLoader();
        if (null != playlistStore) { try {
            // The time is read before the load, so age is measured from when loading began.
            final long now = System.currentTimeMillis();
            playlistStore.load(this, playlistFilename);
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                // cancelled or failed: nothing to return
            } else {
                // check to see if the load should be canceled due to age:
                final long age = now - playlistStore.timestamp;
                // Example: with max 86,400,000 and a timestamp 90,000,000 ms before now, age is
                // greater than max, so the status becomes STALE and null is returned. A timestamp
                // in the future gives a negative age and is also stale.
                if ((maxPlaylistRetentionMillisecs > 0) && (age < 0 ||  age > maxPlaylistRetentionMillisecs) // the age is less than 0 or greater than maxPlaylistRetentionMillisecs
                   ) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    // now load:
                    playlist = playlistStore.read(this);
                    // FRESH is set even if read returns null; onHandleIntent then sends the
                    // not-loaded broadcast.
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (java.io.FileNotFoundException fnfe) {
            // Caught before IOException because it is a subclass of it; a missing file is reported
            // as NOT_FOUND rather than as a general error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (java.io.IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }} // end try to load the playlist
        
        // The result is null for cancelled, failed, stale, missing and unreadable playlists, and
        // the status tells which of these applied.
        return playlist;
    } // end loadPlaylist()
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist) {
            if (null != filename && !"".equals(filename)) { //$NON-NLS-1$
                setStatus(PlaylistStatus.SAVING);
                // The loader wraps the playlist and replaces playlistStore. While the status is
                // SAVING, onDestroy leaves it alone.
                playlistStore = new PlaylistLoader(playlist);
                if (null != playlistStore) { try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (java.io.IOException ioe) {
                   ioe.printStackTrace();
                   setStatus(PlaylistStatus.ERROR_SAVING);
                   broadcastError(filename, null);
                } return; } // end try to save (and end of pathway to success)
            } //end if filename is valid
        }
        // Reached only when the playlist is null or the filename is null or empty; the success and
        // IOException paths both return earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } // end savePlaylist()
    
    private void setStatus(PlaylistStatus nextStatus) {
        // keep the status and store it in shared preferences:
        status = nextStatus;
        // commit() writes synchronously, so the new status is readable through getStatus once
        // setStatus returns.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(STATUS, nextStatus.name());
                prefsEditor.commit();
            }
        }
    } // end setStatus()
    
    /**
     * The filename and id extras are added only when they are non-null, so receivers must allow
     * for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, which is why every caller sets the status before
        // calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    } // end broadcastError()
    
    /**
     * Reads the last status stored in shared preferences.
     * @return the status, or UNKNOWN if none was stored
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains(STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string does not name a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    } // end getStatus()
    
    static boolean isLoading(ContextWrapper contextWrapper) {
        // we'll also say that we're loading if there's an expansion going on
        final PlaylistStatus status = getStatus(contextWrapper);
        // Returns true for LOADING and also for EXPANDING.
        return  PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        // we'll also say that we're saving if there's an expansion going on
        final PlaylistStatus status = getStatus(contextWrapper);
        // Returns true for SAVING and for EXPANDING, so a running expansion counts as both loading
        // and saving.
        return  PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
       return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
    }

}
