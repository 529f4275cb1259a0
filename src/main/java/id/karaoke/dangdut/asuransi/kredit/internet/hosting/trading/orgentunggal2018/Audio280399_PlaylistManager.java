/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. A LOAD reads a playlist file through PlaylistLoader and
 * rejects it when it is older than a maximum age. An EXPAND rebuilds the current playlist with
 * tracks from four string-array resources through PlaylistBuilder and may then save it, while a
 * SAVE writes the current playlist to a file. The last good result is kept in a static field
 * shared with the package, and each status change is stored both in a volatile field and in
 * private shared preferences, which the static helpers read. A CANCEL intent is acted on from the
 * main thread as it arrives, flagging the running loader or builder, and the worker checks those
 * flags after loading or building.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Playlist.PlaylistBuilder;
import id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio280399_PlaylistManager extends IntentService {

  private static final String PREFS_NAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager";
  /**
   * Extra keys are used both on incoming request intents and on outgoing broadcasts, so
   * EXTRA_FILENAME and EXTRA_PLAYLIST_ID let receivers match a result to the request that caused
   * it.
   */
  private static final String EXTRA_FILENAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS";

  private static final String ACTION_LOAD = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.action.CANCEL";

  /**
   * Every broadcast below is sent with CATEGORY_DEFAULT, and each carries either the filename or
   * the playlist ID of the request.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.broadcast.ERROR";

  public Audio280399_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio280399_PlaylistManager");
  }

  /**
   * Static, so it outlives any single service instance and is read and replaced by package code
   * through the accessors below. It is written on the worker thread without locking and only
   * changes after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * These fields are volatile because they are written on the worker thread in onHandleIntent but
   * read on the main thread in onStartCommand and onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  private volatile PlaylistLoader loader;
  private volatile PlaylistBuilder expander;

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Cancellation is handled here so it takes effect while another intent is being processed
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // This flag is never cleared in this class, so once a cancel arrives, later LOAD and EXPAND
      // intents handled by the same instance also end as cancelled.
      cancelled = true;
      if (loader != null) {
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still queued by super, and when onHandleIntent reaches it later the
    // intent does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish when the service is destroyed, while a pending or
    // running load is marked cancelled. The expander is cancelled in every status.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isRunning() || loader.isPending()) {
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is 24 * 3600 * 1000 = 86,400,000 ms, one day. A value of zero or less turns
        // off the age check in loadPlaylist.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Any of the three cancel signals counts, even if a playlist was read. A loaded playlist
          // is then discarded, and currentPlaylist keeps its old value.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError (filename, null);
          } else {
            if (playlist!= null) {
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
              // on this broadcast sees the new playlist.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcast);
            } else {
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
              // ERROR_LOADING as set by loadPlaylist.
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcast);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding needs a playlist that is already loaded; without one the request ends as
        // ERROR_EXPANDING with neither filename nor ID in the broadcast.
        Playlist oldPlaylist = currentPlaylist;
        String playlistID = null;
        if (oldPlaylist != null) {
          playlistID = oldPlaylist.id;
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String saveToFile = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off. A missing (null) filename does not, so with the
          // save extra set it reaches savePlaylist and ends as ERROR_SAVING.
          boolean doSave = "".equals(saveToFile) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist playlist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          } else {
            if (oldPlaylist != null) {
              final Resources resources = getResources();
              if (resources != null) {
                // The builder keeps the old playlist's id and title, and the next steps copy its
                // description and author, so only the track list comes from the resources.
                expander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                if (expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  expander.description = oldPlaylist.description;
                  expander.author = oldPlaylist.author;
                  // The four arrays are passed in the order files, titles, descriptions, track
                  // types.
                  playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // This is checked after building because a cancel from onStartCommand may arrive while
          // addTracks or build is running.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                sendBroadcast(broadcast);
              }
              // Saving runs after the EXPANDED broadcast, so receivers get the new playlist first
              // and then a separate SAVED or ERROR broadcast.
              if (doSave) {
                savePlaylist(playlist, saveToFile);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, oldPlaylist.id);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds now, which is null until a load or expand has
        // succeeded, in which case the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is already handled in onStartCommand
      }
    }
  }

  /**
   * Reads the status field, so callers must call setStatus before this to report the right cause.
   */
  private void broadcastError(final String filename,
                              final String playlistID) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    sendBroadcast(broadcast);
  }

  private void savePlaylist(final Playlist playlist,
                            final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The save goes through a new loader stored in the field, so onDestroy and onStartCommand
      // can reach it. While the status is SAVING, onDestroy leaves it alone.
      loader = new PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          final Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcast);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  private Playlist loadPlaylist(final String filename,
                                  final long maxAge) {
    loader = new PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        // The time is taken before load runs, so the age is measured from the moment the request
        // started.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          // With maxAge = 86,400,000 and a timestamp two days old, age = 172,800,000 > maxAge, so
          // the result is STALE and null. A negative age, meaning a timestamp in the future, is
          // also treated as stale.
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // The playlist is read only after the age check passes, so a stale file is never
            // parsed.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * The field serves this instance, while the stored copy under key STATUS lets other components
   * read the status without binding. commit writes synchronously, which is acceptable on the
   * worker thread and ensures the value is stored before any following broadcast.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN if no status has ever been stored. valueOf throws IllegalArgumentException if
   * the stored name matches no PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * EXPANDING counts as loading because an expand replaces the current playlist.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as saving too, because an expand with the save extra set goes on to call
   * savePlaylist.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

}
