/*
 * An activity that lists one playlist's audio tracks, drives a bound AudioService through intents,
 * and shows track details in dialogs. A fixed list is built straight from resource arrays in
 * onCreate. An expandable list is loaded, expanded and saved by Audio280398_PlaylistManager, which
 * hands it back through its static current playlist and a broadcast that PlaylistManagerReceiver
 * handles. onStart binds the service and registers three receivers, and onStop undoes both. When
 * the service connects, or a new list arrives, the list the service plays is reconciled with the
 * playlist field. isPlayingCurrent then decides whether service broadcasts and transport buttons
 * affect this screen. Context menu groups route to ringtone setting (behind the write-settings and
 * storage permission steps), sharing, caching and per-track playback commands.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Three interfaces route input into this class: onClick serves the transport and mode buttons,
 * onTrackSelected serves row taps, and onCreateTrackContextMenu builds the long-press menu whose
 * choices come back through onContextItemSelected.
 */
public class Audio280398 extends AndromoActivity
    implements View.OnClickListener,
               TrackListAdapter.TrackSelectListener,
               TrackListAdapter.TrackMenuListener
{
    /** SharedPreferences file */
    private final static String PREFS_NAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity";

    /**
     * These are the keys under which setShuffleMode and setRepeatMode store the enum name in the
     * PREFS_NAME file. getShuffleMode and getRepeatMode read them back with valueOf, so a stored
     * value must stay a valid constant name.
     */
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String REPEAT_MODE = "REPEAT_MODE";

    /**
     * These are ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle.
     * Preparing id 3 shows a spinner and also starts the metadata fetch. The fetch result later
     * replaces it with dialog 2, which displays the collected fields.
     */
    private final static int DIALOG_TRACK_INFO_ID = 2;
    private final static int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * The cache name goes to AudioCacheService.selectCache when that service connects. The
     * playlist name goes out as the FILENAME extra with every load, save and expand request sent
     * to the playlist manager.
     */
    private final static String CACHE_FILENAME = "Audio280398_cache.dat";
    private final static String PLAYLIST_FILENAME = "Audio280398_playlist.json";

    // Instance vars
    private static boolean initialLoad = true;

    // Navigation helper for parent activities.
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * This holds the background colour from onToolbarSwatchReady. It is painted onto the music
     * controls bar so the bar matches the toolbar.
     */
    private int toolbarColor;
    /**
     * This is the last text passed to setTitle. It is saved across recreation and restored in
     * onCreate, and the Stopped and NOW_PLAYING_TEXT handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * This is set by audioConnection when the service binds and cleared in onDestroy. Nearly every
     * playback path checks it for null first, because it stays null until binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound and audioCacheService are set by cacheConnection. Code that touches the cache
     * treats a null audioCacheService as "not bound" and either falls back to startService intents
     * or does nothing.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * This is the background cache-state refresh. onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * This view is inflated once by onCreateDialog for the info dialog. onPrepareDialog fills its
     * fields, and onSaveInstanceState reads its scroll offset.
     */
    private View infoDialogView;
    /**
     * This is the description scroll offset of the info dialog. It is saved across recreation and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo and survive recreation through the Bundle.
     * onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A non-null value means info for this item was requested but not yet shown. It is saved as
     * the "GettingTrackInfo" parcelable, so a recreated activity knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * This is the running metadata fetch, if any. Cancelling the progress dialog and onDestroy
     * both cancel it with interruption allowed.
     */
    TrackInfoTask infoTask;
    /**
     * isNewBadHtml compares a stream uri with this value. When a live stream's uri equals it,
     * onPrepareDialog skips the network fetch and shows empty metadata instead.
     */
    volatile String lastBadHtml;
    /**
     * This is true when the track resources describe a list the playlist manager must expand. It
     * selects the load, save and refresh paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * While this is true, the next refreshList or service connection starts playTrack(0) and then
     * clears it. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean configChanging;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * This holds the refresh menu item while it exists, so startRefreshProgress and
     * stopRefreshProgress can swap its action view. It is null when the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * This remembers a spinner request made before the options menu existed. onCreateOptionsMenu
     * replays it, and it is saved under "StartProgressWhenActionReady".
     */
    private boolean showRefreshProgress;
    /**
     * This decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist
     * is expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * This is true while the info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * This is the list this screen shows. It may be a different object from the service's list,
     * and isPlayingCurrent compares the two with isSameAs.
     */
    private Playlist playlist;
    private CacheLoadTask cacheLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * This starts at -1 and is looked up once in onCreate. The share paths use it when they fall
     * back to the app title.
     */
    int defaultTitleId = -1;
    /**
     * These hold the ringtone request that is waiting on a permission or settings screen. A value
     * of -1 means none, and every exit of that flow resets both fields.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType;
    /**
     * A single Toast is kept so showToast can reuse it, changing its text instead of creating a
     * new toast on every tap.
     */
    private Toast toast;
    /**
     * Both colours start at the same placeholder value. applyThemeColors sets accentColor on every
     * call, but sets iconColor only when given a colour or when a toolbar theme resolves.
     */
    private int iconColor;
    private int accentColor;
    /**
     * serviceBinding blocks a second bindService while one is in flight. serviceBound turns true
     * only in onServiceConnected.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These feature switches are all set true in the constructor. The context menu builder and the
     * selection handler both check them.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    private boolean canShare;
    private boolean showShareItem;
    /**
     * This is flipped on every blink tick, so currentTimeView alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Handler() binds to the looper of the thread that constructs the activity, so runnables
     * posted by showTrackInfo and onPrepareDialog run on that thread.
     */
    private final Handler handler;
    /**
     * This is the display rotation captured in onCreate, or -1 when no display was available.
     */
    private int rotation = -1;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkController blinkController;
    private Runnable progressUpdater;


    /**
     * The constructor sets only plain defaults and builds the callback objects. No views exist
     * yet, so view lookups happen later, in onCreate and lazily in the helpers.
     */
    public Audio280398()
    {
        // Init vars
        playerType = PlayerType.STREAM;
        toast      = null;
        // This placeholder is overwritten by applyThemeColors(-1) at the end of onCreate whenever
        // the toolbar theme attribute resolves.
        iconColor   = -536870913;
        accentColor = -536870913;
        serviceBound   = false;
        serviceBinding = false;

        canSetRingtone     = true;
        canSetNotification = true;
        canSetAlarm        = true;
        canShare           = true;
        showShareItem      = true;

        blinkVisible       = false;
        // The handler is created with the activity, so it exists before any dialog or fetch
        // callback can post to it.
        handler            = new Handler();

        // Service interface
        audioConnection = new ServiceConnection()
                          {
                              @Override
                              public final void onServiceConnected(
                                  final ComponentName className,
                                  final IBinder binder
                              )
                              {
                                  // The binder must be a ServiceBinder whose serviceRef yields the
                                  // AudioService. A different binder type would throw
                                  // ClassCastException here.
                                  audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                                  serviceBound = true;
                                  // This refreshes at once so the seek bar, times and buttons show
                                  // the service's current track before any broadcast arrives.
                                  updateProgress();

                                  // A service that was already paused when binding completed gets
                                  // the blinking time display straight away.
                                  if (audioService.getPlaybackState()
                                        == AudioService.PlaybackState.Paused)
                                  {
                                      startTimeBlink();
                                  }

                                  // If we loaded a playlist before the service connected then sync it with the service.
                                  if (playlist != null
                                      && audioService != null)
                                  {
                                      final Playlist serviceList = audioService.getPlaylist();
                                      if (serviceList != null
                                          && serviceList.size() != 0)
                                      {
                                          // When the service already plays a non-empty list that
                                          // matches ours, the service's object is adopted so the
                                          // current index and state come from it. Otherwise ours
                                          // is handed to the service. Either way startIndex is
                                          // 0 and autoplay is off, so connecting never starts
                                          // playback by itself.
                                          if (playlist.isSameAs(serviceList))
                                          {
                                              playlist = serviceList;
                                              audioService.startIndex = 0;
                                              audioService.setAutoPlay(false);

                                              // Refresh adapter item list
                                              final TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                                              // The adapter then shows the service's list, so its
                                              // current index and states show in the rows.
                                              if (adapter != null)
                                                  adapter.setPlaylist(serviceList);
                                          }
                                      }
                                      else
                                      {
                                          audioService.setPlaylist(playlist);
                                          audioService.startIndex = 0;
                                          audioService.setAutoPlay(false);
                                      }

                                      // A refresh that arrived before the service was bound is
                                      // finished here by starting the first track.
                                      if (pendingRefresh)
                                      {
                                          playTrack(0);
                                          pendingRefresh = false;
                                      }
                                  }

                                  // The button icons are reapplied from the stored modes, because
                                  // the service may have changed state while unbound.
                                  updateModeButtons();
                              }

                              @Override
                              public final void onServiceDisconnected(
                                  final ComponentName className
                              )
                              {
                                  // Only the flag is cleared. audioService keeps its reference
                                  // until onDestroy.
                                  serviceBound = false;
                              }
                          };

        cacheConnection = new ServiceConnection()
                          {
                              @Override
                              public final void onServiceConnected(
                                  final ComponentName className,
                                  final IBinder binder
                              )
                              {
                                  audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                                  cacheBound = true;
                                  // This points the cache service at this screen's cache file as
                                  // soon as it is usable.
                                  audioCacheService.selectCache(CACHE_FILENAME);
                              }

                              @Override
                              public final void onServiceDisconnected(
                                  final ComponentName className
                              )
                              {
                                  cacheBound = false;
                                  // The cache load task belongs to this connection, so the
                                  // reference is dropped when the connection is lost.
                                  cacheLoadTask = null;
                              }
                          };

        // Blink the play timer when paused.
        blinkController = new BlinkController(
                              new Runnable()
                              {
                                  @Override
                                  public final void run()
                                  {
                                      if (currentTimeView != null)
                                      {
                                          // The toggle runs after the visibility is set. The first
                                          // tick therefore hides the time (blinkVisible starts
                                          // false), the second shows it, and so on.
                                          currentTimeView.setVisibility(blinkVisible
                                              ? View.VISIBLE
                                              : View.INVISIBLE);
                                          blinkVisible = !blinkVisible;
                                      }
                                  }
                              });

        // This runnable polls the service once a second and reposts itself on the seek bar. The
        // loop ends as soon as the service reports it is not playing, and updateProgress or a
        // Playing broadcast restarts it.
        progressUpdater = new Runnable()
                          {
                              @Override
                              public final void run()
                              {
                                  if (audioService != null)
                                  {
                                      if (seekBar != null)
                                      {
                                          final int seekPosition = audioService.getPosition();

                                          // A position of -1 means the service has none, so the
                                          // label shows 0:00.
                                          if (seekPosition != -1)
                                          {
                                              seekBar.setProgress(seekPosition);
                                              setCurrentTime(TimeFormatter.format(seekPosition));
                                          }
                                          else
                                          {
                                              seekBar.setProgress(seekPosition);
                                              setCurrentTime("0:00");
                                          }

                                          // Reposting only while playing keeps a paused or stopped
                                          // track from polling forever.
                                          if (audioService.isPlaying())
                                              seekBar.postDelayed(progressUpdater, 1000L);
                                      }
                                  }
                              }
                          };
    }

    ////////////////////// Private methods ////////////////////////////////
    //
    private void updateProgress()
    {
        // The bar is looked up again on each call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The bar is enabled only when the service plays this screen's list. Otherwise it is
            // disabled at the end of the method.
            if (audioService != null
                && isPlayingCurrent())
            {
                seekBar.setEnabled(true);

                // Duration and position are only meaningful once the player is prepared. Before
                // that the bar sits at 0 with no range set here.
                if (audioService.isPrepared())
                {
                    // The bar's range is the track duration, in the same units as
                    // getPosition, so progress values go straight to seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // titleView is null after playTrack or onStop, which forces the title to be
                    // refreshed from the service text.
                    if (titleView == null)
                        setTitle(audioService.getNowPlayingText());

                    final int seekPosition = audioService.getPosition();
                    String positionTime;
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        positionTime = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionTime = "0:00";
                    }
                    setCurrentTime(positionTime);

                    // Set total time
                    final int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00. Otherwise it is formatted, so 95000 might
                    // read 1:35 if TimeFormatter takes milliseconds.
                    setTotalTime(duration != -1
                                 ? TimeFormatter.format(duration)
                                 : "0:00");

                    // This starts the once-a-second polling loop in progressUpdater.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // The listener is set again on each call and replaces the previous one, so there
                // is only ever one.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(final SeekBar bar,
                                                            final int progress,
                                                            final boolean fromUser)
                        {
                            // Programmatic updates from progressUpdater and broadcasts arrive with
                            // fromUser false, so only a real drag seeks. This avoids a loop of
                            // position updates.
                            if (fromUser
                                && audioService != null)
                            {
                                // If another list is playing, dragging only moves the label and
                                // leaves that playback alone.
                                if (isPlayingCurrent())
                                    audioService.seekTo(progress);

                                // Update current time
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(final SeekBar bar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(final SeekBar bar)
                        {
                        }
                });

                // The play and pause buttons follow the service's actual state on every refresh.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // A bar found while the service is not bound, or bound to another list, stays
            // disabled.
            seekBar.setEnabled(false);
        }
    }


    /**
     * This returns true only when the service is bound and holds a list that isSameAs this one.
     * Receivers, transport buttons and the seek bar use it to decide whether service events
     * concern this screen.
     */
    private boolean isPlayingCurrent()
    {
        return audioService != null
               && playlist != null
               && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * This returns false for a null uri, and for the uri recorded in lastBadHtml. For example,
     * with lastBadHtml "s", "s" gives false and "t" gives true.
     */
    private boolean isNewBadHtml(final String badHtml)
    {
        return badHtml != null
               && !badHtml.equals(lastBadHtml);
    }


    /**
     * This asks the playlist manager service to read the saved list file. maxAgeMillis limits how
     * old that file may be, with 0 used when track info needs a fresh list.
     * PlaylistManagerReceiver handles the LOADED broadcast, and on NOT_LOADED it falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent intent =
            new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.action.LOAD",
                       null, // uri reference
                       this,
                       Audio280398_PlaylistManager.class);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }


    /** Fill the track info fields from an item and its stream metadata. */
    private void fillTrackInfo(final AudioItem item,
                               final StreamMetadata metadata)
    {
        // Sets the six trackInfo fields that onPrepareDialog shows. Artist, album and year are
        // always cleared here. With null metadata or StreamMetadata.empty(), the Shoutcast text is
        // empty and its section is hidden.
        String shoutcastText;
        if (metadata != null
            && metadata != StreamMetadata.empty())
        {
            final String lineSeparator = System.getProperty("line.separator");
            // With a stream song title, the dialog title stacks the item title, a blank line, then
            // the song. For example, "Radio" and "Live Set" become "Radio", an empty line, then
            // "Live Set", using the platform line separator.
            trackInfoTitle =
                (metadata.getSongTitle().length() > 0)
                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                : item.title;
            // This builds five lines: online or offline status (any non-zero status reads as
            // online), current and unique listeners, peak, maximum, and bitrate. Each line comes
            // from a format string resource.
            shoutcastText = new StringBuilder()
                .append(getString((metadata.status != 0)
                                  ? R.string.metadata_status_online
                                  : R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                                  Integer.valueOf(metadata.currentListeners),
                                  Integer.valueOf(metadata.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                                  Integer.valueOf(metadata.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                                  Integer.valueOf(metadata.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                                  Integer.valueOf(metadata.bitrate)))
                .toString();
        }
        else
        {
            // Without metadata, only the item title is shown, and the Shoutcast section is emptied
            // so it will be hidden.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    // clear the track info task
    void resetTrackInfo()
    {
        infoTask = null;
    }


    // show the track info text from its top
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }


    // clear the item whose track info was requested
    void clearTrackInfoItem()
    {
        trackInfoItem = null;
    }


    /**
     * This is the endpoint of a successful or empty fetch. It clears the pending task and item at
     * once, then posts the dialog work to the handler so it runs on that handler's thread.
     */
    void showTrackInfo(final AudioItem item,
                       final StreamMetadata metadata)
    {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // The spinner dialog must be removed before the info dialog opens, so both
                        // are never shown together. Removing it also means the next request builds
                        // a fresh spinner.
                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        fillTrackInfo(item, metadata);
                        // Each new track info opens scrolled to the top. Only a recreated activity
                        // restores a saved offset.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO_ID);
                        isNewBadHtml(item.uri);
                    }
                });
        }
    }


    /** True if the cache file for this uri exists on disk. */
    private boolean cacheFileExists(final String uri)
    {
        // This returns false when the cache service is not bound, when the uri is null or empty,
        // or when no file exists at the service's path for the uri.
        return audioCacheService != null
               && uri != null
               && uri.length() > 0
               && new File(audioCacheService.getFilePath(uri)).exists();
    }


    /** Sync a newly loaded playlist with the one held by the bound service. */
    private void syncToService(final Playlist newPlaylist)
    {
        // This reconciles the service's list with a freshly loaded one. The caller has already
        // stored newPlaylist in the playlist field, so the isEqualTo check below compares the
        // service list with this new list.
        if (audioService != null
            && newPlaylist != null)
        {
            final Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                Playlist.checkConsistency();

                // When the service list differs in content but is the same playlist (isSameAs),
                // the playing position is carried into the new list. When it is a different
                // playlist entirely, the method returns and the service keeps its own list.
                if (!serviceList.isEqualTo((Object) playlist))
                {
                    if (!serviceList.isSameAs(newPlaylist))
                        return;

                    // The service list's current index is trusted only if its item matches what
                    // the service is actually playing. Otherwise the playing item is searched in
                    // the new list by object, then by uri.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.areSame(serviceList.getItem(index),
                                              audioService.getCurrentItem()))
                    {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // For example, if the service plays an item that sits at index 5 of
                            // the new list under the same uri, indexOf may miss it but indexOfUri
                            // finds 5, and that becomes the new current index.
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }

                    // If the item was not found (index -1), the new list keeps whatever current
                    // index it already had.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The service's paused or playing state is copied so the rows render it correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // This point is reached when the service had no list, when the lists were equal, or
            // after the index was carried over. In each case the new list replaces the service's.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     *  Save last playlist index and state.
     */
    private void savePreferences()
    {
        // Nothing is saved before the layout manager exists. The scroll position goes to
        // getPreferences, the activity's own file, which differs from the getPrefs file that holds
        // the modes.
        if (layoutManager != null)
        {
            // This takes the first fully visible row. NO_POSITION (no such row) is saved as 0, so
            // the list later reopens at the top.
            int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (lastIndex == RecyclerView.NO_POSITION)
                lastIndex = 0;

            final SharedPreferences preferences =
                getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", lastIndex);

                    // Save the player state
                    if (playlist != null)
                    {
                        // The playback state name and current index are stored beside the scroll
                        // position, but only when a playlist exists.
                        editor.putString("playerState",
                                         playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                      playlist.getCurrentIndex());
                    }

                    // commit writes synchronously. Once this returns, the values are on disk
                    // before the activity can be stopped.
                    editor.commit();
                }
            }
        }
    }


    private void refreshList()
    {
        // onCreate can reach here before trackList is assigned, for example through a receiver, so
        // the early return guards that case.
        if (trackList == null)
            return;  // not ready yet

        if (trackList.getAdapter() == null)
        {
            // The adapter is created only once, with this activity as context, select listener and
            // menu listener. Later calls swap its playlist instead.
            trackList.setAdapter(
                new TrackListAdapter(this,
                                     this,
                                     this,
                                     playlist,
                                     R.layout.audio_list_row_audio280398));
        }
        else
        {
            // Refresh adapter item list
            final TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the last playlist index viewed.
        final SharedPreferences preferences =
            getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // This restores the scroll position that savePreferences wrote, with 0 when nothing
            // was saved yet.
            final int index = preferences.getInt("listIndex",
                                                 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Autoplay after a refresh needs a list and a bound service. Otherwise pendingRefresh
        // stays set for onServiceConnected.
        if (pendingRefresh
            && playlist != null
            && audioService != null)
        {
            final boolean directlyPlayable =
                playlist.isSameAs(audioService.getPlaylist());
            // Because && binds tighter than ||, this reads: stopped, or paused while holding
            // another list. A service paused on this same list is left paused rather than
            // restarted at track 0.
            if (audioService.isStopped()
                || audioService.isPaused()
                   && !directlyPlayable)
            {
                playTrack(0);
            }

            pendingRefresh = false;
        }
    }


    /**
     * When the refresh item exists, its action view is replaced by a spinner. Otherwise the
     * request is remembered in showRefreshProgress and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            showRefreshProgress = false;
        }
        else
            showRefreshProgress = true;
    }


    /**
     * This restores the plain refresh icon. The flag is cleared either way, so a stale request is
     * not replayed later.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);

        showRefreshProgress = false;
    }


    private void savePlaylistState()
    {
        // The list is handed over through the manager's static setCurrentPlaylist, not in the intent.
        // The intent only names the file to write.
        final Intent intent =
            new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.action.SAVE",
                       null, // uri reference
                       this,
                       Audio280398_PlaylistManager.class);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        // The static handoff must happen before startService, because the manager reads the list
        // rather than the intent.
        Audio280398_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * This returns "audio_event", the lowercased type name with a suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * The checks run in order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and not a ringtone on a device without telephony. Only then does
     * SetRingtoneService receive the item, its folder and the type code (1, 2 or 4).
     */
    private void startSetRingtone(final int index, final int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null)
                {
                    // A live stream has no file to copy, so it is refused with a message naming
                    // the sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice()
                             && type == 1)
                    {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Intent intent = new Intent(this,
                                                         SetRingtoneService.class);
                        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM",
                                        item);
                        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE",
                                        type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }


    /**
     *  Starts the process to set a ringtone, notification or alarm sound from an index into the
     *  current playlist.
     *
     *  @param type 1 = ringtone, 2 = notification sound, 3 = alarm sound.
     *  @param index Index into the current playlist of the file desired.
     */
    private void setRingtoneWithPermission(final int type,
                                           final int index)
    {
        // The request is stored first, because both the rationale dialog and the permission result
        // resume from these fields rather than from the arguments.
        pendingType = type;
        pendingIndex = index;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held, so any
        // other value enters the request path.
        if (ContextCompat.checkSelfPermission(this,
                                              "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Show an explanation, then request the permission if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(final DialogInterface dialog,
                                                                final int whichButton)
                                      {
                                          switch (whichButton)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The menu type (1 to 3) doubles as the permission
                                                  // request code, which onRequestPermissionsResult
                                                  // switches on.
                                                  ActivityCompat.requestPermissions(
                                                      Audio280398.this,
                                                      new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                      pendingType);
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:  // Back button pressed
                                                  pendingType = -1;
                                                  pendingIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(final DialogInterface dialog)
                                      {
                                          pendingType = -1;
                                          pendingIndex = -1;
                                      }
                                  });
                return;
            }

            // No explanation needed, we can request the permission; the type is the request code.
            ActivityCompat.requestPermissions(
                this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                type);
            return;
        }

        // Permission already granted
        switch (type)
        {
            // Menu type 3 (alarm) maps to service type 4. This matches getTypeName, where 4 names
            // the alarm sound.
            case 1:
                startSetRingtone(index, 1);
                break;

            case 2:
                startSetRingtone(index, 2);
                break;

            case 3:
                startSetRingtone(index, 4);
                break;

            default:
                break;
        }

        // The request has been handled, so nothing stays pending for onActivityResult.
        pendingType = -1;
        pendingIndex = -1;
    }


    /**
     * The same click listener receives both buttons and tells them apart by whichButton. The
     * cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    /**
     *  Set the visibility of the play and pause buttons.
     *
     *  @param showPause_ If true (and this playlist is the one playing), show the pause button.
     */
    private void updatePlayPauseButtons(final boolean showPause_)
    {
        // Even when asked to show pause, the button shows only if this screen's list is the one
        // playing. Otherwise play stays visible.
        final boolean showPause = showPause_ && isPlayingCurrent();

        // The button views are looked up lazily and cached. Later calls reuse the cached
        // references.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * The view is found on first use. Calls made before the layout exists do nothing.
     */
    private void setCurrentTime(final String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }


    private void setTotalTime(final String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }


    /**
     * Only the service codes 1, 2 and 4 are valid here. Any other value, including the menu's
     * alarm code 3, throws IllegalArgumentException.
     */
    private String getTypeName(final int type)
    {
        int resourceId;
        switch (type)
        {
            case 1:
                resourceId = R.string.ringtone;
                break;

            case 2:
                resourceId = R.string.notification_sound;
                break;

            case 4:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }


    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored later.
     */
    private void setTitle(final String text)
    {
        // Save for restoration later
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }


    /** Start playing the track at the given position of this activity's playlist. */
    private void playTrack(final int position)
    {
        // The selection moves even when the service is not bound, so the adapter shows the chosen
        // row.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // This assumes onCreate has set trackList. The item is taken from the adapter's view of
        // the list.
        final TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        final AudioItem item =
            (adapter != null)
            ? (AudioItem) adapter.getItem(position)
            : null;

        if (item != null
            && audioService != null)
        {
            // The service gets this screen's playlist with startIndex 0 and autoplay off. The
            // track to play travels as the TRACK_INDEX extra.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action string comes from the service itself, and the intent targets its
            // class. The same intent is reused below for binding.
            final Intent intent =
                new Intent(audioService.getPlayAction(),
                           null, // uri reference
                           this,
                           audioService.getClass());
            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
                            position);

            startService(intent);

            // Re-initialize, since we're loading a new track
            titleView = null;

            // If not yet bound, this binds with the play intent and returns. onServiceConnected
            // then runs updateProgress once the service is available.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent,
                            audioConnection,
                            Context.BIND_AUTO_CREATE);
                return;
            }

            updateProgress();
        }
    }


    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String textMesssge)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // If shuffle is enabled, then perform a shuffle
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service may hold its own copy of the list, so the mode is applied there as well.
        final Playlist serviceList =
            (audioService != null)
            ? audioService.getPlaylist()
            : null;

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;

            // Shuffle the service's list too, unless it already has our order.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                && !(playlist != null
                     && serviceList.hasSameOrder(playlist)))
                serviceList.shuffle();
        }

        updateShuffleButton(mode);
        // The mode is persisted in the PREFS_NAME file so getShuffleMode returns it next time.
        final SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            // Save the last preference for this screen
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE,
                                 mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and stay silent. The toolbar button passes a message, which is
        // shown as a toast.
        if (textMesssge != null
            && textMesssge.length() > 0)
        {
            showToast(textMesssge);
        }
    }


    /**
     * Sequential mode shows the shuffle icon in the accent colour. Shuffle mode keeps the current
     * drawable and switches to the icon colour. Any other mode resets the icon and tints it with
     * accent.
     */
    private void updateShuffleButton(final Playlist.ShuffleMode mode)
    {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:

                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:

                    color = iconColor;
                    break;

                default:

                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * The mode goes to both the service and the local list. The button is updated and the mode
     * saved even if neither exists.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
                               final String textMesssge)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatButton(mode);
        final SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            // Save the last preference for this screen
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE,
                                 mode.name());
                editor.commit();
            }
        }

        if (textMesssge != null
            && textMesssge.length() > 0)
        {
            showToast(textMesssge);
        }
    }


    /**
     * Each repeat mode picks an icon: repeat-one for ONE_TRACK, and the repeat icon otherwise. The
     * final two-argument colour filter applies icon colour for the active modes and accent colour
     * for OFF.
     */
    private void updateRepeatButton(final Playlist.RepeatMode mode)
    {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int color;

            switch (mode)
            {
                case ONE_TRACK:

                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;

                case ALL_TRACKS:

                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;

                default:

                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * This redraws both mode buttons from the stored preferences, not from the service.
     */
    private void updateModeButtons()
    {
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }


    /**
     * Empty or null messages are ignored. The cached Toast gets new text on each call rather than
     * a new Toast being made.
     */
    private void showToast(final String message)
    {
        if (message != null
            && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /** Set colors to match the new toolbar background color. */
    private void applyThemeColors(final int newIconColor)
    {
        // -1 means no colour was supplied, so the primary colour of the toolbar theme is used when
        // that attribute resolves. A resolved id of 0 leaves iconColor as it was.
        if (newIconColor == -1)
        {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                iconColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        }
        else
            iconColor = newIconColor;

        // Accent starts equal to the icon colour and becomes the toolbar theme's secondary colour
        // only when the theme resolves.
        accentColor = iconColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.obtainTheme(this, toolbarTheme),
                iconColor);
        }

        // Fix the play and pause button colors.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        // Fix the various text controls.
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(iconColor);

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(iconColor);

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(iconColor);
    }


    /**
     * The stored name defaults to SEQUENTIAL. valueOf never returns null and throws for an unknown
     * name, so the fallback chain below runs only when preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences preferences = getPrefs();

        if (preferences != null)
            mode =
                Playlist.ShuffleMode.valueOf(
                    preferences.getString(PLAYLIST_MODE,
                                          Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }


    /**
     * This mirrors getShuffleMode, with OFF as the default name. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        final SharedPreferences preferences = getPrefs();

        if (preferences != null)
            mode =
                Playlist.RepeatMode.valueOf(
                    preferences.getString(REPEAT_MODE,
                                          Playlist.RepeatMode.OFF.name()));

        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }


    /**
     * This file holds only the shuffle and repeat modes and is shared by every instance of this
     * activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME,
                                    Context.MODE_PRIVATE);
    }


    /** Ask the playlist manager to expand the playlist asynchronously. */
    private void expandPlaylist()
    {
        final Intent intent =
            new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.action.EXPAND",
                       null, // uri reference
                       getApplicationContext(),
                       Audio280398_PlaylistManager.class);
        // This builds an empty list carrying the id, source, modes and class name. It is published
        // as the manager's current playlist before the request, so the manager and receivers see
        // those settings.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio280398/playlist_762122_643747_280398";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // Update internal instance state for interested broadcast receivers
        Audio280398_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager receives only resource ids of the track arrays (files, titles, descriptions,
        // types) and expands them itself.
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio280398_track_files);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio280398_track_titles);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio280398_track_descriptions);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio280398_track_types);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING asks the manager to write the list file after expansion. The
        // PLAYLIST_EXPANDED handler below does not save it again.
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);
        // The spinner stays until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }


    /**
     * This builds share text as the title with an optional parenthesised list of album, artist and
     * year, followed by the uri, all inside the listening_to string. With no title, the uri alone
     * is used.
     */
    private String getNowPlayingText(final AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null
                && title.length() > 0)
            {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum =
                    (album != null
                     && album.length() > 0);
                final boolean hasArtist =
                    (artist != null
                     && artist.length() > 0);
                final boolean hasYear =
                    (year != null
                     && year.length() > 0);

                // For example, title "Song", no album, artist "X" and year "1999" gives "Song (X,
                // 1999)". With only a year, the result is "Song (1999)".
                if (hasAlbum
                    || hasArtist
                    || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;

                    title += ")";
                }

                text = title;

                // When the item has a uri, it follows the title after one space.
                if (item.hasUri())
                {
                    if (text.length() > 0)
                        text += " ";

                    text += item.uri;
                }
            }
            else
            {
                final String uri = item.uri;
                if (uri != null
                    && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(
            R.string.listening_to,
            text);
    }


    /**
     * From Android 6.0 (API 23), changing system sounds needs the write-settings grant that
     * Settings.System.canWrite reports. Earlier versions need no grant.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT
            >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }


    /**
     * A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE marks the
     * device as having no phone radio.
     */
    private boolean isPhoneDevice()
    {
        final TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (telephonyManager == null
                || telephonyManager.getPhoneType()
                   != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * The request is stored first so onActivityResult can resume it. On OK, the system
     * write-settings screen opens for this package with request code 50, which onActivityResult
     * matches.
     */
    private void requestWriteSettings(final int type,
                                      final int index)
    {
        pendingType = type;
        pendingIndex = index;

        // Explain, then send the user to the system settings if they agree.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(final DialogInterface dialog,
                                                        final int whichButton)
                              {
                                  switch (whichButton)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          final Intent intent =
                                              new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));
                                          startActivityForResult(intent, 50);
                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingType = -1;
                                          pendingIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public final void onCancel(final DialogInterface dialog)
                              {
                                  pendingType = -1;
                                  pendingIndex = -1;
                              }
                          });
    }


    /**
     * The time view is forced visible after stopping, so a stop in mid-blink never leaves it
     * hidden. Nothing happens before the view has been found.
     */
    private void stopTimeBlink()
    {
        if (blinkController != null
            && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    private void startTimeBlink()
    {
        if (blinkController != null)
            blinkController.start();
    }


    /**
     * This resets the bar and label to zero. It looks the bar up if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    ////////////////////// Protected methods from AndromoActivity /////////////
    //
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set title from resource.
        setToolbarTitle(R.string.Audio280398_activity_title);

        // Insert the music controls from a ViewStub
        final ViewStub musicControlsStub =
            (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            // The stub is swapped for the music controls layout. NO_ID lets the inflated root keep
            // the id from its own layout. If inflation returns null, the stub is hidden.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Fetch the list that displays our data
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only item contents change.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Read once; AppDefaults.getTitle uses it when the share text falls back to the app name.
        if (defaultTitleId == -1)
            defaultTitleId = AppDefaults.getDefaultTitleId(this);

        // True if track info was showing or being fetched.
        boolean gettingTrackInfo;

        // Restore the track info state.
        if (savedInstanceState != null)
        {
            // gettingTrackInfo becomes true if the dialog was showing or an item was still being
            // fetched. It then forces a fresh playlist load below.
            gettingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            trackInfoItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY",
                                          0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitle(statusText);
            showRefreshProgress =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            gettingTrackInfo = false;

        // Autoplay after a refresh is never carried over a recreation.
        pendingRefresh = false;

        // If the manager is already loading, a second request is not sent. The broadcast from the
        // running load still reaches the receiver registered in onStart.
        if (!Audio280398_PlaylistManager.isLoading(this))
        {
            playlistExpandable =
                Playlist.isExpandable(this,
                                      R.array.Audio280398_track_types,
                                      R.array.Audio280398_track_files);

            // The maximum age is 0 when track info was showing or pending, which forces a reload.
            // Otherwise it is one day (86400000 ms).
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Reload now if track info is involved, else only if older than a day.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo
                             ? 86400000L
                             : 0L);
            }
            else
            {
                // A list that needs no expansion is built synchronously from the same resource
                // arrays, so it appears without waiting for any broadcast.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio280398/playlist_762122_643747_280398";
                final Playlist.PlaylistBuilder trackBuilder =
                    builder.fromResources(this,
                                          R.array.Audio280398_track_files,
                                          R.array.Audio280398_track_titles,
                                          R.array.Audio280398_track_descriptions,
                                          R.array.Audio280398_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();

                refreshList();
            }
        }
        else
        {
            // The playlist manager is already busy.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this,
                                          R.array.Audio280398_track_types,
                                          R.array.Audio280398_track_files);
            }

            if (Audio280398_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // This makes the volume keys control media volume while the screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save initial rotation
        final Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 tells applyThemeColors to take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies a real colour.
        applyThemeColors(-1);
    }


    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancelling the fetch keeps its listener from updating this activity after destruction.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }


    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            // The info dialog is only built here. Its field values are filled in onPrepareDialog
            // each time it is shown.
            case DIALOG_TRACK_INFO_ID:
                infoDialogView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info,
                    null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface di,
                                                  final int whichButton)
                        {
                            // Clearing the flag on dismissal keeps a recreated activity from
                            // reopening the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface di)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_GETTING_TRACK_INFO_ID:
            {
                // The spinner's cancel cancels the fetch and removes the dialog. removeDialog
                // ensures the next request creates a new one, which runs onPrepareDialog again and
                // starts a new fetch.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(
                                    DIALOG_GETTING_TRACK_INFO_ID);
                            }
                        }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }


    /** Callback invoked when the track list item is long-pressed for the context menu. */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu,
                                               final int position)
    {
        // The menu group id encodes the action and the item id carries the row position, which
        // onContextItemSelected reads back. Invalid positions produce an empty menu.
        if (playlist != null
            && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                         R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio. Notification, alarm
            // and share depend only on their flags.
            if (canSetRingtone
                && isPhoneDevice())
            {
                menu.add(1, position, 0,
                         R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification)
            {
                menu.add(2, position, 0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm)
            {
                menu.add(3, position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (canShare)
            {
                menu.add(4, position, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int id = item.getItemId();

        // Items with id -1 go to the superclass, because every entry built for a row carries its
        // position as the id.
        if (id == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();

        // This records the item and opens the spinner. onPrepareDialog then chooses and starts the
        // fetch, so the work begins when the dialog is prepared.
        if (groupId == 6)  // Track info
        {
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                }
            }
            return true;
        }

        boolean trackEvent = false;

        switch (groupId)
        {
            case 1:  // Set as ringtone
                if (canSetRingtone)
                {
                    // Types 1 to 3 first need the write-settings grant. If it is missing,
                    // requestWriteSettings stores the request and returns here only after the
                    // settings screen.
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, id);
                    else
                        requestWriteSettings(1, id);
                }
                break;

            case 2:  // Set as notification sound
                if (canSetNotification)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, id);
                    else
                        requestWriteSettings(2, id);
                }
                break;

            case 3:  // Set as alarm sound
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, id);
                    else
                        requestWriteSettings(3, id);
                }
                break;

            case 4:  // Share
                if (canShare)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // The share text is built from the row's item, not from what the
                            // service is playing. An empty result falls back to the app title.
                            String shareText =
                                getNowPlayingText(audioItem);

                            if (shareText.length() == 0)
                            {
                                shareText = getString(
                                    R.string.listening_to,
                                    AppDefaults.getTitle(this,
                                                         defaultTitleId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                            shareText);
                        }
                        else
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Groups 11 to 13 and 19 act on the cache. If the cache service is bound it is called
            // directly; otherwise an equivalent action intent is sent to AudioCacheService. Live
            // streams and non-cacheable items are never downloaded.
            case 11:  // Cache item, autostart
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null
                        && audioItem.isCacheable()
                        && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri,
                                                       false,
                                                       true);
                        }
                        else
                        {
                            final Intent intent =
                                new Intent(
                                    "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
                                    null, // uri reference
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra(
                                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY",
                                true);
                            startService(intent);
                        }

                        trackEvent = true;
                    }
                }
                break;

            case 12:  // Cache item, no autostart
                if (playlist != null)
                {
                    final AudioItem audioItem =
                        playlist.getItem(id);
                    if (audioItem != null
                        && audioItem.isCacheable()
                        && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri,
                                                       false,
                                                       false);
                        }
                        else
                        {
                            final Intent intent =
                                new Intent(
                                    "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
                                    null, // uri reference
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra(
                                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY",
                                false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:  // Cancel caching
                if (playlist != null
                    && audioCacheService != null)
                {
                    final AudioItem audioItem =
                        playlist.getItem(id);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Both play groups start the row with playTrack, which also binds the service if
            // needed.
            case 14:  // Play
            case 15:
                playTrack(id);
                trackEvent = true;
                break;

            // Pause and stop act only when this list is playing and the row is its current track,
            // so they cannot stop another screen's playback.
            case 16:  // Pause the current item
                if (audioService != null
                    && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(),
                                            null, // uri reference
                                            this,
                                            audioService.getClass()));
                }
                break;

            case 17:  // Stop the current item
                if (audioService != null
                    && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(),
                                            null, // uri reference
                                            this,
                                            audioService.getClass()));
                }
                break;

            // If the row is playing, this seeks to 0. Either way the cached resume position is
            // reset to 0 when the cache service is bound, and the rows are redrawn only if
            // something changed.
            case 18:  // Play from the start
                if (audioService != null
                    && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(id), 0);

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:  // Delete cached file
                if (playlist != null)
                {
                    final AudioItem audioItem =
                        playlist.getItem(id);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            final Intent intent =
                                new Intent(
                                    "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE",
                                    null, // uri reference
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
                                audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent)
        {
            // Analytics values are computed for the play actions flagged above.
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }


    @Override
    public final void onTrackSelected(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    protected void onPrepareDialog(final int id,
                                   final Dialog dialog)
    {
        super.onPrepareDialog(id,
                              dialog);

        // For the info dialog, each section (artist, album, year, Shoutcast, description) follows
        // the same pattern: heading, divider and text become visible together when the string is
        // non-empty, and are all GONE otherwise.
        if (id == DIALOG_TRACK_INFO_ID)
        {
            // The dialog is filled only while showingTrackInfo is set and the view has been
            // inflated.
            if (showingTrackInfo
                && infoDialogView != null)
            {
                // Set the title text.
                final TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText((trackInfoTitle != null
                                       && trackInfoTitle.length() > 0)
                                      ? trackInfoTitle
                                      : getString(R.string.track_has_no_title));
                }

                // Set the artist heading and text.
                final View artistHeading =
                    infoDialogView.findViewById(R.id.artist_heading);
                final View artistLine =
                    infoDialogView.findViewById(R.id.artist_line);
                final TextView artistText =
                    (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                    && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Set the album heading and text.
                final View albumHeading =
                    infoDialogView.findViewById(R.id.album_heading);
                final View albumLine =
                    infoDialogView.findViewById(R.id.album_line);
                final TextView albumText =
                    (TextView) infoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                    && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Set the year heading and text.
                final View yearHeading =
                    infoDialogView.findViewById(R.id.year_heading);
                final View yearLine =
                    infoDialogView.findViewById(R.id.year_line);
                final TextView yearText =
                    (TextView) infoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                    && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Set the Shoutcast heading and text.
                final View shoutcastHeading =
                    infoDialogView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine =
                    infoDialogView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText =
                    (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                    && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Set the Description heading and text.
                final View descriptionHeading =
                    infoDialogView.findViewById(R.id.description_heading);
                final View descriptionLine =
                    infoDialogView.findViewById(R.id.description_line);
                final TextView descriptionText =
                    (TextView) infoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView =
                            (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out.
                            // Scrolling before layout would have no content height to scroll
                            // within.
                            scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0,
                                                            trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO_ID)
        {
            // For the spinner dialog, the fetch is chosen by item kind: a live stream uses
            // StreamInfoTask, an asset file uses AssetInfoTask on an opened descriptor, and
            // anything else uses ItemInfoTask on the uri.
            final AudioItem item = trackInfoItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Skip a stream whose metadata page was bad before.
                    if (isNewBadHtml(item.uri))
                    {
                        trackInfoItem = item;
                        final StreamInfoTask streamTask = new StreamInfoTask(
                            new Audio280398_StreamInfoListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                trackInfoItem = item;
                final TrackInfoListener contentListener = new Audio280398_TrackInfoListener(this, item);

                if (item.isAsset())
                {
                    final AssetInfoTask assetTask = new AssetInfoTask(contentListener);
                    infoTask = assetTask;
                    try
                    {
                        final String uri = item.uri;
                        final String folder = (playlist != null) ? playlist.folder : null;
                        // The asset path is the playlist folder joined with the uri when a folder
                        // is set. For example, folder "music" and uri "a.mp3" give "music/a.mp3",
                        // while no folder gives "a.mp3".
                        final String path =
                            (folder != null
                             && !"".equals(folder))
                            ? folder + "/" + uri
                            : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // A failed asset open clears the pending state, then posts a runnable that
                        // shows what is known without metadata.
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;

                        if (handler != null)
                        {
                            // Show what we know without metadata.
                            handler.post(new Audio280398_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                final ItemInfoTask itemTask = new ItemInfoTask(contentListener);
                infoTask = itemTask;
                itemTask.execute(new String[]{item.uri});
                return;
            }

            // Without an item there is nothing to fetch, so the progress dialog is removed and the
            // failure is told in a toast.
            if (handler != null)
            {
                handler.post(new Audio280398_TrackInfoErrorRunnable(this));
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio280398_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected boolean isParentReachable()
    {
        // The parent counts as reachable when the shared navigation helper can reach it under the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }


    @Override
    protected void onToolbarSwatchReady(final int bgColor,
                                        final int actionBarColor)
    {
        // -1 means no background colour. The action bar colour is still passed on, and there -1
        // also means "resolve from theme".
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            final LinearLayout controls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(actionBarColor);
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    ////////////////////// Public methods from superclass Activity ////////////////////////////////
    //
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable list is refreshed on restart. EXPANDED status expands again; SAVED
        // reloads the file if it is at most a day old.
        if (playlistExpandable)
        {
            AdManager.refresh();
            final PlaylistStatus status = Audio280398_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read on each start, so a changed preference takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while one is pending. The START intent creates the
        // service if needed.
        if (!serviceBound
            && !serviceBinding)
        {
            // Bind our interface to track status
            serviceBinding = true;  // prevents binding twice
            final Intent intent =
                new Intent(
                    "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START",
                    null, // uri reference
                    this,
                    AudioService.class);
            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
                            0);
            bindService(intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls all three, so they stay paired across repeated start and stop cycles.
        if (audioReceiver == null)
        {
            final IntentFilter filter =
                new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED");
            filter.addAction(
                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED");
            filter.addAction(
                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED");
            filter.addAction(
                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                registerReceiver(audioReceiver,
                                 filter);
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter =
                new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver,
                                 filter);
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter =
                new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver,
                                 filter);
        }

        // This syncs the controls with the service, if already bound, and otherwise disables the
        // bar until the connection arrives.
        updateProgress();
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // The list scroll position is saved on every pause, before the activity can be killed.
        savePreferences();
        configChanging = false;
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        // Don't save the expandable playlist while the manager is busy with it.
        if (playlistExpandable
            && !Audio280398_PlaylistManager.isSaving(this))
        {
            savePlaylistState();
        }

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbind from the service
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound   = false;
            serviceBinding = false;
        }

        // Stop listening for broadcasts
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start finds them again, which matters if the layout
        // is rebuilt.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data)
    {
        // Code 50 is the return from the write-settings screen opened by requestWriteSettings. If
        // the grant is now present, the stored request continues to the storage permission step;
        // otherwise it is discarded.
        if (requestCode == 50)
        {
            // User came back from the write settings screen.
            if (canWriteSettings())
            {
                if (pendingType != -1
                    && pendingIndex != -1)
                {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults)
    {
        // The codes are the menu types 1 to 3 passed as request codes. An empty grantResults (an
        // interrupted request) or a denial does nothing, and type 3 again maps to service type 4.
        switch (requestCode)
        {
            case 1:

                if (grantResults.length > 0
                    && grantResults[0] == 0)
                {
                    startSetRingtone(pendingIndex, 1);
                }

                break;

            case 2:

                if (grantResults.length > 0
                    && grantResults[0] == 0)
                {
                    startSetRingtone(pendingIndex, 2);
                }

                break;

            case 3:

                if (grantResults.length > 0
                    && grantResults[0] == 0)
                {
                    startSetRingtone(pendingIndex, 4);
                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
                break;
        }

        // Pending values are cleared in every case, so a later result cannot reuse them.
        pendingType = -1;
        pendingIndex = -1;
    }


    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        // The keys written here must match the ones read in onCreate exactly, including
        // "LastBad7Html".
        super.onSaveInstanceState(savedInstanceState);

        // Save track info data
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo",
                                             trackInfoItem);

        savedInstanceState.putString("LastBad7Html",
                                     lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo",
                                      showingTrackInfo);

        if (showingTrackInfo
            && infoDialogView != null)
        {
            // The scroll offset is read from the live view only while the dialog shows. Otherwise
            // the last known trackInfoScrollY stays in the field and is not written.
            final View view =
                infoDialogView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // Save scroll position
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                                          trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle",
                                     trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",
                                     trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",
                                     trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",
                                     trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                                     trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                                     trackInfoDescription);

        // Save progress bar data
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                                      showRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction",
                                      needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable",
                                      playlistExpandable);
        savedInstanceState.putString("StatusText",
                                     statusText);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // This is set when the activity is being rebuilt for a configuration change. The next
        // onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same container once the delayed load is ready.
        AdManager.loadContentAd(this,
                                (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Inflate our menu from an XML resource
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(
            R.menu.audio_list_options_menu,
            menu);

        // The share item is pinned to the action bar with its share icon when enabled, and removed
        // otherwise.
        if (showShareItem)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept and cached only for an expandable list. A spinner requested
        // earlier starts here now that the item exists.
        if (needRefreshAction)
        {
            // Cache the refresh item for animation purposes.
            refreshItem = menu.findItem(R.id.refresh);

            if (showRefreshProgress)
                startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater,
                                         menu,
                                         false);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean consumed;

        switch (item.getItemId())
        {
            // The go-to-current item always only shows the no_current_track message.
            case R.id.goto_current_track:

                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:

                // The scroll position is saved before a manual refresh replaces the list.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            // Repeat choices are consumed only when a playlist exists. Otherwise the superclass
            // gets the item.
            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                else
                    consumed = false;
                break;

            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                else
                    consumed = false;
                break;

            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                else
                    consumed = false;
                break;

            case R.id.share:
            {
                String shareText = "";

                // When the service is prepared, its now-playing text is used unless it equals
                // no_track, and the current item's uri is appended. Otherwise the local list's
                // current item is used, and finally the app title.
                if (audioService != null
                    && audioService.isPrepared())
                {
                    final String audioTitle = audioService.getNowPlayingText();

                    if (audioTitle != null
                        && audioTitle.length() > 0
                        && !audioTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to,
                                              audioTitle);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    // Add the link, too.
                    if (audioItem != null
                        && audioItem.hasUri())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null
                         && playlist.getCurrentIndex() != -1)
                    shareText = getNowPlayingText(playlist.getCurrentItem());

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                                          AppDefaults.getTitle(this,
                                                               defaultTitleId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                                shareText);
                startActivity(intent);
                consumed = true;
                break;
            }

            // The shuffle choices change the mode but report false, so the item still reaches the
            // superclass afterwards.
            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.stop:

                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                                            null, // uri reference
                                            this,
                                            audioService.getClass()));
                }
                consumed = true;
                break;

            default:
                consumed = false;
                break;
        }

        if (!consumed)
            return super.onOptionsItemSelected(item);

        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // The radio items are checked from the stored modes each time the menu opens, so the menu
        // matches the toolbar buttons.
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            final SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null)
            {
                // Check the current shuffle mode.
                final MenuItem subItem = subMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            final SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null)
            {
                // Check the current repeat mode.
                int subMenuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:

                        subMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        subMenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                final MenuItem subItem = subMenu.findItem(subMenuItemId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onClick(final View v)
    {
        if (v == null)
            return;

        final int viewId = v.getId();

        if (viewId == R.id.play)
        {
            // Play hands over this screen's list and asks the service to play its current index,
            // or 0 when there is no list, using the default player type 0.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                final Intent intent = new Intent(audioService.getPlayAction(),
                                                 null, // uri reference
                                                 this,
                                                 audioService.getClass());
                intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
                                (playlist != null)
                                ? playlist.getCurrentIndex()
                                : 0);
                intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
                                0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(),
                                        null, // uri reference
                                        this,
                                        audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                                        null, // uri reference
                                        this,
                                        audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev)
        {
            // Previous and next go to the service only when this list is the one playing.
            // Otherwise only the local selection moves and the rows are redrawn.
            if (isPlayingCurrent())
            {
                startService(new Intent(audioService.getPreviousAction(),
                                        null, // uri reference
                                        this,
                                        audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Move the selection only, and tell the adapter to refresh.
                playlist.previous();

                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrent())
            {
                startService(new Intent(audioService.getNextAction(),
                                        null, // uri reference
                                        this,
                                        audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Move the selection only, and tell the adapter to refresh.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode, so it flips between SEQUENTIAL and SHUFFLE and
            // shows the matching toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (getRepeatMode())
            {
                case OFF:

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:

                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }


    /** Receives the results of setting a ringtone; nothing to do with them here. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
        }
    }


    /** Receives the playlist manager's broadcasts. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // The receiver switches on the broadcast action. Loaded and expanded lists come from
            // the manager's static getCurrentPlaylist, not from the intent.
            final String broadcastAction = intent.getAction();

            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(broadcastAction))
            {
                // This is computed before the field is replaced. It is true when the service is
                // bound and holds no list, or holds one that isSameAs our old list. For example,
                // an idle bound service gives true, while a service playing another screen's list
                // gives false.
                final boolean directlyPlayable =
                    !(audioService == null
                      || audioService.getPlaylist() != null
                         && !audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist =
                    Audio280398_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    // The new list takes the stored modes, then is reconciled with the service,
                    // shown, and written back once through savePlaylistState.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncToService(playlist);
                    refreshList();
                    updateModeButtons();

                    // And save it initially
                    savePlaylistState();

                    // This hands the list over even when syncToService returned early, as long as
                    // the service was not busy with another list.
                    if (directlyPlayable)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateProgress();

                    if (audioService != null
                        && isPlayingCurrent()
                        && audioService.getPlaybackState()
                              == AudioService.PlaybackState.Paused)
                    {
                        // A paused service playing this list resumes the blinking time display
                        // after the reload.
                        startTimeBlink();
                    }
                }
                return;
            }

            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(broadcastAction))
            {
                // When no saved list can be loaded, the manager is asked to build one by
                // expansion.
                expandPlaylist();
                return;
            }

            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(broadcastAction))
            {
                final boolean directlyPlayable =
                    !(audioService == null
                      || audioService.getPlaylist() != null
                         && !audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist =
                    Audio280398_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncToService(playlist);
                    refreshList();
                    updateModeButtons();

                    if (directlyPlayable)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no list came back, so it never spins forever.
                stopRefreshProgress();
                return;
            }

            // In effect this matches only ERROR, so PLAYLIST_SAVED falls through with no action.
            // The STATUS extra must be a PlaylistStatus name for valueOf; only ERROR_EXPANDING is
            // acted on, by stopping the spinner.
            if (!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(broadcastAction)
                && "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280398.PlaylistManager.broadcast.ERROR"
                    .equals(broadcastAction))
            {
                final String message =
                    intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");

                if (message != null)
                {
                    switch (PlaylistStatus.valueOf(message))
                    {
                        case ERROR_EXPANDING:

                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
        }
    }


    /** Receives the playback broadcasts of the audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
            final String broadcastAction = intent.getAction();

            // Broadcasts about a different playlist are dropped, so another screen's playback
            // never changes these controls.
            if (!isPlayingCurrent())
                return;

            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED"
                    .equals(broadcastAction))
            {
                final String state =
                    intent.getStringExtra(
                        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");
                intent.getIntExtra(
                    "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
                    0);

                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // When preparing starts, the title changes to the new track, pause is shown,
                    // blinking stops and the time resets to 0:00 before the player reports a
                    // position.
                    case Preparing:

                        if (audioService != null)
                            setTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar, shows play, stops blinking and blanks the title,
                    // unless the title is the no_track text, which is kept.
                    case Stopped:

                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitle("");
                        }
                        break;

                    // Playing runs updateProgress, which restarts the once-a-second polling loop.
                    case Playing:

                        updateProgress();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:

                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing row's indicator
                // follows.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED"
                    .equals(broadcastAction))
            {
                if (seekBar != null)
                {
                    // The pushed position updates the bar and label between polls, defaulting to 0
                    // when the extra is absent.
                    final int seekPosition =
                        intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION",
                                           0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(broadcastAction))
            {
                String nowPlayingText =
                    intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Text arriving while the service is
                // stopped blanks the title, unless the title is already no_track.
                if (nowPlayingText == null
                    || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                         && audioService.getPlaybackState()
                            == AudioService.PlaybackState.Stopped
                         && statusText != null
                         && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTitle(nowPlayingText);
                return;
            }

            // In effect only ERROR matches, and TRACK_CHANGED falls through with no action. A
            // non-null error message replaces the title.
            if (!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED"
                    .equals(broadcastAction)
                && "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR"
                    .equals(broadcastAction))
            {
                final String errorMessage =
                    intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTitle(errorMessage);
            }
        }
    }


    /**
     *  Bring the cache states of the playlist's items in line with the cache files
     *  and the playback state.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Object>
    {
        Audio280398 activity;


        @Override
        protected final Object doInBackground(final Object... params)
        {
            final Playlist list = activity.playlist;
            boolean modifiedCache = false;

            if (list != null
                && activity.audioCacheService != null)
            {
                final boolean cacheDirEnabled = CacheSettings.isCacheEnabled();
                final boolean cacheQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                // With the service bound, entries are corrected both for missing files and for
                // playing state. Without it, only the downloaded flags are checked.
                if (activity.audioService != null)
                {
                    final boolean directlyPlayable =
                        activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() takes the place of a current
                    // item, so the playing-state updates below do not apply.
                    final AudioItem activeItem =
                        directlyPlayable
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    final int count = activity.playlist.size();

                    // The loop re-checks isCancelled on each item, so cancelling in onStop ends it
                    // early.
                    for (int index = 0;
                         index < count
                         && !isCancelled();
                         ++index)
                    {
                        final AudioItem item =
                            activity.playlist.getItem(index);

                        if (item == null)
                            continue;

                        final String streamURI = item.uri;
                        final boolean activeIndex =
                            item.isSameAs(activeItem);

                        if (activity.audioCacheService.contains(streamURI))
                        {
                            final CacheItem cacheItem =
                                activity.audioCacheService.getItem(streamURI);

                            // Drop entries whose cache file is gone.
                            if (cacheItem.downloaded
                                && !(cacheDirEnabled
                                     && activity.cacheFileExists(streamURI)))
                            {
                                activity.audioCacheService.setDownloaded(streamURI, false);
                                modifiedCache = true;
                            }

                            final CacheItem.CacheState currentState = cacheItem.state;
                            // With auto-download on, queued cacheable items that are not live
                            // streams are sent to download again, without autoplay.
                            if (cacheQueueEnabled
                                && currentState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable()
                                    && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri,
                                                                        false,
                                                                        false);
                                }
                            }
                            else if ((currentState == CacheItem.CacheState.PLAYING
                                      || currentState == CacheItem.CacheState.STREAMING)
                                     && (!directlyPlayable
                                         || !activeIndex))
                            {
                                // No longer the playing item.
                                activity.audioCacheService.setStatus(streamURI,
                                                                     CacheItem.CacheState.STOPPED);
                                modifiedCache = true;
                            }
                        }

                        // The active item gets STREAMING or PLAYING while playing, and PAUSED
                        // while paused. In any other state it is skipped and keeps its current
                        // status.
                        if (directlyPlayable
                            && activeIndex)
                        {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying())
                            {
                                newState = activity.audioService.isStreaming()
                                           ? CacheItem.CacheState.STREAMING
                                           : CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;

                                newState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setStatus(streamURI,
                                                                 newState);
                            modifiedCache = true;
                        }
                    }
                }
                else
                {
                    final int count = activity.playlist.size();

                    for (int index = 0;
                         index < count
                         && !isCancelled();
                         ++index)
                    {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            final String streamURI = item.uri;
                            if (activity.audioCacheService.contains(streamURI)
                                && activity.audioCacheService.getItem(streamURI).downloaded
                                && !(cacheDirEnabled
                                     && activity.cacheFileExists(streamURI)))
                            {
                                activity.audioCacheService.setDownloaded(streamURI, false);
                                modifiedCache = true;
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether any entry changed.
            return new Boolean(
                modifiedCache);
        }


        @Override
        protected final void onCancelled()
        {
        }


        @Override
        protected final void onPostExecute(final Object status)
        {
            final Boolean modifiedCache = (Boolean) status;

            // Rows are redrawn only if the task was not cancelled, something changed, and the list
            // still exists.
            if (!isCancelled()
                && modifiedCache
                && activity.trackList != null)
            {
                final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
