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

/**
 * Handles playlists operations - loading, saving, expanding (in the background).
 */
public class Audio280395_PlaylistManager extends IntentService {
  /**
   * The current playlist whilst the app is running.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Loads and saves playlists.
   */
  private volatile PlaylistLoader fileStore = null;
  /**
   * Expands playlists.
   */
  private volatile PlaylistBuilder expander = null;
  /**
   * Status of playlist processing.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set to true if cancelled.
   */
  private volatile boolean cancelled = false;

  /**
   * Constructs a new instance.
   */
  public Audio280395_PlaylistManager() {
    // IntentService uses this name for its single worker thread, which handles queued intents one
    // at a time.
    super("Audio280395_PlaylistManager");

  } // end of constructor

  /**
   * Gets the current playlist whilst the app is running. (Can be null.)
   *
   * @return The instance.
   */
  static Playlist getCurrentPlaylist() {

    // Static, so it is shared by every instance in the process. It stays null until a load or
    // expand succeeds or setCurrentPlaylist is called.
    return currentPlaylist;

  } // end of getCurrentPlaylist method

  /**
   * Loads the specified playlist file.
   *
   * @param filename
   *     The name of the playlist file.
   *
   * @param maxAge
   *     The maximum age, in milliseconds, of the playlist file. If not positive, the age is not checked.
   *
   * @return The loaded playlist (or null).
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {

    Playlist loadedPlaylist = null;

    fileStore = new PlaylistLoader();
    if (fileStore != null) {
      try {
        // The time is taken before loading, so the time spent reading the file does not add to the
        // age. For example, with maxAge 86,400,000 ms and a timestamp 90,000,000 ms old, the
        // playlist is STALE.
        final long now = System.currentTimeMillis();
        fileStore.load(this, filename);

        // When the loader is cancelled or fails without throwing, null is returned and the status
        // is left as the caller set it, usually LOADING.
        if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
          // Validate playlist age
          final long age = now - fileStore.timestamp;

          // A negative age, meaning the timestamp is later than now, is treated as stale too. A
          // maxAge of zero or less skips the check.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
            setStatus(PlaylistStatus.STALE);
            return null;
          } // end if

          loadedPlaylist = fileStore.read(this);
          setStatus(PlaylistStatus.FRESH);
        } // end if
      } catch (final FileNotFoundException e) {
        // This catch must come before the IOException catch, because FileNotFoundException is a
        // subclass of IOException.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      } // end of try - catch
    } // end if

    return loadedPlaylist;

  } // end of loadPlaylist method

  /**
   * Gets the last playlist processing status from the shared preferences. Use this to get the current status.
   *
   * @param context
   *     The Context for this instance.
   *
   * @return The current status, or UNKNOWN if not available.
   */
  static PlaylistStatus getStoredStatus(final ContextWrapper context) {

    PlaylistStatus statusFromPrefs = PlaylistStatus.UNKNOWN;

    // This preferences name and the "STATUS" key must match the ones in setStatus, or the static
    // helpers read UNKNOWN.
    final SharedPreferences sharedPreferences = context.getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored string is not the name of a current
      // PlaylistStatus constant, so renaming a constant breaks values already stored.
      statusFromPrefs = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    } // end if

    return statusFromPrefs;

  } // end of getStoredStatus method

  /**
   * Sets the current playlist.
   *
   * @param playlist
   *     The current playlist.
   */
  static void setCurrentPlaylist(final Playlist playlist) {

    currentPlaylist = playlist;

  } // end of setCurrentPlaylist method

  /**
   * Saves the playlist to the specified file.
   *
   * @param playlist
   *     The playlist.
   * @param filename
   *     The filename.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {

    // A null or empty filename, or no playlist, sets ERROR_SAVING and broadcasts an error without
    // touching any file. The filename extra is left out when it is null.
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      fileStore = new PlaylistLoader(playlist);
      if (fileStore == null) {
        return;
      } // end if

      try {
        fileStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        final Intent intent = new Intent();
        intent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra keys use a different prefix from the action strings. Receivers must use these
        // exact strings.
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
      } catch (final IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      } // end of try - catch
    } // end if

  } // end of savePlaylist method

  /**
   * Sets the current playlist processing status. The value is written to shared preferences, so other classes can use
   * it.
   *
   * @param newStatus
   *     The new status.
   */
  private void setStatus(final PlaylistStatus newStatus) {

    // The field is read by broadcastError and onDestroy. The stored copy is read by the static
    // helpers.
    status = newStatus;

    final SharedPreferences sharedPreferences = getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      final SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so the status is stored before any broadcast that follows
        // it.
        editor.commit();
      } // end if
    } // end if

  } // end of setStatus method

  /**
   * Broadcasts an error message.
   *
   * @param filename
   *     The filename.
   * @param playlistId
   *     The playlist ID.
   */
  private void broadcastError(final String filename, final String playlistId) {

    final Intent intent = new Intent();
    intent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field, so setStatus must be called before broadcastError.
    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", filename);
    } // end if

    if (playlistId != null) {
      intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    } // end if

    sendBroadcast(intent);

  } // end of broadcastError method

  /**
   * Returns true if a playlist is being expanded.
   *
   * @param context
   *     The Context for this instance.
   *
   * @return true if the status is EXPANDING.
   */
  static boolean isExpanding(final ContextWrapper context) {

    return getStoredStatus(context) == PlaylistStatus.EXPANDING;

  } // end of isExpanding method

  /**
   * Returns true if a playlist is being loaded or expanded.
   *
   * @param context
   *     The Context for this instance.
   *
   * @return true if the status is LOADING or EXPANDING.
   */
  static boolean isLoading(final ContextWrapper context) {

    final PlaylistStatus playlistStatus = getStoredStatus(context);

    // EXPANDING counts as loading here, and also as saving in isSaving.
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);

  } // end of isLoading method

  /**
   * Returns true if a playlist is being saved or expanded.
   *
   * @param context
   *     The Context for this instance.
   *
   * @return true if the status is SAVING or EXPANDING.
   */
  static boolean isSaving(final ContextWrapper context) {

    final PlaylistStatus playlistStatus = getStoredStatus(context);

    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);

  } // end of isSaving method

  @Override
  public void onCreate() {

    super.onCreate();

  } // end of onCreate method

  @Override
  public void onDestroy() {

    // A save that is in progress is not cancelled when the service is destroyed. Only reads and
    // writes outside SAVING are marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if ((fileStore != null) && (fileStore.isPending() || fileStore.isRunning())) {
        fileStore.state = PlaylistLoader.LoaderState.CANCELLED;
      } // end if
    } // end if

    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    } // end if

    super.onDestroy();

  } // end of onDestroy method

  @Override
  protected void onHandleIntent(final Intent intent) {

    // A null intent does nothing.
    if (intent != null) {
      final String action = intent.getAction();

      // Load a playlist (in background)
      if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME");
        // Defaults to 24 h = 86,400,000 ms. Pass zero or a negative value to skip the age check.
        final long maxAge = intent.getLongExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L); // Default 24 hours

        // Validate param
        if ((filename != null) && (!"".equals(filename))) {
          // Attempt to load playlist
          final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
          // cancelled is set on the main thread by onStartCommand while this code runs on the
          // worker thread. If cancellation happened, a playlist that did load is dropped and
          // currentPlaylist is not changed.
          if (cancelled || ((fileStore != null) && fileStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // Check playlist and broadcast result
            if (loadedPlaylist == null) {
              // The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
              // LOADING if the loader failed without an exception.
              final Intent brdIntent = new Intent();
              brdIntent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
              brdIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS", status.name());
              brdIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(brdIntent);
            } else {
              final Intent brdIntent = new Intent();
              brdIntent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.broadcast.PLAYLIST_LOADED");
              brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // This is set before the broadcast, so receivers calling getCurrentPlaylist see the
              // new playlist. The stored status stays FRESH.
              currentPlaylist = loadedPlaylist;
              brdIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(brdIntent);
            } // end if
          } // end if
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } // end if
      }// Expand a playlist (in background)
      else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Validate playlist
        final Playlist playlist = currentPlaylist;
        String playlistId = null;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          playlistId = playlist.id;
          // Get builder parameters
          final int filesResId = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String saveFilename = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME");
          // A missing filename passes this test, and savePlaylist then reports ERROR_SAVING. An
          // empty filename turns off saving.
          final boolean saveAfterExpanding = !"".equals(saveFilename) &&
              intent.getBooleanExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          Playlist newPlaylist = null;
          // The flag is checked only once, before building. Cancellation during building relies on
          // expander.cancel from onStartCommand or onDestroy.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            // Expand playlist
            final Resources resources = getResources();
            if (resources != null) {
              expander = new PlaylistBuilder(playlist.id, playlist.title);
              if (expander != null) {
                final String[] filesArray = resources.getStringArray(filesResId);
                final String[] titlesArray = resources.getStringArray(titlesResId);
                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                PlaylistBuilder builder = expander;
                builder.description = playlist.description;
                builder.author = playlist.author;
                // Use the builder that addTracks returns for build.
                builder = builder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray);
                final Playlist builtPlaylist = builder.build();

                newPlaylist = builtPlaylist;
              } // end if
            } // end if
          } // end if

          // Check playlist and broadcast result
          if (!((expander != null) && expander.isCancelled())) {
            if (newPlaylist == null) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            } else {
              setStatus(PlaylistStatus.EXPANDED);

              final Intent brdIntent = new Intent();
              brdIntent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              brdIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before PLAYLIST_EXPANDED is sent, so receivers see the
              // expanded playlist.
              currentPlaylist = newPlaylist;
              brdIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
              sendBroadcast(brdIntent);

              // The save runs after the expanded broadcast, so the status then moves on from
              // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
              if (saveAfterExpanding) {
                savePlaylist(newPlaylist, saveFilename);
              } // end if
            } // end if
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } // end if
        } // end if
      } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME"));
      } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.action.CANCEL".equals(action)) {
        // Handled in onStartCommand
      } // end if
    } // end if

  } // end of onHandleIntent method

  /**
   * This runs on the main thread as soon as the intent arrives. onHandleIntent handles intents in
   * order, so a CANCEL there would wait until the current work ended.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {

    if (intent != null) {
      final String action = intent.getAction();
      if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (fileStore != null) {
          fileStore.state = PlaylistLoader.LoaderState.CANCELLED;
        } // end if

        if (expander != null) {
          expander.cancel();
        } // end if

        // This stops the service. onDestroy then cancels any active loader or expander.
        stopSelf();
      } // end if
    } // end if

    // The super call must stay, because it queues the intent for onHandleIntent. CANCEL is queued
    // too and ignored there.
    return super.onStartCommand(intent, flags, startId);

  } // end of onStartCommand method

} // end of Audio280395_PlaylistManager class
