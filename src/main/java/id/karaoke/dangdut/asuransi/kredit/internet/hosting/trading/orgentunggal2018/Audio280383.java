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
import android.graphics.Color;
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

/**
 * The activity is its own click listener for the control buttons and its own track select and
 * track menu listener, because refreshPlaylistView passes this for all three roles when it builds
 * the TrackListAdapter, so row taps and row context menus come back to onTrackSelected and
 * onCreateTrackContextMenu.
 */
public class Audio280383 extends AndromoActivity implements
        View.OnClickListener,
        TrackListAdapter.TrackSelectListener,
        TrackListAdapter.TrackMenuListener {

    private static boolean firstRun = true;

    /**
     * Each receiver field is null while unregistered; onStart creates and registers a receiver
     * only when its field is null and onStop unregisters it and sets it back to null, so each is
     * registered at most once per start.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private boolean retainingInstance;
    /**
     * True when the track types and files resources allow the playlist to be expanded; it decides
     * in onCreate between loading through the playlist manager and building from resources, and
     * onRestart and onStop act only when it is set. It is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that showRefreshProgress ran before the options menu existed, so
     * onCreateOptionsMenu can put the spinner on the refresh item once that item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes the item
     * and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The screen's playlist; onServiceConnected may replace it with the service's own object when
     * both are the same list, so after that the two share one object and its current index and
     * modes.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection or playlist view refresh plays track 0 and then
     * clears the flag; onCreate starts it as false.
     */
    private boolean refreshPending;
    /**
     * The refresh action item, null until onCreateOptionsMenu finds it or whenever
     * needRefreshAction is false; the spinner helpers only touch it when non-null.
     */
    private MenuItem refreshMenuItem;

    /**
     * The title, time and seek views are looked up lazily by their setters; onStop clears
     * titleView and seekBar so they are found again after the next start.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the one
     * shown instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Both tints start with the same ARGB value and are recomputed by applyThemeColors;
     * defaultTint colours the transport controls and texts, activeTint the shuffle and repeat
     * indicators.
     */
    private int defaultTint = 0xdfffffff;
    private int activeTint = 0xdfffffff;
    private int toolbarColor;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    /**
     * Track info dialog state; the flag and the strings are written to the saved instance state
     * and read back in onCreate, so dialog 2 shows the same text after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view; reset to 0 for new info, captured in
     * onSaveInstanceState and reapplied when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * The running track info fetch; cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and cleared whenever showTrackInfo runs.
     */
    TrackInfoTask pendingTask;
    /**
     * The item whose info is being fetched; saved as GettingTrackInfo so a fetch in progress is
     * treated as a showing dialog after recreation.
     */
    AudioItem pendingItem;
    /**
     * Compared with a live stream's uri by hasNewHtml to decide whether stream metadata is
     * fetched; volatile so a value written on one thread is seen by reads on others.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found; the service
     * receiver compares it with the no_track string, and it is saved and restored with the
     * instance state.
     */
    private String statusText;

    /**
     * A ringtone-type request waiting on a permission step, with -1 meaning none; codes 1, 2 and 3
     * stand for ringtone, notification sound and alarm sound, matching the context menu group ids.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private View trackInfoView;

    /**
     * Resource id of the default app title used in share texts; -1 until onCreate fills it from
     * AppDefaults.
     */
    int listeningLabelResId = -1;
    private CacheLoadTask loadTask;
    /**
     * Cancelled and cleared in onStop so a pending run does not outlive the started screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set and cleared by cacheConnection; the context menu download, cancel, rewind and delete
     * actions use the bound service directly when it is set and otherwise start AudioCacheService
     * with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The bound player service; serviceBinding marks a bind in flight so onStart does not bind a
     * second time before onServiceConnected sets serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Replaced in onStart from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * Feature switches: the first four decide which entries onCreateTrackContextMenu adds and
     * whether onContextItemSelected acts on them, and shareMenuEnabled keeps or removes the share
     * action in the options menu.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuEnabled = true;


    /**
     * Current visibility phase of the blinking time text, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the thread that builds it, and used to post dialog work so
     * showTrackInfo and the info fallbacks touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Listens for SetRingtoneService results; both recognised actions leave the screen as it is,
     * so the receiver only needs to be registered between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into screen state: loaded or expanded lists replace the
     * playlist field, a list that could not be loaded triggers an expansion, and an expansion
     * error clears the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // list with the old playlist; it is true when the service has no list or already
                // holds this one, and only then is the service told to take the new list.
                boolean needPlay =
                        audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored shuffle and repeat choices are read first and written onto the loaded
                // list, so the modes saved in preferences win over whatever the loaded file
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist saved = Audio280383_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    playlist = saved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the list over while carrying across the track the service is on, then
                    // the view, indicators and saved file are brought up to date.
                    sendPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list back to the playlist file and registers it again as
                    // the manager's current playlist.
                    savePlaylistFile();
                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Re-reads duration and position, and when this list is active and paused the
                    // time text starts blinking again.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so a fresh one is expanded from the resource
                // arrays; the manager answers later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, except that no save is requested here,
                // because expandPlaylist already asked the manager to save after expanding.
                boolean needPlay =
                        audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist saved = Audio280383_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    playlist = saved;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    sendPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist, so a finished
                // expansion never leaves it spinning.
                hideRefreshProgress();
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other text, while a null extra skips the
                // switch.
                String statusName = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only a failed expansion needs the spinner cleared; loading and saving
                        // errors leave the screen unchanged.
                        case ERROR_EXPANDING:   hideRefreshProgress(); break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            // do nothing
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts in the title, seek bar, time text and play or pause buttons,
     * and repaints the rows after each state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // started elsewhere does not move these controls.
            if (!isPlaylistActive()) {
                return;
            }

            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState; Enum.valueOf throws on
                // a null or unknown name.
                String stateName = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");
                intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: its text becomes the title, the pause button shows,
                    // blinking stops and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is blanked on stop unless it already shows the no_track text,
                    // which is left visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayControls(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar re-reads the duration and, because the service is playing,
                        // schedules seekUpdater to tick every second.
                        updateSeekBar();
                        updatePlayControls(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and makes the current time blink until
                        // playback resumes or stops.
                        updatePlayControls(false);
                        startTimeBlink();
                        break;
                    default:
                        // do nothing
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra uses the same units as the seek bar's maximum, which updateSeekBar
                    // sets from getDuration, so it can be applied as progress directly.
                    int seekPosition = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; otherwise a stopped service with a real status
                // text blanks the title, matching the Stopped branch so a late text broadcast does
                // not bring a title back after stop.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here; the following STATE_CHANGED broadcast
                // updates the controls.
                ;
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR".equals(action)) {
                // A non-null error text replaces the track title; the controls are left as they
                // were.
                String msg = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }


    /**
     * Receives nothing of interest; onReceive ignores every intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Player binding callbacks; connecting takes the service object from the ServiceBinder's
     * serviceRef and reconciles its playlist with this screen's.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // If the service is already paused when the screen connects, the time text starts
            // blinking to match.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // When the service already holds a non-empty list that is the same as ours, its object
            // is adopted so both sides share one playlist and the adapter is pointed at it; when
            // the service holds nothing or an empty list, ours is handed over without autoplay; a
            // different list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist check = audioService.getPlaylist();
                if (check != null && check.size() != 0) {
                    if (playlist.isSameAs(check)) {
                        playlist = check;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that finished before the connection plays the first track now that the
                // service is available.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };


    /**
     * Cache service binding; on connect the service is told to use the Audio280383_cache.dat
     * cache, and on disconnect the bound flag and the load task are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("Audio280383_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };


    /**
     * Stores the request code and track index first so the dialog and permission callbacks can
     * resume the request later. Without the storage permission it either explains first with a
     * confirm dialog or asks at once, using the request code as the permission request code that
     * onRequestPermissionsResult reads; with the permission already granted it sets the sound now
     * and clears the pending pair.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request is made with the stored pendingRequestCode,
                                        // which onRequestPermissionsResult maps back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio280383.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any other answer drops the pending request, so a later
                                        // onActivityResult or permission result has nothing to
                                        // resume.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // The same mapping as the context menu groups and onRequestPermissionsResult: 1 is the
            // ringtone, 2 the notification sound and 3 the alarm sound; any other code does
            // nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // do nothing
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Maps a RingtoneManager type to its display name, reusing the parameter to hold the string
     * resource id; for example TYPE_ALARM becomes the alarm_sound string. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: type = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE:     type = R.string.ringtone;            break;
            case RingtoneManager.TYPE_ALARM:        type = R.string.alarm_sound;         break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(type);
    }


    /**
     * "Audio" lowered and joined with "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * statusText is updated before the view lookup, so the text is remembered and saved even when
     * the layout has no title view.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }


    /**
     * The view is looked up once and cached; when the layout lacks it the call does nothing.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }


    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }


    /**
     * Also finds and caches the seek bar if needed, then puts the position and time text back at
     * zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }


    // stops the blinking of the current time and leaves it visible
    private void stopTimeBlink() {
        // Acts only once the time view has been looked up, and forces the text visible because the
        // blinker may have stopped in its hidden phase.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Starts the blinker that alternates the current time's visibility; stopTimeBlink ends it.
     */
    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }


    /**
     * Returns true when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE; a false result hides the ringtone entry in the context menu and blocks
     * ringtone setting in setAsRingtone.
     */
    private boolean hasTelephony() {

        TelephonyManager telephony =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    private void showMessage(String message) {
        // Null or empty messages show nothing; otherwise the shared toast gets the new text and is
        // shown again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * True for a non-null uri that differs from lastBadHtml; for example with lastBadHtml null,
     * any non-null uri returns true and stream metadata is fetched.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }


    /**
     * Needs a bound cache service and a non-empty uri, then checks whether the file at the path
     * the service gives for that uri exists.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getFilePath(uri)).exists();
    }


    /**
     * Cancelling the info dialog clears showingTrackInfo, so a recreated activity does not show it
     * again.
     */
    private class InfoDialogCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public final void onCancel(DialogInterface dlg) {
            showingTrackInfo = false;
        }
    }


    /**
     * Fills the track info fields that onPrepareDialog reads for dialog 2 from a stream item and
     * its metadata.
     */
    private void setStreamTrackInfo(final AudioItem item, final StreamMetadata info) {

        String infoSeparator = System.getProperty("line.separator");
        String shoutcastInfo;
        // The shared StreamMetadata.empty() instance is compared by identity, so it counts as
        // having no metadata, the same as null.
        if (info != null && info != StreamMetadata.empty()) {
            // Example: title "Radio" with song title "Live" becomes "Radio", two line separators,
            // then "Live".
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    item.title + infoSeparator + infoSeparator + info.getSongTitle() :
                    item.title;
            // Five lines joined by the line separator: online when status is non-zero and offline
            // otherwise, current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcastInfo =
                    getString((info.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + infoSeparator +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + infoSeparator +
                            getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) + infoSeparator +
                            getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + infoSeparator +
                            getString(R.string.metadata_bitrate,
                                    info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        // Artist, album and year are blanked, so dialog 2 hides those sections for streams; the
        // shoutcast and description sections show only when their text is non-empty.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = shoutcastInfo;
        trackInfoDescription = item.description;

    }


    // clear the track info task
    void resetTrackInfo() {
        pendingTask = null;
    }

    // show the track info text from its top
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // clear the item whose track info was requested
    void clearTrackInfoItem() {
        pendingItem = null;
    }

    /**
     * Clears the pending fetch at once, then posts the dialog swap to the handler so it runs on
     * the handler's thread whichever thread calls this: the progress dialog is removed, the fields
     * are filled, the scroll is reset and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * Play and pause buttons are shown one at a time: pause when playing and this screen's
     * playlist is active, play otherwise.
     */
    private void updatePlayControls(boolean playing) {
        boolean active = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * The seek bar is looked up again on every call. With a bound service and an active playlist,
     * a prepared track sets the maximum from the duration, shows position and total time, where -1
     * means unknown and shows 0:00, and schedules seekUpdater when playing; an unprepared track
     * resets progress. Without an active playlist the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                int offset;
                int duration;
                String timeText;

                if (audioService.isPrepared()) {

                    duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is refreshed only when no title view is cached, which is the case
                    // after onStop or playTrackAt clears titleView.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    offset = audioService.getPosition();
                    if (offset != -1) {
                        seekBar.setProgress(offset);
                        timeText = TimeFormatter.format(offset);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek the service, and only when this playlist is active; the
                    // time text follows the drag even when it is not.
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        String timeText;
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            timeText = TimeFormatter.format(progress);
                            setCurrentTime(timeText);
                        }
                    }
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Each tick toggles the time text; blinkVisible starts false, so the first tick hides the text
     * and the next shows it again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, shows it, and posts itself again after 1000 ms while the service
     * plays; the loop ends when playback stops or onStop clears seekBar. A position of -1 shows
     * 0:00.
     */
    private Runnable seekUpdater = new Runnable() {

        public void run() {
            String timeString;

            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeString = TimeFormatter.format(progress);
                    }
                    else {
                        seekBar.setProgress(progress);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Builds the share text for a track. With a title, present album, artist and year follow in
     * parentheses and a uri is appended after a space; without a title the label is the uri alone.
     * For example title "Song", artist "Band", uri "u" gives "Song (Band) u", wrapped by the
     * listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                label = trackTitle;
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean haveAlbum =
                        (trackAlbum != null && trackAlbum.length() > 0);
                boolean haveArtist =
                        (trackArtist != null && trackArtist.length() > 0);
                boolean haveYear =
                        (trackYear != null && trackYear.length() > 0);
                // Album, artist and year are joined by ", " in that order, skipping the empty
                // ones, so parentheses appear only when at least one is present.
                if (haveAlbum || haveArtist || haveYear) {
                    label += " (";
                    if (haveAlbum) {
                        label += trackAlbum;
                        if (haveArtist) {
                            label += ", " + trackArtist;
                        }
                        if (haveYear) {
                            label += ", " + trackYear;
                        }
                    }
                    else if (haveArtist) {
                        label += trackArtist;
                        if (haveYear) {
                            label += ", " + trackYear;
                        }
                    }
                    else if (haveYear) {
                        label += trackYear;
                    }
                    label += ")";
                }
                if (item.hasUri()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
            else {
                String trackURI = item.uri;
                if (trackURI != null && trackURI.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }


    /**
     * Shuffles the activity's list, and the service's list only when hasSameOrder(ours) is false, so
     * one shared list is not shuffled twice. The mode is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Our own list is shuffled right away; switching to sequential only changes the mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist check =
                (audioService != null) ?
                        audioService.getPlaylist() : null;
        if (check != null) {
            check.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !check.hasSameOrder(playlist)) {
                    check.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The mode goes to the app-wide preferences, where getShuffleMode reads it back for this
        // and later screens.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }


    /**
     * Sequential shows the shuffle icon in the active tint and shuffle leaves the icon as it is
     * with the default tint; any other mode shows the icon in the active tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = activeTint;
                    break;
                case SHUFFLE:
                    tint = defaultTint;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Pushes the mode to the service and to our playlist, updates the indicator and stores the
     * mode name under REPEAT_MODE, showing the message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }


    /**
     * One-track uses the repeat-one icon, while all-tracks and off use the plain repeat icon;
     * all-tracks and one-track end with the default tint and off with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = defaultTint;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = defaultTint;
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = activeTint;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * gives an item, the item is not a live stream, and, for the ringtone type only, that the
     * device has telephony; each failure shows a long toast. Only then is SetRingtoneService
     * started with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        AudioItem item = null;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean promptToSet = true;
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            promptToSet = false;
                        }
                        if (promptToSet) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * A white primary colour takes the primary colour of the toolbar theme, when one resolves, as
     * the default tint, otherwise the given colour is used. The active tint is the toolbar theme's
     * secondary colour with the default tint passed as fallback. Transport buttons and time and
     * title texts then get the default tint, and the shuffle and repeat indicators the active
     * tint.
     */
    private void applyThemeColors(int primaryColor) {
        int theme;
        if (primaryColor == Color.WHITE) {
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultTint = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
            }
        }
        else {
            defaultTint = primaryColor;
        }
        activeTint = defaultTint;
        theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme), defaultTint);
        }
        ImageView playIcon = (ImageView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultTint);
        }
        TextView currentTime = (TextView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultTint);
        }
        ImageView prevIcon = (ImageView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultTint);
        }
    }


    /**
     * Marks the index as current, then needs both an adapter item at that index and a service. The
     * playlist is handed over without autoplay and a play intent carrying the index is started;
     * titleView is cleared so the next updateSeekBar shows the new title. An unbound screen binds
     * with the same intent, a bound one refreshes the seek bar at once.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        AudioService service = audioService;

        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoPlay(false);
            Intent intent =
                    new Intent(service.getPlayAction(),
                            null, this, service.getClass());
            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }


    /**
     * A skeleton playlist with the fixed id, current modes and this class name is registered with
     * the manager before the EXPAND request, which names the resource arrays to build from and
     * asks the manager to save the result. The spinner stays until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Audio280383_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio280383/playlist_762122_643747_280383";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio280383_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280383_track_files);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280383_track_titles);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio280383_track_descriptions);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280383_track_types);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280383_playlist.json");
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent =
                new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.action.LOAD",
                        null, this,
                        Audio280383_PlaylistManager.class);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280383_playlist.json");
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    /**
     * Creates the adapter on first use and otherwise points it at the current playlist, then
     * scrolls to the listIndex that savePlaylistState stored.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist, id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.layout.audio_list_row_audio280383));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        int listIndex;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (refreshPending && playlist != null && audioService != null) {
            boolean needPlay = playlist.isSameAs(audioService.getPlaylist());
            // Reads as stopped, or paused on a different list; for example a paused service on
            // this same list is not restarted, while a stopped one plays track 0.
            if (audioService.isStopped() || audioService.isPaused() && !needPlay) {
                playTrackAt(0);
            }
            refreshPending = false;
        }
    }


    /**
     * Play hands the playlist over and starts the current index, or 0 without a playlist; pause
     * and stop send the matching service action. Prev and next go through the service when this
     * playlist is active and otherwise only move the playlist's current index and repaint the
     * rows. Shuffle toggles, and repeat cycles off, one track, all tracks, then off again.
     */
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlaylistActive()) {
                Intent intent =
                        new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent =
                        new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            switch (shuffleMode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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


    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {

        // The group id of each entry encodes the action and the item id carries the track index,
        // which onContextItemSelected reads back. The track info entry needs a non-null item, and
        // the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {

                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneOptionEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

        }

    }


    /**
     * Dispatches on the group id set in onCreateTrackContextMenu, with the item id as the track
     * index; -1 goes to the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;
        int trackIndex;
        int resId;

        trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Each sound type first needs the right to write system settings; without it,
            // requestWriteSettingsPermission opens the settings screen and onActivityResult
            // resumes with the storage step.
            case 1: // ringtone
                if (ringtoneOptionEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                else {
                    break;
                }

            case 2: // notification sound
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                else {
                    break;
                }

            case 3: // alarm sound
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                else {
                    break;
                }

            // Shares the track label as plain text; a missing item or playlist shows an error
            // toast instead.
            case 4: // share
                if (shareOptionEnabled) {

                    if (playlist != null) {

                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {

                            String trackLabel = buildTrackLabel(track);
                            String extra =
                                    (trackLabel.length() != 0) ?
                                            trackLabel :
                                            getString(R.string.listening_to,
                                                    AppDefaults.getTitle(this, listeningLabelResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extra);
                            startActivity(intent);
                            return true;

                        }
                        else {
                            resId = R.string.error_could_not_get_selected_item;
                        }

                    }
                    else {
                        resId = R.string.error_no_playlist;
                    }

                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();

                }

                break;

            // The item is stored and dialog 3 shown; preparing that dialog starts the fetch for
            // pendingItem.
            case 6: // track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 and 12 only accept cacheable items that are not live streams and differ
            // only in the autoplay flag; a bound cache service downloads directly, otherwise a
            // DOWNLOAD intent starts the service.
            case 11: // download and play when done
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, true);
                        }
                        else {
                            intent =
                                    new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", track.uri);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12: // download without playing
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, false);
                        }
                        else {
                            intent =
                                    new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", track.uri);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Needs a bound cache service; nothing is sent to the service by intent here.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            case 14: // play
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service holds this playlist and the row is its
            // current track, so a menu on another row does not pause or stop playback.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    boolean proceed = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (proceed) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent =
                                new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean proceed = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (proceed) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent =
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // The current track of the active playlist is sought to 0 and its cached progress
            // reset; any other row only gets its cached progress reset, and only when a cache
            // service is bound. The rows are repainted afterwards.
            case 18: // rewind to start
                if (audioService != null && playlist != null) {
                    boolean proceed;
                    proceed = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (proceed) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        proceed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        proceed = true;
                    }
                    if (proceed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // A bound cache service deletes the cached file directly; otherwise a DELETE intent is
            // sent to the service.
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        }
                        else {
                            intent =
                                    new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);

        }

        // Known groups whose option is disabled or whose conditions fail still report the item as
        // handled.
        return true;

    }

    /**
     * App-wide preferences file that keeps shuffle and repeat modes across screens, unlike the
     * activity-private preferences that hold listIndex.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF; valueOf throws if the stored text is not a
     * RepeatMode name. Without a preferences object the mode comes from the playlist, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode =
                prefs != null ?
                        Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                        null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode shuffleMode =
                prefs != null ?
                        Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                        null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with -1 when none is fully visible turned into 0, plus
     * the playlist's playback state and current index, in the activity-private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and holds the same list as this screen; most control
     * updates and broadcasts depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // hands the playlist to the service, keeping the track the service is on
    private void sendPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                // Callers in this class pass the playlist field itself, so this is true when the
                // service's list is equal to the new one, and the current index is then left as it
                // is.
                if (!current.isEqualTo(playlist)) {
                    // A different list in the service is not replaced here.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept when it points at the item actually
                    // playing; otherwise the playing item is searched in the new list, first with
                    // indexOf and then by uri, giving -1 when nothing is playing or no match is
                    // found.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the adapter and controls
                // show it correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it is always allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                android.provider.Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request, then asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, and any other answer or a cancel drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; cancelling with back
     * or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Puts a ProgressBar on the refresh item when the menu exists; otherwise it only sets
     * startProgressWhenReady so onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            pending = false;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * storage permission step continues; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 set the matching sound with the stored track index when the first result is
     * granted, and an empty result counts as denied. The pending pair is cleared afterwards in
     * every case, so it must be read before this point.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The playlist is registered as the manager's current playlist before the SAVE request, since
     * the intent itself carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent =
                new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.action.SAVE",
                        null, this, Audio280383_PlaylistManager.class);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280383_playlist.json");
        Audio280383_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon when sharing is on, and
        // removed otherwise.
        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is remembered for the spinner helpers, and a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items handled here return true; unknown items, repeat items without a playlist and both
     * shuffle items are passed to the base class as well.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {

            case R.id.refresh: {
                // The scroll position is saved before the expansion so refreshPlaylistView can
                // scroll back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    processed = false;
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                processed = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // With a prepared service the text is listening_to with the now-playing text, unless
            // it is empty or no_track, followed by the current item's uri; otherwise the
            // playlist's current item label is used. An empty result falls back to listening_to
            // with the app title.
            case R.id.share:
                String sharingMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        sharingMessage =
                                getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (sharingMessage.length() > 0) {
                            sharingMessage += " ";
                        }
                        sharingMessage += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    sharingMessage = buildTrackLabel(item1);
                }
                if (sharingMessage.length() == 0) {
                    sharingMessage =
                            getString(R.string.listening_to,
                                    AppDefaults.getTitle(this, listeningLabelResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharingMessage);
                startActivity(intent);
                break;

            default:
                processed = false;
                break;

        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Checks the submenu entry that matches the stored modes; repeat starts from off and switches
     * to single or all, so any other mode shows off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        int itemId;

        item = menu.findItem(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.shuffle_mode_off);
                }
                else {
                    item = subMenu.findItem(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                itemId = id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 inflates the info view and keeps it in trackInfoView for onPrepareDialog and for
     * saving its scroll; dialog 3 is an indeterminate progress dialog whose cancel stops the fetch
     * and removes the dialog so it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dlg, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new InfoDialogCancelListener())
                        .create();
                break;

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dlg) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);

        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        TextView titleText;
        TextView textView;
        View headingView;
        View lineView;

        switch (id) {

            case 2:
                // Works only while info is marked as showing and the view exists. The title falls
                // back to track_has_no_title, and each optional section shows its heading, line
                // and text only when its text is non-empty, otherwise all three are hidden.
                if (showingTrackInfo && trackInfoView != null) {

                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title =
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would be cut to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            case 3:
                // A fetch starts each time dialog 3 is prepared. Streams use StreamInfoTask,
                // assets AssetInfoTask and everything else ItemInfoTask, each reporting to
                // this screen's track-info helpers.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A uri equal to lastBadHtml skips the fetch and shows the item with empty
                        // metadata right away.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new TrackDialogListener(this, item));
                            pendingTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(new Audio280383_TrackInfoLoadedListener(this, item));
                            pendingTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                // A non-empty playlist folder is put in front of the asset name;
                                // for example folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which leads to the catch below.
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // On failure the pending fetch is dropped and a fallback is posted
                                // to the handler for the item.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else {
                            ItemInfoTask itemTask = new ItemInfoTask(new Audio280383_TrackInfoLoadedListener(this, item));
                            pendingTask = itemTask;
                            itemTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to fetch, the progress dialog is removed again and an error toast
                    // is shown.
                    if (handler != null) {
                        handler.post(new Audio280383_TrackInfoErrorRunnable(this));
                    }
                }
                break;

        }

    }


    /**
     * Loads the content ad into the contentAdLayout after the base class's delayed ad work.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.contentAdLayout));
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * A non-white primary colour becomes the music controls' background; the swatch colour then
     * drives the tints of the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
        if (primaryColor != Color.WHITE) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }


    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.array.activity_000_classes);
    }


    protected String getActivityTitleForAnalytics() {
        return getString(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.string.Audio280383_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Asks the shared navigation helper whether the parent screen is reachable for the "material"
     * style.
     */
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }


    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Cancels a running info fetch and drops the item and the service reference after the base
     * class's teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }


    @Override
    public void onCreate(Bundle inState) {

        super.onCreate(inState);

        AudioItem item;
        View view;
        ImageButton button;

        setToolbarTitle(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.string.Audio280383_activity_title);

        // The music controls are inflated from their ViewStub; an inflated id of -1 keeps the id
        // given in the layout, so the later lookups of music_controls and its buttons still work.
        ViewStub placeholder = (ViewStub) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.layout.music_controls);
            placeholder.setInflatedId(-1);
            view = placeholder.inflate();
            if (view == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        boolean showingInfo = false;

        playlistView = (RecyclerView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (listeningLabelResId == -1) {
            listeningLabelResId = AppDefaults.getDefaultTitleId(this);
        }

        // Restores the info dialog fields, the title text and the refresh flags; a saved
        // GettingTrackInfo item means a fetch was in progress and counts as showing info.
        if (inState != null) {
            showingInfo = inState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = inState.getString("LastBad7Html");
            item = (AudioItem) inState.getParcelable("GettingTrackInfo");
            pendingItem = item;
            if (item != null) {
                showingInfo = true;
            }
            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
            statusText = inState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // With the manager idle, an expandable playlist is loaded from its saved file and a plain
        // one is built from the resource arrays at once. While the manager is busy, a fresh start
        // only decides whether refresh is needed and shows the spinner if an expansion is running.
        if (!Audio280383_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio280383_track_types,
                    R.array.Audio280383_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A showing info dialog forces a maximum age of 0; otherwise a day, 24 * 60 * 60 *
                // 1000 = 86,400,000 ms, is passed.
                long maxAge = showingTrackInfo || showingInfo ? 0L : 24L * 60L * 60L * 1000L;
                startPlaylistLoad(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio280383/playlist_762122_643747_280383";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(this,
                                R.array.Audio280383_track_files,
                                R.array.Audio280383_track_titles,
                                R.array.Audio280383_track_descriptions,
                                R.array.Audio280383_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            if (inState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio280383_track_types,
                                R.array.Audio280383_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio280383_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White makes applyThemeColors use the toolbar theme's colours until onToolbarSwatchReady
        // supplies a swatch.
        applyThemeColors(Color.WHITE);

    }


    @Override
    protected void setContentView() {
        setContentView(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.layout.audio_main);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * The info dialog's scroll is read from its view at save time; the other info fields, the
     * pending item and the refresh flags are written as they stand.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }


    /**
     * Back from the stopped state, an expanded playlist is expanded again and a saved one is
     * reloaded with a maximum age of one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio280383_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24L * 60L * 60L * 1000L);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll and playback position are saved whenever the screen leaves the
        // foreground.
        savePlaylistState();
        retainingInstance = false;
    }


    /**
     * Binds the player service with the START action unless bound or already binding, registers
     * the three receivers, and refreshes the seek bar, which stays disabled until the service
     * connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280383.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio280383.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }


    /**
     * An expandable playlist is saved only when the manager is not already saving or expanding.
     * The sync task is cancelled, the service is unbound and the receivers are unregistered;
     * clearing seekBar ends the seekUpdater loop and clearing titleView makes the title be looked
     * up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio280383_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }


    // brings the cache entries of the playlist in line with the files and the player state
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reports whether any cache entry changed, so onPostExecute repaints the rows only
            // when needed.
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // The cache and auto-download settings are read once, before the loop.
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean active = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another list, current is AudioItem.empty() and the
                    // PLAYING or STREAMING entries of this list are set back to STOPPED.
                    AudioItem current = active ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every pass, so onStop's cancel ends it
                    // between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An entry marked downloaded is unmarked when caching is off or
                                // its file no longer exists.
                                if (cacheItem.downloaded && !(storageReady && cachedFileExists(uri))) {
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is downloaded without autoplay when auto download
                                // is on and the track is cacheable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!active || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is left as
                            // it is.
                            if (active && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the downloaded flags are checked against the
                    // files.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).downloaded &&
                                    !(storageReady && cachedFileExists(uri))) {
                                cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled run or an unchanged cache leaves the rows as they are.
            if (!isCancelled() && changed && playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
