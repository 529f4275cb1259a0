/*
 * Runs playlist load, expand and save jobs as an Android IntentService and reports each outcome by
 * broadcast. Callers send ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents, and onHandleIntent
 * handles them one at a time on the service's worker thread. Load reads a file through
 * Playlist.PlaylistLoader and checks it against a maximum age. Expand rebuilds the current
 * playlist from four string-array resources through Playlist.PlaylistBuilder and can then save it.
 * The resulting playlist is kept in a static field, and each status change is written to private
 * shared preferences so the static helpers can report it from any context. ACTION_CANCEL is acted
 * on in onStartCommand on the main thread, which cancels the running loader or builder while a
 * queued job is still in progress.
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

public class Audio280400_PlaylistManager extends IntentService {

    //
    // Intent Extras
    //

    public static final String EXTRA_FILENAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds for ACTION_LOAD; when the extra is absent, onHandleIntent uses
     * 86400000, which is 24 hours, and a value of zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLIS =
            "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four *_RES_ID extras carry string-array resource ids that ACTION_EXPAND passes to
     * Resources.getStringArray, and each defaults to 0 when the extra is missing.
     */
    public static final String EXTRA_FILES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string; if it is true, the expanded
     * playlist is written to that filename after the expanded broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Status enum name attached to error and not-loaded broadcasts, taken from the status field at
     * the moment of sending.
     */
    public static final String EXTRA_STATUS = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS";

    //
    // Intent Constants
    //

    public static final String ACTION_EXPAND = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.action.CANCEL";

    //
    // Broadcast Constants
    //

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when loading ends with no playlist and no cancellation, for example a stale file, a
     * missing file or a read error.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager.broadcast.ERROR";

    //
    // Shared preferences Constants
    //

    public static final String PREF_NAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280400.PlaylistManager";
    public static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Holds the playlist shared between jobs: load and expand replace it on success, and
     * ACTION_SAVE writes whatever it holds at the time.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them inside onHandleIntent, while
     * onStartCommand and onDestroy read and change them on the main thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader storage;

    public Audio280400_PlaylistManager() {
        super("Audio280400_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * If nothing is stored, the result is UNKNOWN. Enum.valueOf throws IllegalArgumentException
     * when the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_KEY_STATUS)) {
                String str = preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(str);
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Callers call setStatus first, so the EXTRA_STATUS in this broadcast reports the failure they
     * just recorded.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(intent);
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancelled or failed after load. In the cancelled or failed case no status is set here.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        // A new loader replaces the previous one, so a cancel sent from onStartCommand reaches the
        // current load.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before load runs, so age is measured from the start of the
                // load and does not include the time spent reading.
                long now = System.currentTimeMillis();

                storage.load(this, filename);

                if (!storage.isCancelled()) {
                    if (!storage.hasFailed()) {
                        // Example: a file stamped 1000 ms before now, with maxAge 86400000, gives
                        // age 1000, so it is read and marked FRESH. A timestamp later than now
                        // gives a negative age, which is STALE unless maxAge is zero or less.
                        long age = (now - storage.timestamp);

                        //
                        // only load playlist if younger than max age
                        //

                        if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
                            result = storage.read(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come before the
                // general one below.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null or empty filename, or a null playlist, fails at once with ERROR_SAVING, and the
     * filename is still passed to the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // SAVING is recorded before writing starts; onDestroy checks for it and does not
            // cancel the loader during a save.
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            else {
                try {
                    // SAVED and the saved broadcast happen only after save returns without
                    // throwing; an IOException sends an error broadcast instead.
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field and the preference are updated together, so broadcasts read the field and the
     * static helpers read the preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                // commit writes synchronously, so the new status is stored before the next step of
                // the job runs.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is still running or pending is marked cancelled unless a save is in
        // progress; a running save is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isRunning() || storage.isPending())
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the IntentService worker thread for one intent at a time, in the order the intents
     * were started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms applies only when the extra is absent; an explicit 0
                // turns off the age check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist may leave the status at LOADING when the loader reports
                    // cancelled or failed; cancellation is checked on the next line.
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // && binds tighter than ||. The load counts as cancelled if the cancel flag is
                    // set, or the loader is cancelled, or an expander from an earlier expand was
                    // cancelled.
                    if (cancelled || ((storage != null) && storage.isCancelled() ||
                                                 ((expander != null) && expander.isCancelled()))) {
                        // Cancellation takes priority over a successful read, so a playlist
                        // returned by a cancelled load is dropped and not stored.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent received = new Intent();
                            received.setAction(BROADCAST_PLAYLIST_LOADED);
                            received.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so receivers
                            // can read it right away through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            received.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(received);
                        }
                    }
                    else {
                        Intent received = new Intent();
                        received.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        received.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason stored by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if the loader failed without throwing.
                        received.putExtra(EXTRA_STATUS, status.name());
                        received.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(received);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                String currentId = null;
                boolean saveAfter = false;
                Playlist newPlaylist = null;

                // The static playlist is copied to a local first, so a setCurrentPlaylist call
                // from elsewhere during the expand does not change which playlist is expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    currentId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saveAfter can be true with no filename;
                    // savePlaylist then fails with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked before any resources are read, so an expand that
                    // is already cancelled stops here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                // The four arrays are passed to addTracks together; how each index
                                // is matched across the arrays is decided inside PlaylistBuilder.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the current playlist's id, title
                                // and source.
                                expander.source = playlist.source;

                                // The builder is stored in a field so that onStartCommand or
                                // onDestroy can cancel it while addTracks or build runs.
                                newPlaylist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder is checked before the built result, so a playlist built
                    // during a cancel is discarded.
                    if (((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent received = new Intent();
                            received.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            received.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            received.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(received);
                        }
                        // The save runs only after the expanded broadcast is sent, so the status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter)
                            savePlaylist(newPlaylist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist as it is when this intent is handled; a null playlist or
                // filename becomes ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel can take effect while
     * an earlier job is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Setting this flag makes the queued load or expand report a CANCELLED_* status
                // when it reaches its cancel checks.
                cancelled = true;
                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf stops the service after the current job, and onDestroy then cancels any
                // loader or builder that is still running.
                stopSelf();
            }
        }
        // The cancel intent is also queued for onHandleIntent, where the ACTION_CANCEL branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
