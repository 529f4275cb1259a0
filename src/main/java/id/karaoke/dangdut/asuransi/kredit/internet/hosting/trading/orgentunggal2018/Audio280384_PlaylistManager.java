package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background task to load, expand and save Playlists.
 *
 */
public class Audio280384_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent.
     * Nothing in this class clears it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance of the service and outlives any one of them while
     * the process lives.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Gets the current Playlist.
     * @return current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current Playlist.
     * @param playlist Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

    }
    
    /**
     * Initialises a new instance of the PlaylistManager class.
     */
    public Audio280384_PlaylistManager() {

        super("Audio280384_PlaylistManager");

    }

    @Override
    public void onCreate() {

        super.onCreate();

    }

    /**
     * Runs on the main thread as each Intent arrives, before it is queued. A CANCEL can therefore
     * reach the running task while onHandleIntent is still busy with an earlier Intent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Task was cancelled
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }
        // The superclass queues the Intent for onHandleIntent, CANCEL included, where it then does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The loader field also holds the saver, so a save in progress is left to finish rather than
     * being marked cancelled.
     */
    @Override
    public void onDestroy() {
        // Stop a load still in progress unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop an expansion still in progress
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Playlist file load requested
                
                // Set our status
                this.setStatus(PlaylistStatus.LOADING);

                // Get parameters from intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms, which is 24 hours. A value of zero or less turns off
                // the staleness check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 
                        (60 * 60 * 24 * 1000));
                
                Playlist playlist = null;
                // A null or empty filename gives ERROR_LOADING without any load being tried. A
                // null filename leaves the extra out of the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                }
                else {
                    // Invalid filename
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;                    
                }
                
                // Checked after the load because a CANCEL handled on the main thread may have
                // arrived while the load ran.
                if (cancelled || (loader != null && loader.isCancelled()) 
                                    || (expander != null && expander.isCancelled())) {
                    // Cancel this task
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);                    
                    return;
                }
                
                // loadPlaylist has already set the reason: STALE, NOT_FOUND or ERROR_LOADING. It
                // stays LOADING if the loader was cancelled or failed without throwing.
                if (playlist == null) {
                    // Broadcast not loaded
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Include reason for load failure
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    
                    // Send the broadcast
                    this.sendBroadcast(broadcastIntent);
                }
                else {
                    // Playlist loaded
                    currentPlaylist = playlist;
                    if (playlist != null) {
                        // Broadcast the PLAYLIST_LOADED intent
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        // Send the broadcast
                        this.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Playlist expansion requested
                
                // Set our status
                this.setStatus(PlaylistStatus.EXPANDING);
                
                // Get the current playlist
                final Playlist current = currentPlaylist;
                // These stay null or false on the early paths and are passed to the error
                // broadcasts further down.
                String playlistID = null;
                String saveFilename = null;
                boolean saveExpanded = false;
                
                Playlist expanded = null;
                if (current != null) {
                    playlistID = current.id;
                    // All four IDs default to 0. Resources.getStringArray throws for an ID that
                    // does not exist, so callers must supply every one of them.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = 
                                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResID = 
                                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still reads the save flag, and savePlaylist then rejects it
                    // with ERROR_SAVING. An empty filename skips the save.
                    if (!"".equals(saveFilename)) {
                        saveExpanded = 
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    if (cancelled) {
                        // Cancel this task
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);                    
                        return;
                    }
                    else if (current != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // the build.
                            expander = 
                                new Playlist.PlaylistBuilder(current.id, 
                                                    current.title);
                            if (expander != null) {
                                // Build expanded Playlist
                                final String[] files = res.getStringArray(filesResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = 
                                                res.getStringArray(descriptionsResID);
                                final String[] types = res.getStringArray(typesResID);
                                
                                // Copy the Playlist properties
                                expander.author = current.author;
                                expander.description = current.description;
                                
                                // Expand the Playlist
                                expanded = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                }
                else {
                    // No current Playlist to expand
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                
                // A cancelled build is caught here, so its result never replaces currentPlaylist.
                if (expander != null && expander.isCancelled()) {
                    // Cancel this task
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistID);
                    return;                    
                }

                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // Playlist expanded
                    // Update current Playlist
                    if (expanded != null) {
                        // Broadcast the PLAYLIST_EXPANDED intent
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the expanded Playlist.
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                                        expanded.id);
                        this.sendBroadcast(broadcastIntent);
                    }
                    // If needed save the expanded Playlist
                    if (saveExpanded) {
                        // Save the Playlist
                        this.savePlaylist(expanded, saveFilename);
                    }
                }
                else {
                    // Playlist not expanded
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistID);                    
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Playlist save requested
                
                // Set our status
                this.setStatus(PlaylistStatus.SAVING);
                
                // Get the filename to save to
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saves whatever Playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // If an Intent has been used to cancel this Intent,
                // we would expect onStartCommand() to be called
                // to set the 'cancelled' flag
                ;
            }
        }
    }

    /**
     * Saves the Playlist with the specified filename to storage.
     * @param playlist Playlist
     * @param filename Filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null Playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Playlist saved
                this.setStatus(PlaylistStatus.SAVED);
                // Broadcast the PLAYLIST_SAVED intent
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // Playlist not saved
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);                    
    }

    /**
     * Written both to the field and to SharedPreferences. commit() writes synchronously, so
     * readStatus in another component sees the change as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        // Update playlist status
        this.status = status;
        
        // Publish the status
        SharedPreferences settings = 
                    this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit(); 
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. Enum.valueOf throws if the stored text no
     * longer names a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Read Playlist status from SharedPreferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = 
                    context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
        if (settings != null && settings.contains("STATUS")) {
            status = 
                PlaylistStatus.valueOf(settings.getString("STATUS", 
                                            PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Returns a Playlist only when the status ends as FRESH. With any other status the result is
     * null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        
        Playlist playlist = null;
        
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();

                // Load Playlist
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Playlist file is valid
                    final long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge and the file is STALE. A negative age, meaning a
                    // timestamp in the future, is also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // Playlist is stale
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        // Playlist loaded
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Reports the current status field, so callers set the status before calling this.
     */
    private void broadcastError(final String filename, final String playlistID) {
        // Broadcast the ERROR intent
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * These read the persisted status, not the field. They work without a service instance and
     * return the last value written, even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }    
    
    /**
     * Common prefix of the preference, action, broadcast and extra names.
     */
    private static final String PREFIX =
            "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018";
    /**
     * Name of the SharedPreferences holding the status.
     */
    private static final String PREFS_NAME = PREFIX + ".Audio280384.PlaylistManager";
    /**
     * Action type constant signalling the actual work to be performed
     * is loading a Playlist file.
     */
    private static final String ACTION_LOAD = PREFIX + ".Audio280384.PlaylistManager.action.LOAD";
    /**
     * Action type constant signalling the actual work to be performed
     * is saving a Playlist file.
     */
    private static final String ACTION_SAVE = PREFIX + ".Audio280384.PlaylistManager.action.SAVE";
    /**
     * Action type constant signalling the actual work to be performed
     * is expanding a Playlist (dynamic Playlist).
     */
    private static final String ACTION_EXPAND = PREFIX + ".Audio280384.PlaylistManager.action.EXPAND";
    /**
     * Action type constant signalling the background task is to be cancelled.
     */
    private static final String ACTION_CANCEL = PREFIX + ".Audio280384.PlaylistManager.action.CANCEL";
    /**
     * Broadcast sent when a Playlist has been loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
                                    PREFIX + ".Audio280384.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast sent when a Playlist could not be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
                                    PREFIX + ".Audio280384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast sent when a Playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
                                    PREFIX + ".Audio280384.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast sent when a Playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
                                    PREFIX + ".Audio280384.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast sent when a task failed or was cancelled.
     */
    private static final String BROADCAST_PLAYLIST_ERROR =
                                    PREFIX + ".Audio280384.PlaylistManager.broadcast.ERROR";
    /**
     * Status Intent Extra.
     */
    private static final String EXTRA_STATUS = PREFIX + ".PlaylistManager.extra.STATUS";
    /**
     * Playlist filename Intent Extra
     */
    private static final String EXTRA_FILENAME = PREFIX + ".PlaylistManager.extra.FILENAME";
    /**
     * Playlist ID Intent Extra
     */
    private static final String EXTRA_PLAYLIST_ID = PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Playlist maximum age Intent Extra.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
                                    PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Playlist files resource ID.
     */
    private static final String EXTRA_FILES_RES_ID = PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
    /**
     * Playlist titles resource ID.
     */
    private static final String EXTRA_TITLES_RES_ID = PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Playlist descriptions resource ID.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
                                    PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Playlist track types resource ID.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
                                    PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Save expanded playlist flag Intent Extra.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
                            PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
