/*
 * Runs an audio playlist screen. It builds or loads a playlist, lists it in a RecyclerView, binds
 * to AudioService for playback, and mirrors that service's state in a seek bar, time labels, a
 * title line and play/pause buttons. onCreate gets the playlist either directly from resource
 * arrays or asynchronously through Audio280395_PlaylistManager. PlaylistManagerReceiver turns that
 * manager's broadcasts into a new playlist, and syncServicePlaylist reconciles it with whatever
 * the service already holds. onStart binds the service and registers three receivers, and onStop
 * undoes both, so live UI updates only flow between those two calls. Shuffle and repeat choices
 * live in a named SharedPreferences file and are reapplied to every new playlist; context and
 * options menus drive sound setting, sharing, caching and a track-info dialog.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Audio280395 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener
{
    // private
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private static boolean defaultEnabled = true;

    /**
     * Last text passed to setTrackTitle, kept even when the title view could not be found. It is
     * saved and restored with the instance state, and the STATE_CHANGED and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether a
     * stop should blank the title.
     */
    private String statusText;
    /**
     * Set by onToolbarSwatchReady only when the swatch colour is not opaque white, and painted
     * onto the music_controls bar.
     */
    private int toolbarColor;

    /**
     * Looked up lazily by id the first time updatePlayPauseButtons or onCreate needs it, then
     * reused.
     */
    private ImageButton pauseButton;

    /**
     * Set when playerConnection connects and cleared only in onDestroy. Clicks and broadcasts can
     * arrive before binding finishes, so nearly every method checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it back to null. ringtoneReceiver and playlistReceiver follow the same rule.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when bindService is issued and cleared together with serviceBound in onStop. This keeps
     * onStart from sending a second bind request while an earlier one has not yet connected.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set by cacheConnection. While it is null, the caching actions of the context menu start
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * True between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * Registered in onStart for the SetRingtoneService result actions and removed in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the PlaylistManager broadcasts that deliver loaded or expanded playlists and
     * errors; registered in onStart, removed in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background pass that reconciles cache entries with files on disk and with the service's
     * playback state; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoadTask cacheServiceTask;

    // runtime data
    private Playlist playlist;

    // dialogs
    View trackInfoView;
    /**
     * -1 means not yet looked up. onCreate resolves it through AppDefaults, and both share paths
     * use it to build the fallback title text.
     */
    int defaultTitleId = -1;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after layout; showTrackInfo resets it to 0 so each newly shown
     * track starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Content of track info dialog 2, filled by applyTrackInfo and saved with the instance state
     * so the dialog can be refilled without fetching again. A null or empty value hides that
     * field's heading, rule and text in onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set by the track-info context action, consumed when
     * dialog 3 is prepared, and cleared by showTrackInfo, by cancelling the progress dialog, or on
     * an asset open failure. A non-null value is saved as a parcelable so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for the track info dialog; cancelled by the progress dialog's cancel
     * listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: a live stream whose uri equals this string skips the StreamInfoTask
     * fetch and shows empty metadata. Declared volatile, so a read on any thread sees the latest
     * write.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * playlist manager. It decides whether onCreate loads through the manager, whether onStop
     * saves, and whether onRestart reloads or expands.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next onServiceConnected or refreshTrackList starts track 0; onCreate sets it
     * to false.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingInstance;

    /**
     * Found in onCreate and used afterwards without a null check by playTrackAt, the receivers and
     * the click handlers.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action's menu item. It is non-null only while the options menu contains it,
     * which happens when needRefresh is true. startRefreshAnimation swaps a ProgressBar in as its
     * action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Means "start the refresh animation once the menu item exists". startRefreshAnimation sets it
     * only when refreshMenuItem is still null, and onCreateOptionsMenu acts on it. It survives
     * recreation under the StartProgressWhenActionReady key.
     */
    private boolean progressAnimating;
    /**
     * Keeps the refresh item in the options menu. It is true for expandable playlists and is
     * restored from the instance state.
     */
    private boolean needRefresh;

    /**
     * True while track info dialog 2 should be shown with the trackInfo fields. The dialog's OK
     * button and cancel clear it, and it is saved so onCreate can tell a dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * Sound request carried across the settings screen and the permission prompt: 1 ringtone, 2
     * notification, 3 alarm, -1 none. Together with pendingTrackIndex it is reset to -1 at every
     * end of the chain, whether granted, denied or cancelled.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused with new text.
     */
    private Toast toast = null;
    /**
     * Colour of the playback controls, labels and the active shuffle/repeat indicators;
     * applyThemeColors replaces this starting value.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Colour of the inactive shuffle and repeat indicators, derived from the toolbar theme's
     * secondary colour in applyThemeColors.
     */
    private int tintColor = 0xDFFFFFFF;  // tint color for buttons, etc
    /**
     * Together with notificationAllowed, alarmAllowed and shareAllowed, controls both which
     * context menu entries are added and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink runnable applies on its next run: true means VISIBLE. Each run flips
     * it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, which Android does on the main thread, so
     * runnables posted here from track-info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 if no display was returned.
     */
    private int lastRotation = -1;

    /**
     * True between playerConnection's onServiceConnected and either onServiceDisconnected or the
     * unbind in onStop.
     */
    private boolean serviceBound = false;

    // UI elements
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime. resetBlink does nothing until this view has been found.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTotalTime.
     */
    private TextView totalTimeView;
    /**
     * Looked up lazily by setTrackTitle. onStop and playTrackAt null it, and refreshSeekBar treats
     * null as a sign to reload the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily; made visible when playback is not active for this playlist, and hidden
     * otherwise.
     */
    private ImageButton playButton;

    /**
     * Binding callback for AudioService. Once connected, it hands the UI playlist to the service
     * or adopts the service's copy, then refreshes playback controls and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder that holds a reference to its service;
            // that reference is dereferenced to reach the running AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshSeekBar();
            // A paused service stops the time label from blinking so the paused position stays
            // readable.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                stopBlink();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing queued, so it takes this screen's playlist from the
                // start with autoplay off; nothing starts playing just because the screen bound.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // No playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // The service already holds a copy of the same playlist. The UI switches to
                    // that instance and points the adapter at it, so the list and the service read
                    // from one object from here on.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // After this assignment the field and the service refer to one instance,
                        // so index changes made by the list are seen by the service too.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh requested before the service existed is carried out now by playing the
                // first track, and then the flag is cleared.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Icons follow the saved preferences rather than the playlist, so they are correct
            // even when no playlist is loaded yet.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. On connect it selects this screen's cache file; on
     * disconnect it drops the cache task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Each audio screen keeps its own cache file, named after this activity.
            cacheService.selectCache("Audio280395_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // A task tied to the cache service has nothing to work with once the service is gone.
            cacheServiceTask = null;
        }
    };

    /**
     * Relays AudioService broadcasts (state, position, now-playing text and errors) into the seek
     * bar, time labels, title and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Ignores all service broadcasts while the service is playing a different playlist, or
            // while either side is missing, so another screen's playback never changes these
            // controls.
            if (!isPlaylistActive())
            {
                return;
            }
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED".equals(action))
            {
                String value = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");
                intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws for a null or unknown string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

                switch (state)
                {
                    // Preparing counts as playing for the buttons, so the pause button shows at
                    // once. The bar and current-time label restart at 0:00, and the title comes
                    // from the service.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        resetBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    // Stopped resets the seek bar to 0:00 and shows the play button.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The title is left alone when it is null or already no_track, and is
                        // blanked otherwise. Example: stopping while "Song A" is shown sets the
                        // title to an empty string, but a screen showing no_track keeps it.
                        if ((statusText == null) || (statusText.equals(getString(R.string.no_track))))
                        {
                        }
                        else
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-reads duration and position from the service through
                    // refreshSeekBar, which also restarts the one-second progress updater.
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused shows the play button and stops the blink so the frozen position
                    // stays visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's playing or paused
                // indicator matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is used unchanged both as seek bar progress and as the value
                // formatted by TimeFormatter, so it must be in the same units as the duration set
                // as the bar's maximum in refreshSeekBar.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped is blanked when a real title is already shown. Example: text "Song B"
                // while stopped with "Song A" displayed ends as "". With no_track displayed, "Song
                // B" is shown.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    {
                    }
                    else
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the title line; a broadcast without one leaves
                // it unchanged.
                String error = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Declared for cache service broadcasts; its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Runs off the UI thread. For each item of the activity's playlist it clears stale
     * "downloaded" flags, starts queued auto-downloads, and moves playing/streaming/paused markers
     * onto the service's current item. It returns whether anything changed, so onPostExecute
     * redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio280395 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean update = false;

            // Nothing is checked unless both a playlist and a bound cache service exist.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // When cache checking is off, checkCache is false and every entry marked
                // downloaded is cleared below, whether or not the file exists.
                boolean checkCache = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Only the playlist the service is actually playing can have a current item;
                    // otherwise every comparison below is made against an empty item and nothing
                    // counts as current.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the walk between items.
                    for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isCurrent = item.isSameAs(audioItem);

                            if (activity.cacheService.contains(key))
                            {
                                CacheItem info = activity.cacheService.getItem(key);

                                // A downloaded flag survives only when checking is on and the file
                                // is found on disk. Example: with checkCache true, an entry whose
                                // file was deleted is reset to not downloaded and update becomes
                                // true.
                                if ((info.downloaded) && !(checkCache && activity.isCachedOnDisk(key)))
                                {
                                    activity.cacheService.setDownloaded(key, false);
                                    update = true;
                                }

                                CacheItem.CacheState state = info.state;
                                // With auto-download on, a queued entry is downloaded unless it is
                                // not cacheable or is a live stream. Passing false, false here
                                // differs from the context menu's download-and-play, which passes
                                // true as the last argument.
                                if ((autoCache) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isCacheable()) && (!item.type.isLiveStream()))
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // An entry left in PLAYING or STREAMING that is no longer the
                                    // service's current track is set to STOPPED, so the list no
                                    // longer shows it as active.
                                    if ((!isPlaying) || (!isCurrent))
                                    {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }

                            // This runs whether or not the cache already contains the key, so the
                            // service's current track always gets STREAMING, PLAYING or PAUSED
                            // here. A stopped service leaves it as it was.
                            if ((isPlaying) && (isCurrent))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }

                } else
                {
                    // Without a service, only the downloaded flags are reconciled, with the same
                    // disk rule as above; playback markers are left untouched.
                    for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String key = item.uri;

                            if ((activity.cacheService.contains(key)) && (activity.cacheService.getItem(key).downloaded) && !(checkCache && activity.isCachedOnDisk(key)))
                            {
                                activity.cacheService.setDownloaded(key, false);
                                update = true;
                            }
                        }
                    }

                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed because this raw AsyncTask passes Object results to onPostExecute.
            return new Boolean(update);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean) obj;

            // A cancelled task, an unchanged cache, or a missing list view leaves the rows alone.
            if ((!isCancelled()) && (result.booleanValue()) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Applies playlists produced by Audio280395_PlaylistManager. Loaded and expanded playlists get
     * the saved shuffle and repeat modes, are reconciled with the service, shown in the list and
     * passed to the service. NOT_LOADED falls back to expanding, and errors stop the refresh
     * animation when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist playlist;

                // Evaluated before the field is replaced: true when the service has no playlist
                // yet or is playing the playlist this screen had until now. Comparing after the
                // swap would test the new playlist instead.
                boolean isPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(Audio280395.this.playlist))));

                // The manager's playlist does not decide shuffle and repeat; the user's saved
                // choices are applied to it each time.
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                playlist = Audio280395_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio280395.this.playlist = playlist;
                    Audio280395.this.playlist.repeatMode = repeat;
                    Audio280395.this.playlist.shuffleMode = shuffle;

                    // Reconciles with the service before the list is refreshed, so
                    // syncServicePlaylist can carry the service's current index over to the new
                    // playlist first.
                    syncServicePlaylist(Audio280395.this.playlist);

                    refreshTrackList();
                    updateModeIcons();

                    // A freshly loaded playlist is written back through the manager's SAVE action.
                    savePlaylist();
                    // The service gets the new instance when it had none or was playing this
                    // screen's old one, so it continues from the new object.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(Audio280395.this.playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    if (audioService != null)
                    {
                        // A paused session for this playlist keeps the time label steady instead
                        // of blinking.
                        if (isPlaylistActive() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        {
                            stopBlink();
                        }
                    }
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When nothing could be loaded, the playlist is rebuilt from the resource arrays
                // through the manager's EXPAND action.
                expandPlaylist();
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist playlist;

                boolean isPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(Audio280395.this.playlist))));

                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                playlist = Audio280395_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio280395.this.playlist = playlist;
                    Audio280395.this.playlist.repeatMode = repeat;
                    Audio280395.this.playlist.shuffleMode = shuffle;

                    syncServicePlaylist(Audio280395.this.playlist);

                    refreshTrackList();
                    updateModeIcons();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(Audio280395.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion has finished, so the refresh spinner stops even when no playlist came
                // back.
                stopRefreshAnimation();
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
                // other non-null string. Only ERROR_EXPANDING has a visible effect, stopping the
                // refresh animation that expandPlaylist started.
                String value = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for SetRingtoneService results; neither recognised action changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Example: a title "T" with album "A", artist "R" and year "Y" becomes "T (A, R, Y)". A year
     * alone gives "T (Y)". With no album, artist or year there are no parentheses. Items with a
     * shareable uri get a space and their key appended. An item without a title shows only its
     * key. The result always goes through the listening_to format, so even a null item yields that
     * format with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                StringBuilder sb;

                nowPlaying = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showYear = ((year != null) && (year.length() > 0));

                if ((showAlbum) || (showArtist) || (showYear))
                {
                    nowPlaying += " (";
                    if (showAlbum)
                    {
                        nowPlaying += album;

                        if (showArtist)
                        {
                            nowPlaying += ", " + artist;
                        }

                        if (showYear)
                        {
                            sb = new StringBuilder();
                            sb.append(nowPlaying).append(", ").append(year);
                            nowPlaying = sb.toString();
                        }
                    } else if (showArtist)
                    {
                        nowPlaying += artist;

                        if (showYear)
                        {
                            sb = new StringBuilder();
                            sb.append(nowPlaying).append(", ").append(year);
                            nowPlaying = sb.toString();
                        }
                    } else if (showYear)
                    {
                        sb = new StringBuilder();
                        sb.append(nowPlaying).append(year);
                        nowPlaying = sb.toString();
                    }
                    nowPlaying += ")";
                }

                if (item.hasUri())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else
            {
                String key = item.uri;
                if ((key != null) && (key.length() > 0))
                {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * True for any non-null string that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new. A false result makes onPrepareDialog show empty metadata instead
     * of starting a StreamInfoTask.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the key is non-empty, and the path it gives for
     * that key exists on disk. CacheSyncTask calls this from its background thread for every
     * cached entry.
     */
    private boolean isCachedOnDisk(String key)
    {
        return (cacheService != null) && (key != null) && (key.length() > 0) && new File(cacheService.getFilePath(key)).exists();
    }

    // clear the track info task
    void resetTrackInfo()
    {
        trackInfoTask = null;
    }

    // show the track info text from its top
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    // clear the item whose track info was requested
    void clearTrackInfoItem()
    {
        pendingItem = null;
    }

    /**
     * Finishes a track-info fetch. It drops the task and the pending item at once, so a state save
     * from then on no longer records a fetch in progress. The dialog work is then posted to the UI
     * thread through handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards progress dialog 3 rather than just hiding it, so the
                    // next showDialog(3) recreates it and onPrepareDialog starts a fresh fetch.
                    removeDialog(3);
                    // The fields must be filled before showDialog(2), because onPrepareDialog
                    // reads them to fill the dialog.
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the trackInfo fields for dialog 2. Without metadata only the item title is used. With
     * metadata the stream's song title is appended after a blank line and a block of server
     * statistics is built. Artist, album and year are always cleared, so dialog 2 hides those
     * rows.
     */
    private void applyTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // The comparison with StreamMetadata.empty() is by reference, so it matches only when the
        // same empty object is passed, as onPrepareDialog does for a stream that isNewHtml
        // rejects.
        if ((metadata == null) || (metadata == StreamMetadata.empty()))
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else
        {
            // Lines are joined with the platform line separator.
            String crlf = System.getProperty("line.separator");
            StringBuilder sb;

            // Example: item title "Radio X" and song title "Tune" give "Radio X", a blank line,
            // then "Tune". An empty song title leaves just "Radio X".
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
            } else
            {
                trackInfoTitle = item.title;
            }

            sb = new StringBuilder();
            // A non-zero metadata status reads as online and zero as offline. The following lines
            // add current/unique, peak and maximum listener counts and the bitrate, each formatted
            // through its string resource.
            sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(crlf).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            sb.append(crlf).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            sb.append(crlf).append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            sb.append(crlf).append(getString(R.string.metadata_bitrate, metadata.bitrate));

            trackInfoShoutcast = sb.toString();
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Below API 23 there is no separate write-settings grant, so the check is skipped and true is
     * returned. From Android M on, Settings.System.canWrite gives the answer.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
     * false. A false result hides the ringtone menu entry and makes setSoundFromItem refuse to set
     * a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * After the superclass's delayed-ad work, a content ad is loaded into contentAdLayout, the
     * same container onCreate fills.
     */
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Before the options menu exists there is no item to animate, so the request is remembered in
     * progressAnimating and onCreateOptionsMenu starts the animation later. Once the item exists,
     * a ProgressBar becomes its action view and the pending flag is cleared.
     */
    private void startRefreshAnimation()
    {
        progressAnimating = (refreshMenuItem == null);
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
        }
    }

    /**
     * Restores the normal refresh icon and clears any pending start request, so a later menu
     * creation does not start the spinner again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressAnimating = false;
    }

    /**
     * Named preferences file shared by every instance of this activity, holding the shuffle and
     * repeat modes. The list position and playback snapshot live in the activity-scoped
     * getPreferences store instead.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only when the service and the UI playlist both exist and the service's playlist is the
     * same playlist as this screen's. Most controls use it to decide between commanding the
     * service and acting locally.
     */
    private boolean isPlaylistActive()
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Falls back to SEQUENTIAL when the key is absent. Enum.valueOf never returns null, so the
     * fallback below the lookup runs only when getAppPreferences returns null; an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode result = null;

        if (prefs != null)
        {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null)
        {
            result = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return result;
    }

    /**
     * Applies a shuffle mode to the UI playlist, then to the service's playlist, updates the icon,
     * persists the choice and optionally shows a toast. Callers pass a message only for button
     * taps; the menu passes null, so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;

            // Shuffling happens whenever SHUFFLE is chosen, even if it was already on, so each
            // choice produces a new order.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                // The UI playlist has just been reshuffled, so the service copy is shuffled only
                // when hasSameOrder reports that its order differs from the UI playlist's. A
                // shared instance therefore is not shuffled twice.
                boolean sameTracks = (playlist != null) && (servicePlaylist.hasSameOrder(playlist));

                if (!sameTracks)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffle);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                // commit writes synchronously, so the new mode is stored before updateModeIcons or
                // getSavedShuffleMode read it again.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Same lookup as getSavedShuffleMode, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode result = null;

        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null)
        {
            result = (playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return result;
    }

    /**
     * Sets the repeat mode on both the service and the UI playlist, since the two can be different
     * objects, then updates the icon and stores the mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }

        updateRepeatIcon(repeat);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Asks the playlist manager service to write the current playlist to this screen's JSON file.
     * The playlist is not put into the intent; it is handed over through setCurrentPlaylist just
     * before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.action.SAVE", null, this, Audio280395_PlaylistManager.class);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280395_playlist.json");
        Audio280395_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a LOAD of this screen's JSON playlist file. maxAge is passed as MAX_AGE_MILLISECS;
     * callers pass 86400000 (24 hours) or 0. The outcome is expected through the PlaylistManager
     * broadcasts that PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.action.LOAD", null, this, Audio280395_PlaylistManager.class);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280395_playlist.json");
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Gives the service the UI playlist while keeping the service's place in it. If the service
     * holds a different playlist (isSameAs is false), the method returns without touching the
     * service. Otherwise the UI playlist takes over the service's current index and playback state
     * before replacing the service's copy.
     */
    private void syncServicePlaylist(Playlist uiPlaylist)
    {
        if ((audioService != null) && (uiPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            // With no service playlist, the UI playlist is handed over directly with no index or
            // state copied.
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                // isEqualTo is checked against the playlist field, not the uiPlaylist
                // argument. Every caller in this class passes that field, so for them the two are
                // the same.
                if (!servicePlaylist.isEqualTo((Object)playlist))
                {
                    // Same playlist identity but different content: the UI copy takes the
                    // service's position before it replaces the service's copy.
                    if (servicePlaylist.isSameAs(uiPlaylist))
                    {
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only if the item at that index is the
                        // service's current item. Example: index 2 but the service is playing an
                        // item now stored elsewhere, so the item is searched for in the UI
                        // playlist instead.
                        boolean sameIndex = (index != -1) && (AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()));

                        if (!sameIndex)
                        {
                            AudioItem item = audioService.getCurrentItem();

                            if (item != null)
                            {
                                // The item is matched first as an object and then by uri. A
                                // reloaded playlist can hold new item objects for the same tracks,
                                // so the uri lookup still finds them.
                                index = uiPlaylist.indexOf(item);

                                if (index == -1)
                                {
                                    index = uiPlaylist.indexOfUri(item.uri);
                                }
                            } else
                            {
                                index = -1;
                            }
                        }

                        // An index of -1, or one outside the UI playlist, leaves the UI playlist's
                        // current index unchanged.
                        if (uiPlaylist.isValidIndex(index))
                        {
                            uiPlaylist.setCurrentIndex(index);
                        }
                    } else
                    {
                        // The service is playing some other playlist; it keeps that playlist and
                        // its state.
                        return;
                    }
                }

                // The playback state is copied so list rows show the service's playing or paused
                // state on the new instance.
                uiPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist. startIndex is reset to 0 on every
            // handover here, just as at the other setPlaylist calls.
            audioService.setPlaylist(uiPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException; setSoundFromItem is only called with the three RingtoneManager
     * constants.
     */
    private String getSoundTypeName(int type)
    {
        int name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(name);
    }

    /**
     * Checks preconditions in order: external storage mounted, a playlist present, a valid item at
     * the position, not a live stream, and telephony present for ringtones. Each failure shows a
     * long toast naming the problem. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the sound type.
     */
    private void setSoundFromItem(int position, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range position yields null instead of an exception, and the user sees
                // the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    // Live streams have no fixed file to use as a sound, so they are refused for
                    // every sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        // Ringtones need telephony; notification and alarm sounds are still
                        // allowed on devices without it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        // The playlist folder travels with the item, so the service can locate the
                        // item's file relative to that folder.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The result depends on parentChecker with the "material" argument.
     */
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio280395_activity_title);
    }

    /**
     * Class names of the activities that count as parents, taken from the activity_000_classes
     * array.
     */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Finds the total-time label on first use and then reuses it; a missing view makes the call a
     * no-op.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup pattern for the current-time label. The view found here is also the one
     * resetBlink and the blink runnable act on.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text survives into the saved state
     * even when the view does not exist yet.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Re-finds the seek bar if onStop dropped it, then shows position 0 and 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Stores the first fully visible row in the activity preferences, which refreshTrackList reads
     * to scroll back. It also stores the playlist's state name and current index. When no row is
     * fully visible, NO_POSITION is stored as 0, so the list reopens at the top. Nothing is
     * written before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    Playlist currentPlaylist = playlist;

                    if (currentPlaylist != null)
                    {
                        // Both values are written only when a playlist exists; otherwise the
                        // previous values stay in the store.
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Called when playback pauses, and on connect or playlist load while paused, so the position
     * stays readable.
     */
    private void stopBlink()
    {
        if (blinker != null)
        {
            blinker.stop();
        }
    }

    /**
     * Called on preparing, playing and stopped. It restarts the blink controller and forces the
     * time label visible, so the runnable's last INVISIBLE toggle is undone. Nothing happens until
     * the time view has been looked up.
     */
    private void resetBlink()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the control colour and the indicator tint, then applies them to each control that
     * exists. Opaque white (0xFFFFFFFF, which as an int is -1) means "no colour given", so
     * onCreate's call with -1 takes the primary colour of the toolbar_theme attribute. If that
     * attribute is missing, the colour already in themeColor is kept.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor != 0xFFFFFFFF)
        {
            this.themeColor = themeColor;
        } else
        {
            // A resource id of 0 means the theme has no toolbar_theme attribute.
            int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resid != 0)
            {
                this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, resid));
            }
        }

        // Starts from themeColor, so without a toolbar theme the indicators get the same colour as
        // the buttons.
        tintColor = this.themeColor;
        int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resid != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, resid), this.themeColor);
        }

        ImageView tintView;

        // Play, pause, previous and next icons and the time and title labels use themeColor.
        // Shuffle and repeat use tintColor, which updateShuffleIcon and updateRepeatIcon treat as
        // the inactive colour.
        tintView = (ImageView)findViewById(R.id.play);
        if (tintView != null)
        {
            tintView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        tintView = (ImageView)findViewById(R.id.pause);
        if (tintView != null)
        {
            tintView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView labelView;
        labelView = (TextView)findViewById(R.id.track_title);
        if (labelView != null)
        {
            labelView.setTextColor(this.themeColor);
        }

        labelView = (TextView)findViewById(R.id.time_current);
        if (labelView != null)
        {
            labelView.setTextColor(this.themeColor);
        }

        tintView = (ImageView)findViewById(R.id.prev);
        if (tintView != null)
        {
            tintView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        tintView = (ImageView)findViewById(R.id.next);
        if (tintView != null)
        {
            tintView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        tintView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (tintView != null)
        {
            tintView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        tintView = (ImageView)findViewById(R.id.indicator_repeat);
        if (tintView != null)
        {
            tintView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        labelView = (TextView)findViewById(R.id.time_total);
        if (labelView != null)
        {
            labelView.setTextColor(this.themeColor);
        }
    }

    // ============================================================================================
    // Save/restore instance state
    // ============================================================================================

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the track-info dialog data, the pending fetch item, refresh flags and the title
        // text, so onCreate can rebuild the same state after recreation.
        super.onSaveInstanceState(outState);

        // A fetch in progress is recorded by saving its item. On recreation onCreate restores it
        // into pendingItem and treats track info as active.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog's scroll view only while the dialog is
        // showing. Otherwise no TrackInfoScrollY key is written and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // progressAnimating is saved, not whether the spinner is visible, so a recreated screen
        // starts the spinner once its menu item exists.
        outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * An opaque white primary colour leaves the controls bar as it is; any other colour becomes
     * its background. The text colour is passed on to applyThemeColors, where white again means
     * "take the toolbar theme's colour".
     */
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        if (primaryColor != 0xFFFFFFFF)
        {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Loads audio_main; onCreate later inflates music_controls into its view stub.
     */
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    protected void onUserLeaveHint()
    {
    }

    /**
     * Only expandable playlists react to a restart. The ad is refreshed, and the manager's stored
     * status decides the next step: EXPANDED triggers a new expansion, and SAVED triggers a load
     * that accepts a saved playlist up to 86400000 ms (24 hours) old. Any other status does
     * nothing.
     */
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio280395_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither a bind has completed nor one is already pending.
        // BIND_AUTO_CREATE creates the service if needed, and the intent carries the START action
        // with player type 0.
        if ((!serviceBound) && (!serviceBindRequested))
        {
            serviceBindRequested = true;
            Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered only if the matching field is null. onStop
        // unregisters them and nulls the fields, so each onStart/onStop pair registers and
        // unregisters each receiver once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter, so a broadcast is delivered only if its
            // intent has no categories or only that one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the seek bar up to date with the service, if it is already connected.
        refreshSeekBar();
    }

    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list position and playback snapshot are written on every pause, so they are current even
     * if the process is later killed.
     */
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds the player service and unregisters every receiver. It also drops the cached title
     * and seek bar views and stops the refresh spinner. Broadcasts arriving after this are not
     * received by this activity.
     */
    protected void onStop()
    {
        super.onStop();

        if ((playlistExpandable) && (!Audio280395_PlaylistManager.isSaving(this)))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only a completed binding; serviceBindRequested is cleared alongside it so the
        // next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These two cached views are dropped so they are looked up again on the next use. A null
        // trackTitleView also makes refreshSeekBar reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels an outstanding track-info fetch and clears the pending item, so a finished task has
     * no request left to complete. audioService is released only here.
     */
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    // ============================================================================================
    // Custom non-configuration instance retention
    // ============================================================================================

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // ============================================================================================
    // Options menu
    // ============================================================================================

    private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
    {
        // SHUFFLE keeps the current drawable and tints it with themeColor as the active colour.
        // SEQUENTIAL and any other value restore the plain shuffle drawable in tintColor.
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            switch (shuffle)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat indicator: OFF shows the repeat icon in tintColor, ALL_TRACKS shows it in themeColor,
     * and ONE_TRACK switches to the repeat-one drawable in themeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeat)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows exactly one of play and pause. "Playing" counts only when this screen's playlist is
     * the one the service holds. Example: the service playing another screen's playlist leaves the
     * play button visible here, even if true was passed.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlaylistActive();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both icons come from the stored preferences, so they reflect the user's last choice even
     * before a playlist or the service exists.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Inflates the audio options menu. It pins the share action with its icon or removes it, and
     * keeps the refresh action only for expandable playlists. If a refresh was started before the
     * menu existed, the spinner starts now that the item is available.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is reassigned on every menu creation, so the animation helpers always
        // act on the item currently in the menu.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressAnimating)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument variant receives the inflater and the menu with false as
        // its last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the stored modes each time the
     * menu opens. Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the Off entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null)
            {
                shuffleMenuItem = shuffleSubMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null)
                {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                int modeItem = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        modeItem = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        modeItem = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                repeatMenuItem = repeatSubMenu.findItem(modeItem);
                if (repeatMenuItem != null)
                {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * Step one of the sound chain when write-settings is not yet granted. The pending type and
     * index are stored, and on OK the system write-settings screen for this app's package is
     * opened with request code 50, which onActivityResult resumes from. Cancel or back clears the
     * pending request.
     */
    private void requestSettingsThenSound(int type, int index)
    {
        pendingSoundType = type;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Maps sound type 1, 2 or 3 to the RingtoneManager ringtone, notification or alarm type. Any
     * other value does nothing, and the pending request is cleared either way.
     */
    private void applySound(int soundType, int index)
    {
        switch (soundType)
        {
            case 1:
                setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // bad value
                // nothing to do
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Step two of the sound chain: write access to external storage. The sound type (1 to 3) is
     * the permission request code, so onRequestPermissionsResult can tell which sound was
     * requested. The track index waits in pendingTrackIndex meanwhile.
     */
    private void applySoundWithPermission(int soundType, int index)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, the explanation dialog comes first,
            // and only its OK button sends the system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingSoundType is read when the button is pressed; it still
                                // holds the soundType stored at the top of this method unless
                                // something reset it meanwhile.
                                ActivityCompat.requestPermissions(Audio280395.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;

                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else
        {
            // Permission is already granted, so the sound is applied at once and applySound clears
            // the pending fields.
            applySound(soundType, index);
        }
    }

    /**
     * Request codes 1, 2 and 3 are the sound types set by applySoundWithPermission. A grant sets
     * that sound for pendingTrackIndex; a denial or an empty result array does nothing. Other
     * codes go to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clean up regardless of outcome
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request 50 is the return from the write-settings screen opened by requestSettingsThenSound.
     * If writing is now allowed and a request is still pending, the chain continues with the
     * storage permission step; if not, the pending request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1))
                {
                    applySoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else
            {
                // Clean up
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds managed dialogs: 3 is the indeterminate "getting track info" progress dialog, and 2
     * is the track info view. The content of both is supplied later in onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so a later track-info request creates and prepares it again.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;

            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState look up its children directly.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder info_dialog_builder = new AlertDialog.Builder(this);
                info_dialog_builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
                info_dialog_builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Both OK and cancel clear the flag, so onSaveInstanceState no longer
                        // records the dialog as open.
                        showingTrackInfo = false;
                    }
                });
                info_dialog_builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = info_dialog_builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Preparing dialog 3 is the point where the
     * track-info fetch starts, chosen by item type; its result returns through the callbacks to
     * showTrackInfo.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleText;

                        titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                        {
                            // A null or empty title shows the track_has_no_title text.
                            titleText.setText((trackInfoTitle == null) || (trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                        }

                        View child, sibling;

                        // Each optional field has a heading, a divider line and a text view. All
                        // three are shown when the field has text and hidden (GONE) otherwise, and
                        // the same pattern repeats for album, year, stream statistics and
                        // description.
                        sibling = trackInfoView.findViewById(R.id.artist_heading);
                        child = trackInfoView.findViewById(R.id.artist_line);
                        titleText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (sibling != null)
                            {
                                sibling.setVisibility(View.VISIBLE);
                            }
                            if (child != null)
                            {
                                child.setVisibility(View.VISIBLE);
                            }
                            if (titleText != null)
                            {
                                titleText.setText(trackInfoArtist);
                                titleText.setVisibility(View.VISIBLE);
                            }
                        } else
                        {
                            if (sibling != null)
                            {
                                sibling.setVisibility(View.GONE);
                            }
                            if (child != null)
                            {
                                child.setVisibility(View.GONE);
                            }
                            if (titleText != null)
                            {
                                titleText.setVisibility(View.GONE);
                            }
                        }

                        sibling = trackInfoView.findViewById(R.id.album_heading);
                        child = trackInfoView.findViewById(R.id.album_line);
                        titleText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (sibling != null)
                            {
                                sibling.setVisibility(View.VISIBLE);
                            }
                            if (child != null)
                            {
                                child.setVisibility(View.VISIBLE);
                            }
                            if (titleText != null)
                            {
                                titleText.setText(trackInfoAlbum);
                                titleText.setVisibility(View.VISIBLE);
                            }
                        } else
                        {
                            if (sibling != null)
                            {
                                sibling.setVisibility(View.GONE);
                            }
                            if (child != null)
                            {
                                child.setVisibility(View.GONE);
                            }
                            if (titleText != null)
                            {
                                titleText.setVisibility(View.GONE);
                            }
                        }

                        sibling = trackInfoView.findViewById(R.id.year_heading);
                        child = trackInfoView.findViewById(R.id.year_line);
                        titleText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (sibling != null)
                            {
                                sibling.setVisibility(View.VISIBLE);
                            }
                            if (child != null)
                            {
                                child.setVisibility(View.VISIBLE);
                            }
                            if (titleText != null)
                            {
                                titleText.setText(trackInfoYear);
                                titleText.setVisibility(View.VISIBLE);
                            }
                        } else
                        {
                            if (sibling != null)
                            {
                                sibling.setVisibility(View.GONE);
                            }
                            if (child != null)
                            {
                                child.setVisibility(View.GONE);
                            }
                            if (titleText != null)
                            {
                                titleText.setVisibility(View.GONE);
                            }
                        }

                        sibling = trackInfoView.findViewById(R.id.shoutcast_heading);
                        child = trackInfoView.findViewById(R.id.shoutcast_line);
                        titleText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (sibling != null)
                            {
                                sibling.setVisibility(View.VISIBLE);
                            }
                            if (child != null)
                            {
                                child.setVisibility(View.VISIBLE);
                            }
                            if (titleText != null)
                            {
                                titleText.setText(trackInfoShoutcast);
                                titleText.setVisibility(View.VISIBLE);
                            }
                        } else
                        {
                            if (sibling != null)
                            {
                                sibling.setVisibility(View.GONE);
                            }
                            if (child != null)
                            {
                                child.setVisibility(View.GONE);
                            }
                            if (titleText != null)
                            {
                                titleText.setVisibility(View.GONE);
                            }
                        }

                        sibling = trackInfoView.findViewById(R.id.description_heading);
                        child = trackInfoView.findViewById(R.id.description_line);
                        titleText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (sibling != null)
                            {
                                sibling.setVisibility(View.VISIBLE);
                            }
                            if (child != null)
                            {
                                child.setVisibility(View.VISIBLE);
                            }
                            if (titleText != null)
                            {
                                titleText.setText(trackInfoDescription);
                                titleText.setVisibility(View.VISIBLE);

                                // The scroll position is restored only in the description branch,
                                // the part that can grow long. Posting defers scrollTo until after
                                // the dialog has been laid out, so the offset is not clamped
                                // against an empty view.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else
                        {
                            if (sibling != null)
                            {
                                sibling.setVisibility(View.GONE);
                            }
                            if (child != null)
                            {
                                child.setVisibility(View.GONE);
                            }
                            if (titleText != null)
                            {
                                titleText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                // The fetch needs a pending item; without one, an error task is posted to handler
                // instead.
                if ((pendingItem != null))
                {
                    AudioItem audioItem = pendingItem;

                    if (audioItem.type.isLiveStream())
                    {
                        // Live streams are queried with a StreamInfoTask on their uri. A uri equal
                        // to lastBadHtml skips the query and the dialog opens with empty metadata.
                        if (isNewHtml(audioItem.uri))
                        {
                            pendingItem = audioItem;
                            StreamInfoTask infoTask = new StreamInfoTask(new AudioTrackCallback(this, audioItem));
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{audioItem.uri});
                        } else
                        {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else
                    {
                        // Non-stream items get a TrackInfoLoadedHandler callback, and the asset or
                        // uri branch below picks the task that reads the item.
                        pendingItem = audioItem;
                        TrackInfoLoadedHandler callback = new TrackInfoLoadedHandler(this, audioItem);

                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String assetUri = audioItem.uri;
                                // Assets in a playlist folder are opened by relative path.
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    assetUri = folder + "/" + assetUri;
                                }
                                // openFd runs here on the UI thread before the task starts; only
                                // reading the descriptor happens in the background.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                                // When the asset cannot be opened, the fetch is abandoned and a
                                // TrackInfoFallbackTask is posted for the item instead.
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new TrackInfoFallbackTask(this, audioItem));
                                }
                            }
                        } else
                        {
                            // Items that are not assets are read from their uri by an
                            // ItemInfoTask.
                            ItemInfoTask task = new ItemInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else
                {
                    if (handler != null)
                    {
                        handler.post(new Audio280395_TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * The item id is the track position given to menu.add in onCreateTrackContextMenu; -1 goes to super.
     * Groups 1–3 set sounds, 4 shares, 6 shows track info, and the nested switch handles groups
     * 11–19.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // Groups 1 to 3 set a sound. Without write-settings access, requestSettingsThenSound
            // asks for it first; otherwise the chain goes straight to the storage permission step.
            // The id passed along is the track position.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        applySoundWithPermission(1, id);
                    } else
                    {
                        requestSettingsThenSound(1, id);
                    }
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        applySoundWithPermission(2, id);
                    } else
                    {
                        requestSettingsThenSound(2, id);
                    }
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        applySoundWithPermission(3, id);
                    } else
                    {
                        requestSettingsThenSound(3, id);
                    }
                }
                break;
            // Shares the tapped track with a plain-text ACTION_SEND. A missing playlist or item
            // shows a toast and sends nothing.
            case 4:
                if (shareAllowed)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            String nowPlaying = buildNowPlayingText(audioItem);

                            // buildNowPlayingText always returns the listening_to format, so this
                            // fallback to the app title applies only when that formatted text
                            // comes out empty.
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, AppDefaults.getTitle(this, defaultTitleId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else
                        {
                            Toast.makeText(Audio280395.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(Audio280395.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Track info is requested by storing the item and showing progress dialog 3; the fetch
            // itself starts when that dialog is prepared.
            case 6:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null)
                    {
                        item2.type.isLiveStream();
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            default:
                // The remaining groups are checked again here. Groups 14 and 15 play the track,
                // and group 11 with a cacheable non-stream item leaves this inner switch with
                // break. These paths reach the analytics-name calls after the switch and return
                // true; the other cases return directly.
                switch (item.getGroupId())
                {
                    case 14:
                    case 15:
                        playTrackAt(id);
                        break;
                    // Pause is sent only when the tapped row is the service's current track in
                    // this screen's playlist; any other row is ignored.
                    case 16:
                        if ((audioService != null) && (playlist != null))
                        {
                            boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id));
                            if (isCurrent)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        return true;
                    case 17:
                        if ((audioService != null) && (playlist != null))
                        {
                            boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id));
                            if (isCurrent)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        return true;
                    // The current track is rewound in the service and its cached progress reset to
                    // 0. A different row only has its cached progress reset, which needs the cache
                    // service. The list is redrawn only if something changed.
                    case 18:
                        if ((audioService != null) && (playlist != null))
                        {
                            boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(id));
                            boolean refresh = false;
                            if (isCurrent)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getUri(id), 0);
                                }
                                refresh = true;
                            } else if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                refresh = true;
                            }
                            if (refresh)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    // Download and then play; the item must be cacheable and not a live stream.
                    // Without a bound cache service the DOWNLOAD action is sent as an intent with
                    // AUTOPLAY true.
                    case 11:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true);
                                } else
                                {
                                    Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                break;
                            }
                        }
                        return true;
                    // Same as group 11 but downloads without playing: the direct call passes false
                    // as its last argument and the intent carries AUTOPLAY false.
                    case 12:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, false);
                                } else
                                {
                                    Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        return true;
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback as there is for downloading or deleting.
                    case 13:
                        if ((playlist != null) && (cacheService != null))
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        return true;
                    // Deletes the cached file for the item, directly or, when the cache service is
                    // not bound, through the DELETE intent action.
                    case 19:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                } else
                                {
                                    Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
        }

        return true;
    }

    // ============================================================================================
    // Handle options menu actions
    // ============================================================================================

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only branches that set handled to true consume the item. The shuffle entries leave it
        // false, so after changing the mode they also pass the item to the superclass. Repeat
        // entries count as handled only when a playlist exists.
        boolean handled = false;

        switch (item.getItemId())
        {
            // The scroll position is saved before the playlist is rebuilt, so refreshTrackList can
            // scroll back once the EXPANDED broadcast brings the new playlist.
            case R.id.refresh:
            {
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The service's now-playing text is used unless it is empty or "no track"; items with a
            // shareable uri also get their key. Without a service track, the UI playlist's current
            // item is used.
            // The app title is the last fallback.
            case R.id.share:
            {
                String nowPlaying = "";

                // A prepared service supplies the text. The no_track placeholder and empty text
                // are skipped, so only the uri is appended, when the item has a shareable one.
                if ((audioService != null) && (audioService.isPrepared()))
                {
                    String text = audioService.getNowPlayingText();

                    if ((text != null) && (text.length() > 0) && (!text.equals(getString(R.string.no_track))))
                    {
                        nowPlaying = getString(R.string.listening_to, text);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.hasUri()))
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Without a prepared service, the UI playlist's current item is described with
                    // buildNowPlayingText, the same builder the context menu share uses.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppDefaults.getTitle(this, defaultTitleId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The stop command goes to the service, whichever playlist it is playing.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Builds the long-press menu for a row. Every entry uses the row position as its item id,
     * which onContextItemSelected reads back. The info entry is added only when the item exists,
     * and ringtone only on devices with telephony. An invalid position produces an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneAllowed) && (hasTelephony()))
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reuses one Toast object, replacing its text before each show; null or empty text shows
     * nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // ============================================================================================
    // Track selection / deletion
    // ============================================================================================

    @Override
    public void onTrackSelected(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track in the UI playlist, gives the whole playlist to the service and sends a
     * play command with the track index. Without a service nothing plays, although the UI index
     * has already moved. The adapter must have an item at the position, since a null track also
     * stops the play command.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is used without a null check, so this must not run before onCreate has set
        // it.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

        if (track != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached title view makes the next refreshSeekBar fetch the
                // now-playing title from the service.
                trackTitleView = null;
                // When not bound, the same play intent is used to bind; onServiceConnected then
                // refreshes the controls. When already bound, the seek bar is refreshed at once.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else
                {
                    refreshSeekBar();
                }
            }
        }
    }

    // ============================================================================================
    // Refresh
    // ============================================================================================

    private void expandPlaylist()
    {
        // Asks the playlist manager to rebuild the playlist from the four resource arrays and save
        // it afterwards. The shell playlist published first carries the playlist id, the saved
        // shuffle and repeat modes and this class name. The result returns as an EXPANDED
        // broadcast, and the refresh spinner runs until then.
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280395.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio280395_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio280395/playlist_762122_643747_280395";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();
        // As with savePlaylist, the playlist reaches the manager through the static setter rather
        // than the intent.
        Audio280395_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280395_track_files);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280395_track_titles);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio280395_track_descriptions);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280395_track_types);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280395_playlist.json");
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Inflates the control bar, wires click listeners and the list, restores saved dialog and
     * refresh state, and then decides how the playlist is obtained. It loads through the manager
     * for expandable playlists, builds directly from resources otherwise, and only updates flags
     * when a load is already in progress. Theme colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio280395_activity_title);

        // setInflatedId(NO_ID) keeps the inflated layout's own id instead of replacing it with the
        // stub's id. If inflation returns null, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The list is built with a LinearLayoutManager that savePlaybackState and refreshTrackList
        // use for the saved scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1)
        {
            defaultTitleId = AppDefaults.getDefaultTitleId(this);
        }

        // true when the track info dialog was showing or being loaded
        boolean trackInfoActive;

        // Restores what onSaveInstanceState wrote. A restored pendingItem marks track info as
        // active even when the dialog itself was not showing, which changes the load age chosen
        // below.
        if (savedInstanceState != null)
        {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service reconnects and supplies a fresh
            // one.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoActive = false;
        }

        refreshPending = false;

        // If the manager is already loading, for example after a rotation during a load, no new
        // request is sent and its broadcast is awaited.
        if (!Audio280395_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio280395_track_types, R.array.Audio280395_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // Example: a fresh start with no track info open loads with max age 86400000 (24
                // hours). A restored screen whose track info dialog was open or being fetched
                // passes 0 instead.
                loadPlaylist(((!showingTrackInfo) && (!trackInfoActive)) ? 86400000L : 0L);
            } else
            {
                // A playlist that needs no expansion is built on the spot from the four resource
                // arrays, with the saved modes, and shown immediately without any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio280395/playlist_762122_643747_280395";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio280395_track_files, R.array.Audio280395_track_titles, R.array.Audio280395_track_descriptions, R.array.Audio280395_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else
        {
            // The flags are computed here only on a fresh start; a recreated activity keeps the
            // values restored above.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio280395_track_types, R.array.Audio280395_track_files);
            }

            // A running expansion shows the spinner. The menu item does not exist yet, so this
            // only sets progressAnimating for onCreateOptionsMenu.
            if (Audio280395_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 is 0xFFFFFFFF, the "no colour given" value, so the colours come from the toolbar
        // theme.
        applyThemeColors(-1);
    }

    /**
     * Installs or updates the list adapter with the current playlist and scrolls to the row stored
     * by savePlaybackState, or row 0 if none was stored. A pending refresh plays track 0 when the
     * service is stopped, or paused on a different playlist. Example: paused on this same playlist
     * leaves playback alone but still clears the flag.
     */
    private void refreshTrackList()
    {
        int position;

        if (recyclerView == null)
        {
            return;
        }

        // Set adapter
        if (recyclerView.getAdapter() == null)
        {
            // The adapter receives this activity three times, presumably as context and as the
            // selection and menu listeners it implements.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio280395));
        } else
        {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            position = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        if (refreshPending)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                boolean play = ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrent)));

                if (play)
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Re-finds the seek bar every time, then enables it only while this screen's playlist is
     * active. From a prepared service it loads duration, position, total time and, if the title
     * view is not cached, the title. While the service is playing it schedules progressUpdater one
     * second later. A position or duration of -1 is shown as 0:00.
     */
    private void refreshSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService == null) || (!isPlaylistActive()))
            {
                seekBar.setEnabled(false);
            } else
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after onStop or playTrackAt, and that triggers the
                    // title reload from the service here.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    // The updater is scheduled only while playing, and it keeps rescheduling
                    // itself only while the service still reports playing.
                    if (audioService.isPlaying())  // not paused or stopped
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }

                // For user scrolling
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            // The service is asked to seek only when it holds this screen's
                            // playlist, but the time label follows the user's drag either way.
                            if (isPlaylistActive())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // Button visibility is refreshed with the service's current playing flag, again
                // subject to isPlaylistActive.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Handles the control bar buttons. Play hands the playlist to the service and plays the
     * current index. Previous and next command the service when it holds this playlist, and
     * otherwise move the UI playlist's index locally. Shuffle toggles and repeat cycles through
     * its modes, each with a toast.
     */
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A missing playlist sends track index 0.
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null)
                {
                    // Nothing is playing this playlist, so only the UI index moves and the rows
                    // are redrawn; no sound starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle)
            {
                // Toggles from the stored mode rather than the playlist's, so the button works
                // even before a playlist exists.
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeat = getSavedRepeatMode();

                // Each tap moves to the next mode, in the order OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, with a toast naming the new mode.
                switch (repeat)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // handlers
    private Runnable progressUpdater = new Runnable()
    {
        // Runs on the UI thread through seekBar.postDelayed. It copies the service position into
        // the bar and the current-time label, then reposts itself one second later as long as the
        // service is playing. A position of -1 shows 0:00. Once playback stops, the chain ends
        // until refreshSeekBar starts it again.
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int playerPosition = audioService.getPosition();
                    if (playerPosition != -1)
                    {
                        seekBar.setProgress(playerPosition);
                        setCurrentTime(TimeFormatter.format(playerPosition));
                    }
                    else
                    {
                        seekBar.setProgress(playerPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The runnable toggles the current-time label. Starting from blinkOn false, the first run
     * hides it, the next shows it, and so on. It does nothing until setCurrentTime has found the
     * view.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

}
