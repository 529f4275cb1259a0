/*
 * An IntentService that loads, expands and saves a playlist on LOAD, EXPAND and SAVE actions and
 * keeps the result in a static field that other classes read. onHandleIntent handles queued
 * intents on the worker thread, while onStartCommand catches CANCEL on the main thread, where it
 * sets a flag and cancels the active loader or builder while work is still running. Every status
 * change goes to a volatile field and to SharedPreferences, so the static readStatus helpers can
 * see it from any context. Results go out as broadcasts with filename, status or playlist id
 * extras. EXPAND needs currentPlaylist set first, by a LOAD or by setCurrentPlaylist.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio280398_PlaylistManager extends IntentService {
  /**
   * Name of the preferences file that holds the last status; readStatus and setStatus both use it,
   * which lets callers without a service instance query progress.
   */
  private static final String PREFS_NAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager";
  private static final String PREF_KEY_STATUS = "STATUS";
  /**
   * Static, so the playlist outlives this service instance, which the system may destroy once its
   * queue is empty; other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * assigns these on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistBuilder expander = null;
  /**
   * Set only by CANCEL and never reset here, so every later LOAD or EXPAND handled by this
   * instance reports cancellation.
   */
  private volatile boolean cancelled = false;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio280398_PlaylistManager() {
    super("Audio280398_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null on a cancelled or failed load, a stale file, a missing file or an IOException.
   * The early cancel/failure return leaves the status unchanged. A maxAge of zero or less turns off
   * the age check.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    // Kept in the field, not a local, so CANCEL and onDestroy can mark this loader cancelled while
    // load is still running.
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // The time is taken before opening, so time spent in load does not count toward the age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);

        if (loader.isCancelled() || loader.hasFailed()) {
          return playlist;
        }

        // For example, a timestamp 1,000 ms before now with maxAge 86,400,000 gives age 1,000 and
        // passes; a timestamp in the future gives a negative age and counts as stale.
        final long age = now - loader.timestamp;

        if (maxAge > 0 && (age < 0 || age > maxAge)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        playlist = loader.read(this);
        setStatus(PlaylistStatus.FRESH);
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the persisted status, so the answer reflects the last setStatus from any instance and is
   * UNKNOWN when nothing was stored yet. valueOf throws IllegalArgumentException if the stored
   * string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    if (settings != null && settings.contains(PREF_KEY_STATUS)) {
      status = PlaylistStatus.valueOf(
          settings.getString(
              PREF_KEY_STATUS,
              PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * The success path returns early, so the ERROR_SAVING status and error broadcast at the end run
   * only for a null playlist, a null or empty filename, or an IOException from save.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field like the load loader; onDestroy skips cancelling it while the status
      // is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null) {
        return;
      }

      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent i = new Intent();

        i.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(i);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so the stored status is already in place when a following
   * broadcast reaches a receiver that calls readStatus.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putString(PREF_KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is taken from the field, so each caller calls setStatus before this; FILENAME
   * and PLAYLIST_ID are left out when null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent i = new Intent();
    i.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS", status.name());

    if (filename != null) {
      i.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", filename);
    }

    if (playlistId != null) {
      i.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    sendBroadcast(i);
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    // EXPANDING counts here and in isSaving, so both return true during an expansion.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader is cancelled only if it is pending or running and no save is under way, so an
    // in-progress save is not interrupted; the builder is cancelled whenever it is active.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent i) {
    if (i != null) {
      final String action = i.getAction();

      if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is stored before the filename check, so it becomes visible as soon as the intent
        // is taken from the queue.
        setStatus(PlaylistStatus.LOADING);
        final String filename = i.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME");
        // The default max age of 86,400,000 ms is 24 hours.
        final long maxAge = i.getLongExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // All three sources are checked because CANCEL can arrive on the main thread during the
          // load; without this, the null that loadPlaylist returns on a cancelled load would be
          // reported as PLAYLIST_NOT_LOADED instead of CANCELLED_LOADING.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (playlist == null) {
              final Intent intent = new Intent();
              intent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed
              // without throwing, because that early return in loadPlaylist does not change the
              // status.
              intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS", status.name());
              intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(intent);
            }
            else {
              if (playlist != null) {
                final Intent intent = new Intent();
                intent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so a receiver calling getCurrentPlaylist
                // sees the new playlist.
                currentPlaylist = playlist;
                intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
              }
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A local snapshot keeps this expansion on one playlist even if setCurrentPlaylist runs
        // meanwhile on another thread.
        final Playlist current = currentPlaylist;
        Playlist playlist = null;

        if (current != null) {
          final String playlistId = current.id;
          // Each id defaults to 0, so the caller must supply all four array resource ids for
          // getStringArray to find them.
          final int filesResId = i.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = i.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = i.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = i.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = i.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;

          // A null filename also passes this check; if SAVE_AFTER_EXPANDING is true, savePlaylist
          // then rejects the null and reports ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = i.getBooleanExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }

          // The flag is checked once before building; a CANCEL that arrives later reaches the
          // builder through expander.cancel instead.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else {
            if (current != null) {
              final Resources resources = getResources();

              if (resources != null) {
                expander = new Playlist.PlaylistBuilder(current.id, current.title);

                if (expander != null) {
                  final String[] files = resources.getStringArray(filesResId);
                  final String[] titles = resources.getStringArray(titlesResId);
                  final String[] descriptions = resources.getStringArray(descriptionsResId);
                  final String[] trackTypes = resources.getStringArray(trackTypesResId);
                  expander.author = current.author;
                  expander.description = current.description;
                  playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          // A builder cancelled during addTracks or build leads to CANCELLED_EXPANDING whether or
          // not it returned a playlist.
          if (expander == null || !expander.isCancelled()) {
            if (playlist == null) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
            else {
              setStatus(PlaylistStatus.EXPANDED);

              if (playlist != null) {
                final Intent intent = new Intent();
                intent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the loaded one, so a later SAVE writes the
                // expanded version.
                currentPlaylist = playlist;
                intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                sendBroadcast(intent);
              }

              if (saveAfterExpanding) {
                // The save runs after the EXPANDED broadcast, so the status then moves to SAVING
                // and ends as SAVED or ERROR_SAVING.
                savePlaylist(playlist, filename);
              }
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          // No playlist has been loaded or set, so there is nothing to expand and no id to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = i.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME");
        // Saves whatever currentPlaylist holds at this moment; a null one ends in ERROR_SAVING
        // inside savePlaylist.
        savePlaylist(currentPlaylist, filename);
      }
      else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent i, int flags, int startId) {
    if (i != null) {
      final String action = i.getAction();

      if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.action.CANCEL"
              .equals(action)) {
        cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        stopSelf();
      }
    }

    // The superclass still queues CANCEL, which later reaches the empty branch in onHandleIntent.
    return super.onStartCommand(i, flags, startId);
  }
}
