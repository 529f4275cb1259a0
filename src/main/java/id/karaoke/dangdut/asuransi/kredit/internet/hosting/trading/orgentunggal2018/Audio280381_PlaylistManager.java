/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved playlist
 * from a file, expanding the current playlist with tracks from four string-array resources, and
 * saving it. Each job steps through PlaylistStatus values that are written both to a volatile
 * field and to SharedPreferences, so other components can poll progress through the static
 * helpers, while results go out as broadcasts carrying the filename, playlist id or status. The
 * loaded or expanded playlist is kept in a static field that a later expand or save job reads. A
 * cancel intent is caught in onStartCommand on the main thread, so it reaches the job already
 * running through the loader and builder held in fields.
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

public class Audio280381_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL_PLAYLIST = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280381.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND_PLAYLIST = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280381.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD_PLAYLIST = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280381.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280381.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_ERROR = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280381.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280381.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280381.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280381.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String KEY_STATUS = "STATUS";
    private static final String SHARED_PREFS_KEY = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280381.PlaylistManager";
    /**
     * Set only by a cancel intent and never reset, so every later job handled by this instance
     * also sees it as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The builder and loader of the current job, replaced by each job and read on the main thread
     * by cancel handling and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader storage;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance and is shared with any caller of
     * currentPlaylist or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio280381_PlaylistManager() {
        super("Audio280381_PlaylistManager");
    }

    /**
     * These helpers read the persisted status, so they report the last status written by any
     * instance; a job cut off mid-way leaves LOADING, SAVING or EXPANDING stored until another job
     * overwrites it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; a stored string must be a
     * PlaylistStatus constant name, since valueOf throws IllegalArgumentException for anything
     * else.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            return PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, playlistStatus.name()));
        }
        return playlistStatus;
    }

    static Playlist currentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so a save in progress is not marked cancelled;
        // otherwise a running or pending loader is flagged CANCELLED and a running or pending
        // builder is cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            Playlist.PlaylistLoader playlistLoader = this.storage;
            if (playlistLoader != null && (playlistLoader.isRunning() || this.storage.isPending())) {
                this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        Playlist.PlaylistBuilder playlistBuilder = this.expander;
        if (playlistBuilder != null && (playlistBuilder.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can stop the job that is
        // already running on the worker thread.
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            this.cancelled = true;
            Playlist.PlaylistLoader playlistLoader = this.storage;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            Playlist.PlaylistBuilder playlistBuilder = this.expander;
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent starts no job for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, which is 24 hours: a file saved 25 hours
                // ago has an age of 90000000 ms, which is more than the limit, so it is reported
                // as STALE.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel wins even when a playlist was read, so a cancelled load never replaces
                // the current playlist.
                if (this.cancelled || (this.storage != null && this.storage.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loaded == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                    return;
                } else if (loaded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // On success the status stays FRESH, and the loaded playlist becomes the
                    // shared current one for later expand and save jobs.
                    currentPlaylist = loaded;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                    return;
                } else {
                    return;
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a current playlist from an earlier successful load in this
                // process or from setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // A missing resource id becomes 0, and getStringArray(0) throws
                // Resources.NotFoundException, so all four extras must hold string-array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, so with the flag set it reaches savePlaylist,
                // which rejects it and broadcasts ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                Playlist expanded = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                // This checks the builder's own cancel flag, which a cancel intent or onDestroy
                // sets while addTracks or build runs.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        sendBroadcast(broadcast);
                    }
                    // With saving enabled the status runs EXPANDING, EXPANDED, SAVING, then SAVED
                    // or ERROR_SAVING, and the EXPANDED broadcast goes out before the save begins.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                        return;
                    }
                    return;
                } else if (!this.cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves the shared current playlist; if it or the filename is null or empty,
                // the job ends with ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                ACTION_CANCEL_PLAYLIST.equals(action);
            }
        }
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A new loader
     * replaces storage each call so a cancel reaches the current one. If the loader ends
     * cancelled, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.storage == null) {
            return null;
        }
        try {
            // The time is taken before loading, so the age is measured from the start of the job
            // and does not include how long the load takes.
            long currentTimeMillis = System.currentTimeMillis();
            this.storage.load(this, filename);
            if (!this.storage.isCancelled() && !this.storage.hasFailed()) {
                long age = currentTimeMillis - this.storage.timestamp;
                // A positive maximum age rejects files saved too long ago or with a future timestamp.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.storage.read(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wrapping the playlist replaces storage, so cancel handling acts on the
            // save that is running.
            this.storage = new Playlist.PlaylistLoader(playlist);
            if (this.storage == null) {
                return;
            }
            try {
                this.storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for an invalid playlist or filename and after an IOException while saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        // A cancel that arrived before the build starts is reported here with its own
        // CANCELLED_EXPANDING broadcast, and the method returns null.
        if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return null;
        }
        if (playlist == null) {
            return null;
        }
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }
        // The builder is stored in a field before the long work starts, so onStartCommand and
        // onDestroy can cancel it.
        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
        if (this.expander == null) {
            return null;
        }
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        Playlist.PlaylistBuilder builder = this.expander;
        // The constructor takes only the id and title, so description and author are copied over
        // before the tracks are added.
        builder.description = playlist.description;
        builder.author = playlist.author;
        return builder.addTracks(files, titles, descriptions, trackTypes).build();
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // The field is set first, so broadcasts from this instance carry the new status even when
        // the preferences cannot be written.
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit == null) {
            return;
        }
        edit.putString(KEY_STATUS, this.status.name());
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        edit.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller sets the status before calling this
        // method.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
}
