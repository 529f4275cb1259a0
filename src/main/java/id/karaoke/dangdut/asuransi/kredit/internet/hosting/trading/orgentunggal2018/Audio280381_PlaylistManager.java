package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Each step's status is also written to shared preferences, so other components can query it
 * through readStatus without binding to the service.
 */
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
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader storage;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance. It holds the last loaded or expanded
     * playlist, which is the input for expand and save.
     */
    private static Playlist currentPlaylist = null;

    public Audio280381_PlaylistManager() {
        super("Audio280381_PlaylistManager");
    }

    /**
     * Reads the persisted status, not this instance's field, so it also works from outside the
     * service.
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
     * Returns UNKNOWN when no status was ever written. A stored value must be a PlaylistStatus
     * constant name, as setStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_KEY, 0);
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

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
    }

    @Override // android.app.IntentService, android.app.Service
    public void onDestroy() {
        // A save in progress is left to finish. Loads and expansion are cancelled when the service
        // is destroyed.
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

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int i, int i2) {
        // Cancel is handled here on the main thread because the worker thread may be blocked in
        // the running job. The flag stays set for the life of this instance. The intent still goes
        // to super, where onHandleIntent ignores it.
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
            // stopSelf() without a start id stops the service even if other intents are still
            // queued.
            stopSelf();
        }
        return super.onStartCommand(intent, i, i2);
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, which is 24 hours.
                long longExtra = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                // Cancellation is checked after the blocking load returns. A cancel therefore wins
                // even if a playlist was read.
                if (this.cancelled || (this.storage != null && this.storage.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                } else if (loadPlaylist == null) {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra(EXTRA_STATUS, this.status.name());
                    intent2.putExtra(EXTRA_FILENAME, stringExtra);
                    sendBroadcast(intent2);
                    return;
                } else if (loadPlaylist != null) {
                    Intent intent3 = new Intent();
                    intent3.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // Set before the broadcast so receivers can read it through currentPlaylist().
                    currentPlaylist = loadPlaylist;
                    intent3.putExtra(EXTRA_FILENAME, stringExtra);
                    sendBroadcast(intent3);
                    return;
                } else {
                    return;
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // EXPANDING is set first so isExpanding and the combined checks report true for
                // the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String str2 = playlist.id;
                // All four array ids are needed. 0 is never a valid resource id.
                int intExtra = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int intExtra2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int intExtra3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int intExtra4 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String stringExtra2 = intent.getStringExtra(EXTRA_FILENAME);
                boolean z = false;
                // A null filename still enables saving here, and savePlaylist then reports
                // ERROR_SAVING.
                if (!"".equals(stringExtra2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    z = true;
                }
                Playlist expandPlaylist = expandPlaylist(playlist, intExtra, intExtra2, intExtra3, intExtra4);
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, str2);
                    return;
                } else if (expandPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandPlaylist != null) {
                        Intent intent4 = new Intent();
                        intent4.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent4.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandPlaylist;
                        intent4.putExtra(EXTRA_PLAYLIST_ID, expandPlaylist.id);
                        sendBroadcast(intent4);
                    }
                    // The save runs after the expanded broadcast. Status goes EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (z) {
                        savePlaylist(expandPlaylist, stringExtra2);
                        return;
                    }
                    return;
                } else if (!this.cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, str2);
                    return;
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // A null current playlist or an empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                // No-op; cancel was already acted on in onStartCommand.
                ACTION_CANCEL_PLAYLIST.equals(action);
            }
        }
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A new loader
     * replaces storage each call so a cancel reaches the current one. If readHeader ends cancelled
     * or failed, the status stays LOADING.
     */
    private Playlist loadPlaylist(String str, long j) {
        this.storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.storage == null) {
            return null;
        }
        try {
            long currentTimeMillis = System.currentTimeMillis();
            this.storage.load(this, str);
            if (!this.storage.isCancelled() && !this.storage.hasFailed()) {
                // Age is now minus the saved timestamp. Example: with a max age of 86400000 and a
                // file saved 90000000 ms ago, the file is stale. A max age of zero or less turns
                // the check off.
                long j3 = currentTimeMillis - this.storage.timestamp;
                // A positive maximum age rejects files saved too long ago or with a future timestamp.
                if (j > 0 && (j3 < 0 || j3 > j)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.storage.read(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException unused) {
            // Must stay before the IOException catch, since FileNotFoundException is a subclass of
            // it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty name, or a write IOException all end in ERROR_SAVING plus
     * an error broadcast. storage is replaced by a writer; onDestroy spares it while status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist != null && str != null && !"".equals(str)) {
            setStatus(PlaylistStatus.SAVING);
            this.storage = new Playlist.PlaylistLoader(playlist);
            if (this.storage == null) {
                return;
            }
            try {
                this.storage.save(this, str);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, str);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(str, null);
    }

    /**
     * Callers pass a non-null playlist, because the cancel branch reads playlist.id before the
     * null check.
     */
    private Playlist expandPlaylist(Playlist playlist, int i, int i2, int i3, int i4) {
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
        // Kept in a field so onStartCommand and onDestroy can cancel it.
        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
        if (this.expander == null) {
            return null;
        }
        String[] files = resources.getStringArray(i);
        String[] titles = resources.getStringArray(i2);
        String[] descriptions = resources.getStringArray(i3);
        String[] trackTypes = resources.getStringArray(i4);
        Playlist.PlaylistBuilder builder = this.expander;
        // The id and title come in through the constructor; the remaining metadata is copied here.
        builder.description = playlist.description;
        builder.author = playlist.author;
        return builder.addTracks(files, titles, descriptions, trackTypes).build();
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_KEY, 0);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit == null) {
            return;
        }
        edit.putString(KEY_STATUS, this.status.name());
        edit.commit();
    }

    /**
     * The broadcast carries the current status name. Filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (str != null) {
            intent.putExtra(EXTRA_FILENAME, str);
        }
        if (str2 != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, str2);
        }
        sendBroadcast(intent);
    }
}
