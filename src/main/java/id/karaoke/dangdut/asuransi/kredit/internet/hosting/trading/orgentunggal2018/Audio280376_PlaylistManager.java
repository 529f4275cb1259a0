/*
 * Runs playlist loading, expansion and saving on the service's worker thread, handling one intent
 * at a time by its action. Each step records its progress through setStatus in a
 * shared-preferences STATUS entry, which the static readStatus, isLoading, isSaving and
 * isExpanding read back from any context. Outcomes go out as broadcasts. The loaded or expanded
 * playlist is held in a static field that expand and save both read, so a load, an expand or
 * setCurrentPlaylist must come first. A cancel intent is caught in onStartCommand, which flags the
 * running loader and builder and stops the service.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Playlist.PlaylistBuilder;
import id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

import static id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistStatus.*;

public class Audio280376_PlaylistManager extends IntentService {
    /**
     * Latest value passed to setStatus; broadcastError copies it into EXTRA_STATUS, so every error
     * path sets the status before it broadcasts.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Static, so it outlives a single service instance; load and expand replace it only on
     * success.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a cancel intent on the main thread and never reset in this instance; volatile so
     * the worker thread sees it.
     */
    private volatile boolean cancelled = false;
    /**
     * Loader of the current load or save, kept in a field so onStartCommand and onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile PlaylistLoader storage = null;
    /**
     * Builder of the current expand, kept in a field for the same cancellation reason as the
     * loader.
     */
    private volatile PlaylistBuilder expander = null;
    /**
     * This and the next three extras are string-array resource IDs that the expand branch reads
     * with getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Names the file for load, save and save-after-expand, and is echoed in the load, save and
     * error broadcasts.
     */
    public static final String EXTRA_FILENAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Defaults to 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio280376_PlaylistManager() {
        super(Audio280376_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns null unless the file loaded and is young enough. Status becomes FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING; if the loader ends cancelled or failed, status stays as the
     * caller left it.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist playlist;

        playlist = null;

        // A fresh loader on each call replaces the field, so a cancel reaches this load and not an
        // earlier one.
        storage = new PlaylistLoader();

        if (storage != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to its age.
                long now = System.currentTimeMillis();

                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // With maxAge 86400000, a file stamped 2 hours ago gives fileAge 7200000 and
                    // is FRESH; one stamped 25 hours ago is STALE and null is returned. A
                    // timestamp in the future gives a negative age, which is STALE whenever maxAge
                    // is positive.
                    long fileAge = now - storage.timestamp;

                    // a non-positive maxAge accepts a file of any age
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        // Contents are read only after the age check passes, so a stale file is
                        // never read.
                        playlist = storage.read(this);

                        setStatus(FRESH);
                    } else {
                        setStatus(STALE);
                    }
                }
            } catch(FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();

                setStatus(ERROR_LOADING);
            }
        }

        return(playlist);
    }

    /**
     * Reads the persisted status so callers can ask without a service instance; it returns UNKNOWN
     * if no status was ever written. The preference file name must match the one in setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status;
        SharedPreferences prefs;

        status = UNKNOWN;

        prefs = context.getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
            }
        }

        return(status);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast carrying the
     * filename, or ERROR_SAVING if the save throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);

            broadcastError(filename, null);
        } else {
            setStatus(SAVING);

            storage = new PlaylistLoader(playlist);

            if (storage != null) {
                try {
                    storage.save(this, filename);

                    setStatus(SAVED);

                    Intent broadcast = new Intent();

                    broadcast.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Audio280376_PlaylistManager.EXTRA_FILENAME, filename);

                    this.sendBroadcast(broadcast);
                } catch(IOException e) {
                    e.printStackTrace();

                    setStatus(ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the preference together. commit writes synchronously, so a readStatus
     * called right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences prefs;

        this.status = status;

        prefs = this.getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }
    }

    /**
     * Broadcasts ERROR with the current status name; the filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio280376_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Audio280376_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Audio280376_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        this.sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding;

        isExpanding = readStatus(context) == EXPANDING;

        return(isExpanding);
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean isLoading;
        PlaylistStatus status;

        status = readStatus(context);
        isLoading = status == LOADING || status == EXPANDING;

        return(isLoading);
    }

    static boolean isSaving(ContextWrapper context) {
        boolean isSaving;
        PlaylistStatus status;

        status = readStatus(context);
        isSaving = status == SAVING || status == EXPANDING;

        return(isSaving);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled; a running or pending builder is cancelled either way.
        if (status != SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread. LOAD reads a file, EXPAND rebuilds the current playlist from
     * resources and may save it, and SAVE writes the current playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (Audio280376_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(LOADING);

                String filename = intent.getStringExtra(Audio280376_PlaylistManager.EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(Audio280376_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An empty or absent filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylistFile(filename, maxAge);

                    // Checked after the load returns, so a cancel that arrives during the load
                    // overrides its result and currentPlaylist is left unchanged.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else {
                        // PLAYLIST_NOT_LOADED carries the status loadPlaylistFile left, for
                        // example STALE or NOT_FOUND. If the loader failed without throwing, that
                        // status is still LOADING.
                        if (playlist == null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(Audio280376_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcast.putExtra(Audio280376_PlaylistManager.EXTRA_FILENAME, filename);

                            this.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();

                                broadcast.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                Audio280376_PlaylistManager.currentPlaylist = playlist;

                                broadcast.putExtra(Audio280376_PlaylistManager.EXTRA_FILENAME, filename);

                                this.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (Audio280376_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                // Expansion works on whatever playlist is current; with none, it falls through to
                // ERROR_EXPANDING with no ids.
                Playlist source = currentPlaylist;
                Playlist playlist = null;

                if (source != null) {
                    String playlistId = source.id;
                    // Each ID defaults to 0, which names no resource, so the caller must supply
                    // all four for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(Audio280376_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio280376_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio280376_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio280376_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio280376_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio280376_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point ends the expand before any resources
                    // are read.
                    if (cancelled) {
                        playlist = null;

                        setStatus(CANCELLED_EXPANDING);

                        broadcastError(null, source.id);

                        return;
                    } else if (source != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Built from the source's id and title; the description and author are
                            // copied over before the tracks are added.
                            expander = new PlaylistBuilder(source.id, source.title);

                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);

                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = source.description;
                                expander.author = source.author;

                                playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A builder cancelled from the main thread wins even if build returned a
                    // playlist, and currentPlaylist is kept.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else {
                        if (playlist == null) {
                            setStatus(ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        } else {
                            // EXPANDED is set and broadcast before any save, so receivers get the
                            // expanded playlist even if the save then fails.
                            setStatus(EXPANDED);

                            if (playlist != null) {
                                Intent broadcast = new Intent();

                                broadcast.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                Audio280376_PlaylistManager.currentPlaylist = playlist;

                                broadcast.putExtra(Audio280376_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

                                this.sendBroadcast(broadcast);
                            }

                            // The status then moves on to SAVING and ends at SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                } else {
                    setStatus(ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (Audio280376_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this intent reaches the worker.
                setStatus(SAVING);

                String filename = intent.getStringExtra(Audio280376_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    public static final String ACTION_LOAD = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.action.EXPAND";
    /**
     * Cancel is acted on in onStartCommand; the intent is still queued, and onHandleIntent has no
     * branch for it.
     */
    public static final String ACTION_CANCEL = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.action.CANCEL";

    // cancel requests are handled here at once instead of waiting in the work queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action;

            action = intent.getAction();

            if (Audio280376_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Set on the main thread while the worker may be mid-load; the loader's state is
                // forced to CANCELLED directly.
                cancelled = true;

                if (storage != null) {
                    storage.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Requests the stop, after which onDestroy cancels anything still pending or
                // running.
                stopSelf();
            }
        }

        // Every intent, including cancel, goes through the base class, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
