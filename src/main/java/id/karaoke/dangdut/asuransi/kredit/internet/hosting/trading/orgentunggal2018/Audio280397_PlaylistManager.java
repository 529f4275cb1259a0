/*
 * Runs playlist work on the IntentService worker thread in response to LOAD, EXPAND and SAVE
 * intents. The current playlist is kept in a static field that other code reads and replaces
 * through getLoadedPlaylist and setLoadedPlaylist. LOAD reads a cached file through
 * Playlist.PlaylistLoader and rejects it when it is older than a maximum age. EXPAND rebuilds the
 * held playlist with tracks from string-array resources via Playlist.PlaylistBuilder and can then
 * save it, while SAVE writes the held playlist back to a file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static getStatus helpers report
 * progress without a service instance, and results reach clients as broadcasts.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio280397_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service and by callers of the static accessors. It is
     * replaced after a successful LOAD or EXPAND, and read by EXPAND and SAVE.
     */
    private static Playlist playlist = null;
    /**
     * Volatile because onStartCommand on the main thread sets its state to CANCELLED while
     * onHandleIntent uses it on the worker thread. It holds the last loader created by
     * loadPlaylist or savePlaylist.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    /**
     * Also volatile, so a CANCEL from onStartCommand or a cancel from onDestroy can reach the
     * builder while EXPAND is adding tracks.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read this field rather
     * than the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so once true every later cancel check in
     * this instance takes the cancelled branch.
     */
    private volatile boolean cancelRequested = false;

    public Audio280397_PlaylistManager() {
        super("Audio280397_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return playlist;
    }

    /**
     * Returns the playlist read from playlistFilename, or null when the load was cancelled or
     * failed, or the file is stale, missing or unreadable. Status becomes FRESH, STALE, NOT_FOUND
     * or ERROR_LOADING to match. The cancelled or failed path leaves whatever status the caller
     * set, which is LOADING when called from onHandleIntent.
     */
    private Playlist loadPlaylist(String playlistFilename, long cachePlaylistMaxAgeMilliSecs) {
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            Playlist loadedPlaylist = null;

            try {
                // try to load playlist

                long now = System.currentTimeMillis();
                // The current time is taken before loading, so time spent in load does not count
                // toward the cache age.
                playlistLoader.load(this, playlistFilename);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // stopped before we finished
                    return null;
                }

                long playlistLoadTime = playlistLoader.timestamp;
                long cacheAge = now - playlistLoadTime;
                // A max age of zero or less turns the check off. With the default of 86400000 ms,
                // a timestamp 90000000 ms before now gives an age of 90000000, which exceeds the
                // limit, so the file is STALE. A timestamp after now gives a negative age and is
                // also STALE.
                if (cachePlaylistMaxAgeMilliSecs > 0 && (cacheAge < 0 || cacheAge > cachePlaylistMaxAgeMilliSecs)) {
                    // cached file too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Reached only after the age check passes, so a stale file is not parsed.
                loadedPlaylist = playlistLoader.read(this);

                setStatus(PlaylistStatus.FRESH);

            } catch(FileNotFoundException e){
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return loadedPlaylist;

        } else {
            return null;
        }
    }

    /**
     * Reads the status last committed by setStatus from the same preferences file and returns
     * UNKNOWN when none is stored. Any context wrapper works, so callers need no service instance.
     * valueOf expects the stored text to be an exact PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences
                = contextWrapper.getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                thisStatus = PlaylistStatus.valueOf(
                        sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return thisStatus;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio280397_PlaylistManager.playlist = playlist;
    }

    /**
     * Writes playlist to playlistFilename through a new loader that wraps it. Success sets SAVED
     * and broadcasts PLAYLIST_SAVED with the filename. An IOException, a null playlist, or a null
     * or empty filename sets ERROR_SAVING and broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {

            setStatus(PlaylistStatus.SAVING);

        // create a playlist loader from the current playlist
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;

        try {
            playlistLoader.save(this,playlistFilename);

            setStatus(PlaylistStatus.SAVED);

            // playlist saved - broadcast to clients
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", playlistFilename);
            this.sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);

            return;
        }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }

    }

    /**
     * Updates the field first, then writes the name with commit, which is synchronous, so a
     * getStatus call after this returns already sees the new value. The preference file name must
     * match the one read in getStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {

        status = playlistStatus;

        SharedPreferences sharedPreferences
                = getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", playlistStatus.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast carrying the current status name. The filename and playlist id
     * extras are added only when non-null, so receivers must handle either being absent.
     */
    private void broadcastError (String playlistFilename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper serviceContext) {
        return getStatus(serviceContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only while the stored status is LOADING or EXPANDING; each step's end status replaces
     * these once it finishes.
     */
    static boolean isLoadingOrExpanding(ContextWrapper serviceContext) {
        PlaylistStatus thisStatus = getStatus(serviceContext);
        return thisStatus == PlaylistStatus.LOADING
                || thisStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper serviceContext) {
        PlaylistStatus thisStatus = getStatus(serviceContext);
        return thisStatus == PlaylistStatus.SAVING
                || thisStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled unless the status field is SAVING, so a save in progress is left
        // to finish. The builder is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order, so a
        // SAVE queued after a LOAD sees the playlist that LOAD installed.
        if (intent != null) {
            final String action = intent.getAction();
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra(
                        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME");
                // Without this extra the cache may be up to one day old; passing zero or less
                // disables the age check in loadPlaylist.
                long cachePlaylistMaxAgeMilliSecs
                        = intent.getLongExtra(
                        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L); // one day

                if (playlistFilename != null && !"".equals(playlistFilename)) {

                    Playlist loadedPlaylist = loadPlaylist(playlistFilename,
                            cachePlaylistMaxAgeMilliSecs);

                    // Checked after loading because a CANCEL can arrive on the main thread while
                    // load runs. The expander is checked too, so a builder cancelled during an
                    // earlier EXPAND in this instance also marks this load as cancelled.
                    if (cancelRequested 
                            || ((playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()))) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }

                    // A null result covers stale, missing, unreadable and cancelled-by-loader
                    // loads. PLAYLIST_NOT_LOADED carries the status so clients can tell these
                    // apart, for example STALE for an over-age cache.
                    if (loadedPlaylist != null) {

                        playlist = loadedPlaylist;

                        if (playlist != null) {

                            // tell clients loading is complete
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent
                                    .putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", playlistFilename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    } else {

                        // tell clients loading is not complete
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent
                                .putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent
                                .putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", playlistFilename);
                        this.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }

            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist loadedPlaylist = playlist;

                if (loadedPlaylist == null) {
                    // nothing loaded to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept before building so the cancel and error broadcasts can name the playlist
                // even when no new one is produced.
                String loadedPlaylistId = loadedPlaylist.id;

                Playlist newPlaylist = null;

                // Each resource id defaults to 0 when its extra is absent, and getStringArray
                // throws Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(
                        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra(
                        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String playlistFilename = intent.getStringExtra(
                        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME");

                boolean saveAfterExpand = false;

                // A null filename passes this test, so a save can still be requested. savePlaylist
                // then reports ERROR_SAVING for the null name.
                if (!"".equals(playlistFilename)) {
                    saveAfterExpand = intent.getBooleanExtra(
                            "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else {

                    Resources myResources = getResources();
                    if (myResources != null) {

                        // Stored in the field before use, so a CANCEL handled in onStartCommand
                        // can reach the builder while tracks are being added.
                        playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);

                        if (playlistExpander != null) {

                            String[] files = myResources.getStringArray(filesResId);

                            String[] titles = myResources.getStringArray(titlesResId);

                            String[] descriptions
                                    = myResources.getStringArray(descriptionsResId);

                            String[] types = myResources.getStringArray(typesResId);

                            // The builder starts from id and title only, so the other header fields
                            // are copied across here.
                            playlistExpander.description = loadedPlaylist.description;

                            // Tracks come only from the four resource arrays; the loaded playlist
                            // contributes just its id, title and description.
                            newPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // A cancel that lands during building is detected here, after build returns, and
                // any newPlaylist it produced is dropped.
                if (playlistExpander != null && playlistExpander.isCancelled()) {

                    // playlist was stopped

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }

                if (newPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    if (newPlaylist != null) {

                        // tell clients expanding is complete
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a failed or
                        // cancelled expand leaves the earlier playlist in place.
                        playlist = newPlaylist;
                        broadcastIntent
                                .putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        this.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so clients see PLAYLIST_EXPANDED
                    // before SAVING, followed by SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(newPlaylist, playlistFilename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }

            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist. A null static playlist leads
                // to ERROR_SAVING and an ERROR broadcast.
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(
                        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME");

                savePlaylist (playlist, playlistFilename);

            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, while queued
            // intents wait behind the current job. This lets a cancel reach the loader and builder
            // mid-run before the service asks to stop.
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass call still queues every intent, CANCEL included, for onHandleIntent on
        // the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
