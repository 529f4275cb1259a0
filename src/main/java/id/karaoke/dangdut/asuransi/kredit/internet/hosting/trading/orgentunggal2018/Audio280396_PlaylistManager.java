/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time, and reports
 * the outcomes through broadcasts. onHandleIntent sends LOAD to loadPlaylist. EXPAND rebuilds the
 * current playlist with a Playlist.PlaylistBuilder fed from four string-array resources, and may
 * then save it. SAVE hands the current playlist to savePlaylist. Results live in the static
 * currentPlaylist, and each status change is written to shared preferences so that the static
 * helpers can read it from any context. CANCEL is acted on in onStartCommand on the main thread,
 * where it flags work that the worker is already running.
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
 * Intents are handled one after another on a single worker thread, so LOAD, EXPAND and SAVE never
 * overlap within an instance. The volatile fields are also written from the main thread by
 * onStartCommand and onDestroy.
 */
public class Audio280396_PlaylistManager extends IntentService {

    /**
     * The currently-loaded playlist, if any.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The {@link Playlist.PlaylistBuilder} used to expand the current playlist.
     */
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * The {@link Playlist.PlaylistLoader} used to load or save a playlist.
     *
     * @see #loadPlaylist
     * @see #savePlaylist
     */
    private volatile Playlist.PlaylistLoader storage = null;

    /**
     * Whether or not a cancel action has been received.
     */
    private volatile boolean cancelled = false;

    /**
     * The current status of this <code>PlaylistManager</code>.
     *
     * @see PlaylistStatus
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * setStatus stores the status name under PREF_STATUS in this private preferences file, and
     * getStatus reads it back. This lets callers check progress with only a context, even when no
     * service instance is running.
     */
    public static final String PREFERENCES_FILE = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * Actions for Intents to this service.
     */
    public static final String ACTION_LOAD =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
    	"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.action.CANCEL";

    /**
     * Actions for broadcasts from this service.
     */
    public static final String BCAST_PLAYLIST_LOADED =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BCAST_ERROR =
        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.broadcast.ERROR";

    /**
     * Extra parameters for Intents sent to this service.
     */
    public static final String EXTRA_FILENAME =
    	"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra and passed on to loadPlaylist. Only a positive value turns on the
     * staleness check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
    	"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource ids name string arrays that EXPAND reads with getStringArray. A missing
     * extra defaults to 0, which is not a valid resource id, so getStringArray throws
     * Resources.NotFoundException out of onHandleIntent.
     */
    public static final String EXTRA_FILES_RES_ID =
    	"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
    	"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    	"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    	"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Has no effect when EXTRA_FILENAME is the empty string. Otherwise a successful expand is
     * followed by savePlaylist with that filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    	"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra parameters for broadcast Intents from this service.
     */
    public static final String EXTRA_STATUS =
    	"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS";
    /**
     * Set on EXPANDED broadcasts and on error broadcasts from EXPAND. Error and NOT_LOADED
     * broadcasts also carry EXTRA_STATUS, which holds the status name at the moment of sending.
     */
    public static final String EXTRA_PLAYLIST_ID =
    	"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Constructor.
     */
    public Audio280396_PlaylistManager ( ) {

        // IntentService uses this name for its worker thread.
        super ("Audio280396_PlaylistManager");

    }

    /**
     * Loads a playlist from the given file, unless the file is older
     * than <code>max_age_millisecs</code> (when that is positive).
     */
    private Playlist loadPlaylist (
        String filename,
        long max_age_millisecs
    ) {

        // The result stays null on every path except a completed storage.read: cancelled or failed
        // load, stale file, missing file or I/O error.
        Playlist playlist = null;
        // The loader is kept in the field rather than a local so that onStartCommand and onDestroy
        // can mark it CANCELLED while load is running.
        storage = new Playlist.PlaylistLoader();

        if (storage != null) {

            try {

                // The clock is read before load starts, so time spent loading does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();

                storage.load (this, filename);

                // A cancelled or failed load returns without changing the status, so it stays
                // LOADING. The caller's checks then pick either CANCELLED_LOADING or a NOT_LOADED
                // broadcast.
                if (storage.isCancelled() || storage.hasFailed()) {

                    return playlist;

                }

                // Example: a timestamp of 1000 with now at 5000 gives an age of 4000 ms.
                final long playlist_age = now - storage.timestamp;

                // A negative age means the stored timestamp is later than now, and it counts as
                // stale too. With a max age of 86400000, both an age of 90000000 and an age of -5
                // give STALE, while an age of 4000 passes.
                if (
                    (max_age_millisecs > 0)
                    && ((playlist_age < 0) || (playlist_age > max_age_millisecs))
                ) {

                    setStatus (PlaylistStatus.STALE);

                    return null;

                }

                // FRESH is set only after read returns without throwing.
                playlist = storage.read (this);

                setStatus (PlaylistStatus.FRESH);

            } catch (FileNotFoundException e) {

                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to map a missing file to NOT_FOUND rather than ERROR_LOADING.
                setStatus (PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;

    }

    /**
     * Returns the current playlist, if any.
     */
    static Playlist getCurrentPlaylist ( ) {

    	// The field is static, so it is shared by all instances and keeps its value after the
    	// service is destroyed.
    	return currentPlaylist;

    }

    /**
     * Returns the current status of the playlist.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {

    	// Returns UNKNOWN when the key has never been written, for example before the first
    	// intent.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences shared_prefs =
            context.getSharedPreferences (PREFERENCES_FILE, 0);

        if (shared_prefs != null) {

            if (shared_prefs.contains (PREF_STATUS)) {

                // setStatus writes name() values, which valueOf maps back to constants. Any other
                // stored string would make valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf (
                    shared_prefs.getString (
                        PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()
                    )
                );

            }

        }

    	return status;

    }

    /**
     * Returns true if the playlist is expanding.
     */
    static boolean isExpanding (ContextWrapper context) {

        // Compares the persisted status rather than an instance field, so callers need only a
        // context.
        return getStatus (context) == PlaylistStatus.EXPANDING;

    }

    /**
     * Returns true if the playlist is loading or expanding.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {

        // Only LOADING and EXPANDING match. A settled state such as FRESH, STALE or ERROR_LOADING
        // returns false.
        PlaylistStatus status = getStatus (context);

        return (
            (status == PlaylistStatus.LOADING)
            ||
            (status == PlaylistStatus.EXPANDING)
        );

    }

    /**
     * Returns true if the playlist is saving or expanding.
     */
    static boolean isSavingOrExpanding (ContextWrapper context) {

        // Only SAVING and EXPANDING match. SAVED and ERROR_SAVING return false.
        PlaylistStatus status = getStatus (context);

        return (
            (status == PlaylistStatus.SAVING)
            ||
            (status == PlaylistStatus.EXPANDING)
        );
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist (Playlist newPlaylist) {

        // A successful LOAD or EXPAND calls this just before its broadcast is sent, so receivers
        // of that broadcast find the new playlist here.
        currentPlaylist = newPlaylist;

    }

    /**
     * Creates the service.
     */
    @Override
    public void onCreate ( ) {

        super.onCreate();

    }

    /**
     * Destroys the service.
     * <p>
     * Unless a playlist is being saved, a running <code>PlaylistLoader</code>
     * is stopped.<br />
     * A running <code>PlaylistBuilder</code> is stopped.
     */
    @Override
    public void onDestroy ( ) {

        // A loader is not cancelled while the status is SAVING. Otherwise a pending or running
        // load is stopped by setting its state directly.
        if (status != PlaylistStatus.SAVING) {

            if (storage != null) {

                if (storage.isPending() || storage.isRunning())
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            }

        }

        // The builder is cancelled whatever the status. onHandleIntent checks isCancelled once
        // build returns.
        if (expander != null) {

            if (expander.isRunning() || expander.isPending())
                expander.cancel();

        }

        super.onDestroy();

    }

    /**
     * Sets the current status and stores it in the shared preferences.
     */
    private void setStatus (PlaylistStatus newStatus) {

        // The field is updated first because broadcastError reads this.status to fill
        // EXTRA_STATUS.
        status = newStatus;

        final SharedPreferences shared_prefs =
            getSharedPreferences (PREFERENCES_FILE, 0);

        if (shared_prefs != null) {

            final SharedPreferences.Editor prefs = shared_prefs.edit();

            if (prefs != null) {

                prefs.putString (PREF_STATUS, newStatus.name());
                // commit writes synchronously, blocking the worker thread until the value is
                // stored.
                prefs.commit();

            }

        }

    }

    /**
     * Saves a playlist to a file.
     */
    private void savePlaylist (Playlist playlist, String save_filename) {

        // do_error is cleared only on success. A null playlist, a null or empty filename, or an
        // IOException from save all end in ERROR_SAVING and an error broadcast.
        boolean do_error = true;

        if (
            (playlist != null)
            && (save_filename != null)
            && (! save_filename.equals(""))
        ) {

            setStatus (PlaylistStatus.SAVING);

            // The loader wraps the playlist to be saved and is stored in the field, which is why
            // onDestroy looks for SAVING before cancelling it.
            storage = new Playlist.PlaylistLoader (playlist);

            if (storage != null) {

                // The do/while(false) block lets break skip the success broadcast when save
                // throws.
                do {

                    try {

                        storage.save (this, save_filename);
                        // SAVED is set only when save returns without throwing.
                        setStatus (PlaylistStatus.SAVED);

                    } catch (IOException e) {

                        e.printStackTrace();
                        // Leaving here keeps do_error true, so the error path below runs.
                        break;

                    }

                    // Broadcast that the playlist was saved.

                    Intent broadcast = new Intent();

                    if (broadcast != null) {

                        broadcast.setAction (BCAST_PLAYLIST_SAVED);
                        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra (EXTRA_FILENAME, save_filename);

                        sendBroadcast (broadcast);

                    }

                    do_error = false;

                } while (false);

            } else {

                do_error = false;

            }

        }

        if (do_error) {

            setStatus (PlaylistStatus.ERROR_SAVING);

            // Error receivers get EXTRA_STATUS ERROR_SAVING and the filename. The filename extra
            // is omitted when it is null.
            broadcastError (save_filename, null);

        }

    }

    /**
     * Broadcast an error
     */
    private void broadcastError (
        String filename,
        String playlist_id
    ) {

        // Reads this.status at send time, so each caller sets its failure status first. The
        // filename and id extras are added only when they are non-null.
        final Intent broadcast = new Intent();

        if (broadcast != null) {

            broadcast.setAction (BCAST_ERROR);
            broadcast.addCategory (Intent.CATEGORY_DEFAULT);
            broadcast.putExtra (EXTRA_STATUS, this.status.name());

            if (filename != null) {

                broadcast.putExtra (EXTRA_FILENAME, filename);

            }

            if (playlist_id != null) {

                broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist_id);

            }

            sendBroadcast (broadcast);

        }

    }

    /**
     * Handles an intent.
     */
    @Override
    protected void onHandleIntent (Intent intent) {

        // A null intent is ignored.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals (action)) {

                // LOADING is persisted before any work starts, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus (PlaylistStatus.LOADING);

                boolean do_error = true;

                String filename = intent.getStringExtra (EXTRA_FILENAME);
                // Without the extra, the max age is 86400000 ms, which is 24 hours.
                final long max_age = intent.getLongExtra (
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L
                );

                // A null or empty filename skips the load and leaves do_error true, ending in
                // ERROR_LOADING.
                if ((filename != null) && (! filename.equals(""))) {

                    // Each outcome inside this do/while(false) block leaves with break, so only
                    // one broadcast is sent.
                    do {

                        Playlist playlist = loadPlaylist (
                            filename,
                            max_age
                        );

                        // cancelled is checked after loadPlaylist returns, so a cancel during the
                        // load replaces whatever status the load set with CANCELLED_LOADING.
                        // Nothing here resets the flag, so later LOAD intents handled by the same
                        // instance also end as CANCELLED_LOADING.
                        if (cancelled) {

                            setStatus (PlaylistStatus.CANCELLED_LOADING);

                            broadcastError (filename, null);

                            do_error = false;

                            break;

                        }

                        // Also catches a loader cancelled by onDestroy, which sets the loader
                        // state without touching the cancelled flag. The expander check sees any
                        // builder left over from an earlier EXPAND in this instance.
                        if (
                            ((storage != null) && storage.isCancelled())
                            ||
                            ((expander != null) && expander.isCancelled())
                        ) {

                            setStatus (PlaylistStatus.CANCELLED_LOADING);

                            broadcastError (filename, null);

                            do_error = false;

                            break;

                        }

                        // From here on no error broadcast is sent. A null playlist from a stale
                        // file, a missing file, a failed load or an I/O error gets
                        // PLAYLIST_NOT_LOADED instead.
                        do_error = false;

                        if (playlist != null) {

                            // Broadcast that the playlist was loaded.

                            if (playlist != null) {

                                Intent broadcast = new Intent();

                                if (broadcast != null) {

                                    broadcast.setAction (BCAST_PLAYLIST_LOADED);
                                    broadcast.addCategory (Intent.CATEGORY_DEFAULT);

                                    Audio280396_PlaylistManager.setCurrentPlaylist (playlist);
                                    broadcast.putExtra (EXTRA_FILENAME, filename);

                                    sendBroadcast (broadcast);

                                }

                            }

                            // Leaving here skips the NOT_LOADED broadcast below.
                            break;

                        }

                        // Broadcast that the playlist was not loaded.

                        Intent broadcast = new Intent();

                        if (broadcast != null) {

                            broadcast.setAction (BCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory (Intent.CATEGORY_DEFAULT);
                            // EXTRA_STATUS carries the reason loadPlaylist recorded, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra (EXTRA_STATUS, this.status.name());
                            broadcast.putExtra (EXTRA_FILENAME, filename);

                            sendBroadcast (broadcast);

                        }

                    } while (false);

                }

                if (do_error) {

                    setStatus (PlaylistStatus.ERROR_LOADING);

                    broadcastError (filename, null);

                }

            } else if (ACTION_EXPAND.equals (action)) {

                setStatus (PlaylistStatus.EXPANDING);

                // EXPAND works only on the static current playlist, so something must already have
                // set it, for example a successful LOAD. If not, it fails at once with
                // ERROR_EXPANDING.
                final Playlist playlist_to_expand = Audio280396_PlaylistManager.getCurrentPlaylist();

                if (playlist_to_expand == null) {

                    setStatus (PlaylistStatus.ERROR_EXPANDING);

                    broadcastError (null, null);

                    return;

                }

                final String playlist_id = playlist_to_expand.id;
                boolean do_error = true;

                final int files_res_id = intent.getIntExtra (
                    EXTRA_FILES_RES_ID,
                    0
                );

                final int titles_res_id = intent.getIntExtra (
                    EXTRA_TITLES_RES_ID,
                    0
                );

                final int descriptions_res_id = intent.getIntExtra (
                    EXTRA_DESCRIPTIONS_RES_ID,
                    0
                );

                final int track_types_res_id = intent.getIntExtra (
                    EXTRA_TRACK_TYPES_RES_ID,
                    0
                );

                final String save_filename = intent.getStringExtra (
                    EXTRA_FILENAME
                );

                // A save after expanding needs the flag and a filename that is not the empty
                // string. For example, filename "" with the flag true gives no save. A null
                // filename with the flag true still calls savePlaylist, which then reports
                // ERROR_SAVING.
                final boolean save_after = ("".equals (save_filename)) ?
                    false
                    :
                    intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded_playlist = null;

                do {

                    // A cancel seen at this point skips building altogether.
                    if (cancelled) {

                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError (null, playlist_id);

                        do_error = false;

                        break;

                    } else {

                        final Resources resources = getResources();

                        if (resources != null) {

                            // A new builder goes into the field each time so that onStartCommand
                            // and onDestroy can cancel it mid-build. It takes the id and title
                            // now, and the description and author are copied after it.
                            expander = new Playlist.PlaylistBuilder (
                                playlist_to_expand.id,
                                playlist_to_expand.title
                            );

                            if (expander != null) {

                                final String[] files = resources.getStringArray (files_res_id);
                                final String[] titles = resources.getStringArray (titles_res_id);
                                final String[] descriptions = resources.getStringArray (descriptions_res_id);
                                final String[] track_types = resources.getStringArray (track_types_res_id);

                                expander.description = playlist_to_expand.description;
                                expander.author = playlist_to_expand.author;

                                // build is called on the value addTracks returns. The result is
                                // used only if the cancel check below passes.
                                expanded_playlist = expander.addTracks (
                                    files,
                                    titles,
                                    descriptions,
                                    track_types
                                ).build();

                            }

                        }

                    }

                    // This is checked after build returns, so a cancel that lands during addTracks
                    // or build gives CANCELLED_EXPANDING and drops any result that was built.
                    if (
                        (expander != null)
                        &&
                        expander.isCancelled()
                    ) {

                        setStatus (PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError (null, playlist_id);

                        do_error = false;

                        break;

                    }

                    if (expanded_playlist != null) {

                        setStatus (PlaylistStatus.EXPANDED);

                        if (expanded_playlist != null) {

                            // Broadcast that the playlist was expanded.

                            Intent broadcast = new Intent();

                            if (broadcast != null) {

                                broadcast.setAction (BCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory (Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the one it was built from before
                                // receivers are told.
                                Audio280396_PlaylistManager.setCurrentPlaylist (expanded_playlist);
                                broadcast.putExtra (EXTRA_PLAYLIST_ID, expanded_playlist.id);

                                sendBroadcast (broadcast);

                            }

                        }

                        // The save runs on this same worker thread after the EXPANDED broadcast,
                        // so its own SAVING, SAVED or error status follows EXPANDED.
                        if (save_after) {

                        	savePlaylist (expanded_playlist, save_filename);

                        }

                        do_error = false;

                        break;

                    }

                } while (false);

                // Reached with do_error still true when resources are null or the build returns
                // null and no cancel was seen.
                if (do_error) {

                    setStatus (PlaylistStatus.ERROR_EXPANDING);

                    broadcastError (null, playlist_id);

                }

            } else if (ACTION_SAVE.equals (action)) {

            	// SAVING is set here and again inside savePlaylist. A null current playlist or a
            	// null or empty filename then becomes ERROR_SAVING.
            	setStatus (PlaylistStatus.SAVING);

                final String save_filename = intent.getStringExtra (
                    EXTRA_FILENAME
                );

            	savePlaylist (
            		Audio280396_PlaylistManager.getCurrentPlaylist(),
            		save_filename
            	);

            } else if (ACTION_CANCEL.equals (action)) {

            	// Handled in onStartCommand

            }

        }

    }

    /**
     * Starts the service.
     *
     * @param intent The intent to handle.
     * <p><code>ACTION_CANCEL</code> is handled here as soon as it
     * arrives: the service is flagged as cancelled, the loader and the
     * builder are stopped, and the service stops itself.
     * @param flags Startup flags.
     * @param startId The start id.
     * @return The super's return value.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // Runs on the main thread, possibly while onHandleIntent is busy on the worker thread. The
        // fields it writes are volatile, so the worker sees the change.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals (action)) {

                cancelled = true;

                // The loader is stopped by writing its state directly, and the worker's
                // isCancelled check then sees it.
                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();

            }

        }

        // The CANCEL intent is still queued by super, and onHandleIntent treats it as a no-op.
        return super.onStartCommand (intent, flags, startId);

    }

}
