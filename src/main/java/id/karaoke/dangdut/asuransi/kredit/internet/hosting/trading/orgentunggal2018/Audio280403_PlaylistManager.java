/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService and reports each outcome as a broadcast. Progress is kept in two places: the
 * volatile status field, and a copy written to private SharedPreferences that the static status
 * queries read. The loaded playlist is held in a static field. Load fills that field, expand
 * builds a new playlist from it and replaces it, and save writes it to a file, so expand and save
 * only succeed after a successful load or a setCurrentPlaylist call. Cancel requests act in
 * onStartCommand on the main thread, which reaches the worker through the volatile fields.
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

public class Audio280403_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file and its key, which setStatus writes and readStatus reads, so
     * other components can see the status without a service instance.
     */
    private static final String PREFS_NAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280403.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * The action strings select the branch in onHandleIntent. ACTION_CANCEL is also checked in
     * onStartCommand.
     */
    private static final String ACTION_CANCEL = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280403.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280403.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280403.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280403.PlaylistManager.action.SAVE";

    /**
     * Broadcast actions sent back to callers. Each broadcast carries CATEGORY_DEFAULT and, where
     * known, the filename or playlist id.
     */
    private static final String BROADCAST_ERROR = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280403.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_EXPAND ="id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280403.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_LOAD = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280403.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SAVED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280403.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys read from the request intents. EXTRA_STATUS is only written, on error and
     * not-loaded broadcasts.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives a destroyed service instance for as long as the process lives, and
     * later SAVE or EXPAND requests can use it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only in onStartCommand and never reset on this instance. Once a cancel arrives, every
     * later load or expand handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * The last status set; broadcastError copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The string passed to super names the worker thread.
     */
    public Audio280403_PlaylistManager() {
        super("Audio280403_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns the playlist only when the load succeeded, was not cancelled and is fresh enough;
     * otherwise it returns null and leaves the reason in status. If the loader fails or is
     * cancelled without throwing, no status is set here and status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long ttl) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;
        try {
            final long now = System.currentTimeMillis();
            // The current time is taken before load, so time spent loading is not counted in the
            // age.
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                // A non-positive ttl disables the age check.
                long age = now - playlistLoader.timestamp;
                // Example: ttl 86400000 with a timestamp 90000000 ms before now gives age 90000000
                // > ttl, so STALE. A timestamp in the future gives a negative age, which also
                // counts as STALE.
                if (ttl > 0 && (age < 0 || age > ttl)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is read only after the age check passes, so a stale file is
                    // never read.
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        }
        catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
        catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Lets other code install a playlist for a later SAVE or EXPAND without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist, a null filename or an empty filename is reported as ERROR_SAVING without
     * touching storage. Otherwise the status moves SAVING → SAVED and a SAVED broadcast follows,
     * or ERROR_SAVING and an error broadcast if save throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced before saving, so onDestroy and cancel act on this save
            // loader rather than an earlier load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The in-memory field is set first, so a broadcast sent right after carries this status even
     * if preferences are unavailable. commit writes synchronously, so readStatus sees the value
     * once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(PREFS_STATUS, status.name());
        editor.commit();
    }

    /**
     * These helpers use only the persisted status. A status left at EXPANDING or LOADING by a
     * killed process still reports true until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) expanding = true;
        return expanding;
    }

    /**
     * True for LOADING or EXPANDING only. STALE, FRESH and the other results all return false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) loadingOrExpanding = true;
        return loadingOrExpanding;
    }

    /**
     * True for SAVING or EXPANDING, for callers that must not start work while a save may follow
     * an expansion.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) savingOrExpanding = true;
        return savingOrExpanding;
    }

    /**
     * Callers set the error status before calling, because EXTRA_STATUS is read from the status
     * field at send time.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish so a half-written file is avoided; a pending or running
        // load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without touching status.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An absent max-age extra defaults to 86400000 ms, that is 24 hours.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation takes priority over the load result, so a playlist read just before
                // a cancel is dropped rather than published.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    // Reached for STALE, NOT_FOUND or ERROR_LOADING, and also while the status is
                    // still LOADING after a quiet loader failure. Receivers tell these apart by
                    // EXTRA_STATUS.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
                else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_LOAD);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only on success, so a failed load keeps the
                    // previous playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist unexpanded = null;
            // A snapshot of the static playlist; a setCurrentPlaylist call made during expansion
            // does not affect this run.
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            else playlistId = playlist.id;
            // Absent resource extras default to 0, which getStringArray rejects with
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename disables saving here. A null filename with the flag set still
            // leads to savePlaylist, which reports ERROR_SAVING.
            final boolean saveAfterExpanding = (! "".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            // This check happens after status was already set to EXPANDING, so a cancel that
            // arrived earlier is reported as CANCELLED_EXPANDING.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The new builder keeps the id, title, author and description of the current
                    // playlist and takes its tracks from the four resource arrays.
                    playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.author = playlist.author;
                        playlistExpander.description = playlist.description;
                        unexpanded = playlistExpander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // A cancel from onStartCommand during build is detected here, and the built result is
            // then discarded.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (unexpanded == null) {
                // A null build result, or missing resources, is reported as ERROR_EXPANDING with
                // the original playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else {
                // EXPANDED is persisted before the broadcast and before any save, so the status
                // then moves on to SAVING and SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                if (unexpanded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_EXPAND);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = unexpanded;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, unexpanded.id);
                    sendBroadcast(broadcast);
                }
                // The save runs on the same worker thread after the EXPAND broadcast, so receivers
                // see the expansion before the save result.
                if (saveAfterExpanding) savePlaylist(unexpanded, filename);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist. A null current playlist ends as
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        // Cancellation is handled in onStartCommand.
        else if (ACTION_CANCEL.equals(action)) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because this runs on the main
            // thread at once, while the worker may still be busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // The service is asked to stop, which leads to onDestroy. The cancel flag on the
                // loader and builder is what actually interrupts them.
                stopSelf();
            }
        }
        // The intent, cancel included, is still queued for onHandleIntent, where a cancel reaches
        // the empty branch.
        return super.onStartCommand(intent, flags, startId);
    }

}
