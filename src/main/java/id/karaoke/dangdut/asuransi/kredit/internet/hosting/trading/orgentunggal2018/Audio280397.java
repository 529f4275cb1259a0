/*
 * Runs the audio player screen: it lists a playlist of tracks in a RecyclerView, shows play,
 * pause, seek, shuffle and repeat controls, and drives playback by sending action intents to a
 * bound AudioService. The playlist is built in one of two ways. Either it is built at once from
 * resource arrays, or, when Playlist.isExpandable says so, Audio280397_PlaylistManager loads or
 * expands it from a JSON file; the manager's broadcasts reach PlaylistManagerReceiver, and the
 * result passes through the manager's static loaded-playlist slot. Shuffle and repeat choices live
 * in a private SharedPreferences file and are copied onto both the activity's playlist and the
 * service's. onStart binds the service and registers three broadcast receivers that onStop removes
 * again, while context-menu actions fetch track info in background tasks, manage cached downloads
 * and set a track as a ringtone once the needed permissions are in place.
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

// Main activity
public class Audio280397 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener {

    /**
     * True when the track types and files need the playlist manager to expand them rather than
     * being built directly; it is kept across recreation under "PlaylistIsExpandable" and decides
     * whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * -1 marks the id as not yet resolved; onCreate fills it once from AppDefaults.getDefaultTitleId.
     */
    int defaultTitleId = -1;

    private static boolean firstRunDone = true;

    /**
     * Static helper shared by every instance; isParentReachable asks it with the argument
     * "material".
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /** Code of pending permission request */
    private int pendingPermissionCode = -1;

    /** Index of track in pending permission request */
    private int pendingPermissionTrack = -1;

    /** The audio content to play */
    private Playlist playlist;
    /** True while the activity instance is being retained for a configuration change */
    private boolean retainingInstance;
    /** Used for service binding */
    private boolean bindRequested;
    /** Used for service binding */
    private boolean serviceBound;

    /** TextView showing the seek position */
    private TextView currentTimeView;
    /** TextView showing the total time for the track */
    private TextView totalTimeView;
    /**
     * Cached title view. onStop and playTrackAt set it back to null so the next setTrackTitle
     * looks it up again, and refreshPlayerUi treats null as the sign to reload the title from the
     * service.
     */
    private TextView titleView;
    /** RecyclerView showing the playlist in the layout */
    protected RecyclerView recyclerView;
    /** LayoutManager for recyclerView */
    protected LinearLayoutManager layoutManager;
    /** Play button */
    private ImageButton playButton;
    /** Pause button */
    private ImageButton pauseButton;
    /** Progress bar showing playback position */
    private SeekBar seekBar;
    /** Track title */
    private String statusText;
    /** Toast used for messages */
    private Toast toast = null;
    /** Accent color for showing highlighted elements */
    private int accentColor = 0xdfffffff;
    /** Toolbar color */
    private int toolbarColor;
    /** Color for enabled icons */
    private int iconColor = 0xdfffffff;
    /** Blink controller for controlling blinking onscreen icons in player */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the current-time view between visible and invisible and then inverts
            // blinkOn, so successive ticks alternate; until setCurrentTime has found the view, a
            // tick does nothing.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /** Last rotation value */
    private int lastRotationValue = -1;

    /** Ringtone menu item */
    private static final int MENU_RINGTONE = 1;
    /** Notification Sound menu item */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    /** Alarm Sound menu item */
    private static final int MENU_ALARM_SOUND = 3;
    /** Share menu item */
    private static final int MENU_SHARE = 4;
    /** Show Info menu item */
    private static final int MENU_TRACK_INFO = 6;
    /** Download and Play menu item */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /** Download menu item */
    private static final int MENU_DOWNLOAD = 12;
    /** Cancel Download menu item */
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    /** Play menu item */
    private static final int MENU_PLAY_TRACK = 14;
    /** Context menu play item */
    private static final int MENU_PLAY = 15;
    /** Context menu pause item */
    private static final int MENU_PAUSE = 16;
    /** Context menu stop item */
    private static final int MENU_STOP = 17;
    /** Context menu reset item */
    private static final int MENU_RESET_PROGRESS = 18;
    /** Delete downloaded file menu item */
    private static final int MENU_DELETE_FILE = 19;

    /** Track info dialog */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while a track info task runs; onPrepareDialog starts the task for
     * trackInfoItem each time this dialog is shown.
     */
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;

    /** Playlist file to load */
    private static final String PLAYLIST_FILE = "Audio280397_playlist.json";

    /**
     * Refresh action item, found in onCreateOptionsMenu only when needRefreshAction is set; it
     * stays null otherwise, and updateRefreshProgress then defers the spinner through
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * Whether the options menu keeps the refresh item; it is saved and restored with the instance
     * state.
     */
    private boolean needRefreshAction;
    /**
     * When true, refreshList or onServiceConnected starts track 0 once both the playlist and the
     * service exist, then clears it; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set when the refresh spinner is requested before the menu item exists, so
     * onCreateOptionsMenu can start it as soon as the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the track info dialog is up; it is saved in the instance state and makes onCreate
     * request the playlist file with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Returns the shuffle mode, from SharedPreferences if available otherwise
     * from playlist object or player service
     *
     * @return shuffle mode value stored in prefs, or playlist object, or player
     * service
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name defaults to SEQUENTIAL's name, so with nothing saved the result is
        // SEQUENTIAL; a stored string that names no constant makes valueOf throw
        // IllegalArgumentException. The playlist, the service and SEQUENTIAL are tried in that
        // order only when result is still null.
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Player service taken from the ServiceBinder in playerConnection; it is null before the
     * connection and after onDestroy, so every use checks it first.
     */
    private AudioService audioService;

    /** Shared preferences filename for AudioActivity */
    private static final String PLAYER_PREFS_FILENAME = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity";

    /** SharedPreferences key for audio service mode */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /** SharedPreferences key for Repeat mode */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /** SharedPreferences file for this AudioActivity */
    private SharedPreferences getPlayerPrefs() {
        // Opens the private file that holds the shuffle and repeat modes; it is separate from the
        // activity preferences from getPreferences that hold the list scroll and playback state.
        return getSharedPreferences(PLAYER_PREFS_FILENAME, MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode, from SharedPreferences if available otherwise
     * from playlist object or player service
     *
     * @return repeat mode value stored in prefs, or playlist object, or player
     * service
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Works like getShuffleMode with OFF as the default; a stored name that names no
        // RepeatMode constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /** Position of playlist in list area and progress in track */
    private static final String PLAYER_STATE = "playerState";
    /**
     * Keys in the activity's own preferences: savePlaybackState writes the first visible row and
     * current track, and refreshList reads the row back to restore the scroll.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";

    /** Start position used when resetting the progress of a track */
    private static final int START_POSITION = 0;

    /**
     * Every one of these flags starts true; they decide which context menu entries
     * onCreateTrackContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is shown as an action or
     * removed.
     */
    private boolean shareOptionEnabled = true;

    /** Item whose info is being gotten */
    AudioItem trackInfoItem;
    /** Title of track for which info is currently being gotten */
    String trackInfoTitle;
    /** Album */
    String trackInfoAlbum;
    /** Artist */
    String trackInfoArtist;
    /** Year */
    String trackInfoYear;
    /** Shoutcast metadata */
    String trackInfoShoutcast;
    /** Track description */
    String trackInfoDescription;
    /** Task for fetching track info */
    TrackInfoTask trackInfoTask;
    /** Scroll position of track info */
    int trackInfoScrollY;
    /** View used in Track Info dialog */
    private View trackInfoView;
    /** Last error HTML */
    volatile String lastErrorHtml;
    /** Blink control */
    private boolean blinkOn = false;

    /** Handler for AsyncTasks and Dialogs */
    private final Handler handler = new Handler();
    /** Service used for local caching */
    private AudioCacheService cacheService;
    /** True while bound to the cache service */
    private boolean cacheBound;
    /** Receiver for messages from AudioService */
    private AudioServiceReceiver audioServiceReceiver;
    /** Receiver for messages from SetRingtoneService */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Receiver for messages from PlaylistManager */
    private PlaylistManagerReceiver playlistReceiver;
    /** Information about cache */
    private CacheLoadTask cacheLoader;
    /** Task for getting cache status */
    private CacheStatusTask cacheStatusTask;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below depend on the activity's layout already being set once the
        // super call returns.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio280397_activity_title);

        ViewStub viewStub;

        // Inflate the MusicController ViewStub (it will be null if this has already been inflated
        // when onCreate() was called the first time)
        viewStub = (ViewStub)findViewById(R.id.music_controls);
        // An inflated id of -1 (View.NO_ID) leaves the root of the music_controls layout with the
        // id from its own layout file.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View mc = viewStub.inflate();
            if (mc == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set up player controls
        if (playButton == null) {
            // The buttons are looked up only while their fields are null, so an existing reference
            // is reused; the click listener is attached on every pass.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Use a RecyclerView for the playlist
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes never resize the RecyclerView itself, so it can skip
        // measuring itself again when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = AppDefaults.getDefaultTitleId(this);
        }

        // Restore the state if the app activity is being recreated
        boolean gettingPlaylistInfo = false;
        // Every key read here must match the one written in onSaveInstanceState; a parcelled
        // trackInfoItem means a track info fetch was still under way when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingPlaylistInfo = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Only a non-null saved title is shown, so a missing value does not blank the title
            // view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Initialize the playlist
        pendingRefresh = false;
        // When the manager is idle, the activity decides here how to obtain the playlist; when it
        // is already loading or expanding, the result arrives later as a PlaylistManagerReceiver
        // broadcast instead.
        if (!Audio280397_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio280397_track_types, R.array.Audio280397_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age passed is 0 when the track info dialog was showing or being
                // fetched, and 86400000 ms, which is 24 hours, otherwise.
                loadPlaylistFile((showingTrackInfo || gettingPlaylistInfo)? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string as in expandPlaylist, so a list built here and one produced
                // by expansion carry one id.
                builder.id = "Audio280397/playlist_762122_643747_280397";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio280397_track_files,
                        R.array.Audio280397_track_titles, R.array.Audio280397_track_descriptions,
                        R.array.Audio280397_track_types);
                // fromResources fills the tracks; the shuffle and repeat modes come from the
                // stored preferences, so a rebuilt playlist keeps the user's last choices.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                // Attaches the new playlist to the RecyclerView adapter and restores the saved
                // scroll position.
                refreshList();
            }
        } else {
            // If we're starting anew, expanding is in progress, and the playlist is not yet ready
            if (savedInstanceState == null) {
                // Only on a fresh start are these values computed again; on recreation the values
                // restored from the bundle above are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio280397_track_types, R.array.Audio280397_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner; if the menu does not exist yet, updateRefreshProgress
            // sets startProgressWhenReady so onCreateOptionsMenu starts it later.
            if (Audio280397_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Ensure the volume buttons are obeyed
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }

        // An argument of -1 makes applyThemeColors take the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettings passes to startActivityForResult; the
        // grant is judged by asking canWriteSettings again, not from resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Resumes the ringtone, notification or alarm action that was stored before the
                // settings screen was opened; without the grant the pending action is dropped.
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                    applySoundWithPermission(pendingPermissionCode, pendingPermissionTrack);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onClick(View v) {
        // Each button only sends an intent to the service or changes local state; a click that
        // arrives before the service is bound does nothing for the service-only actions.
        if (v != null) {
            switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The activity's playlist is handed to the service before the play action, so
                    // the service plays this list from its current index, or from 0 when no
                    // playlist exists.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
                            (playlist != null)? playlist.getCurrentIndex() : 0);
                    // The same player-type value 0 that onStart puts on the bind intent.
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service is playing this playlist it moves to the previous track itself;
                // otherwise only the activity's current index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Move through the list manually
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // Advance list manually
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two shuffle modes, showing a toast that names the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // The framework creates this dialog once and caches it, while onPrepareDialog refills its
        // fields on every show; trackInfoView is kept so those fields and the scroll position can
        // be reached later.
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Both the OK button and cancelling clear showingTrackInfo, so a recreated activity
            // does not reopen the dialog.
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        // Indeterminate progress dialog; the track info task itself is started from
        // onPrepareDialog.
        case DIALOG_FETCHING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the running task and forgets the item, and removeDialog discards
            // the cached instance so the next showDialog builds a new one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is always shown as a toolbar action with its icon; with
        // sharing off it is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a spinner requested before the
        // menu existed is started here.
        if (needRefreshAction) {
            // Get a reference to the refresh item as soon as it's added in onCreateOptionsMenu()
            refreshItem = menu.findItem(R.id.refresh);
            // startProgressWhenReady was set by updateRefreshProgress while refreshItem was still
            // null.
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle cases set the mode and still leave handled false, so the item is also passed
        // to the base class's onOptionsItemSelected below.
        boolean handled = true;

        switch (item.getItemId()) {
        // This entry always shows the "no current track" message.
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        }
        // The menu choices pass null as the toast text, so setShuffleMode shows no toast for them.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        // The service's now-playing text and item URI are used when it is prepared; otherwise the
        // text comes from the activity's current item, and as a last resort from the app title.
        case R.id.share: {
            Intent intent;
            String listeningText = "";
            // Example: a prepared service whose now-playing text is "Song" and whose item URI is
            // "u" gives the listening_to text for "Song", then a space, then "u".
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder text does not count as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    listeningText = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.hasUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item1.uri;
                }
            } else {
                // An index of -1 means the playlist has no current track, so nothing is built from
                // it.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
            }
            // An empty result here falls back to the listening_to text with the app title.
            if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to, AppDefaults.getTitle(this, defaultTitleId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(intent);
            break;
        }
        // The scroll and playback state are saved before expansion replaces the playlist.
        case R.id.refresh: {
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        default:
            handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the correct shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Ticks the shuffle submenu entry that matches the stored mode each time the menu is about
        // to show.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the correct repeat mode
        item = menu.findItem(R.id.repeat_mode);
        // The repeat submenu entry is chosen the same way, with the off entry as the default.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int mode = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                default:
                    break;
                case ONE_TRACK:
                    mode = R.id.repeat_mode_single;
                    break;
                case OFF:
                    mode = R.id.repeat_mode_off;
                    break;
                case ALL_TRACKS:
                    mode = R.id.repeat_mode_all;
                    break;
                }
                item = subMenu.findItem(mode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        // Saving the state in onPause keeps it even if the process is later killed without onStop.
        super.onPause();

        // retainingInstance stays true only between onRetainCustomNonConfigurationInstance and the
        // next onPause.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Builds the share text for one item: the title, with artist, album and year in parentheses
     * when any of them exists, followed by the URI. Example: title "Song", artist "A", no album,
     * year "1999" and URI "u" gives "Song (A, 1999) u" inside listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String listeningObject = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // An empty string counts the same as a missing value for each detail.
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    // e.g. "Title (Artist, Album, Year)"
                    String details = name + " (";
                    // Items are joined with ", " so that no leading or trailing comma appears
                    // whichever details are missing.
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            details += album;
                            if (haveYear) {
                                details += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                details += year;
                            }
                        }
                    }
                    name = details + ")";
                }
                listeningObject = name;
                // A URI is appended only when hasUri reports one, with a single space between it
                // and the title part.
                if (item.hasUri()) {
                    if (listeningObject.length() > 0) {
                        listeningObject += " ";
                    }
                    listeningObject += item.uri;
                }
            } else {
                // An item without a title falls back to its URI alone; with neither, listening_to
                // is formatted with an empty string.
                if (item.uri != null && item.uri.length() > 0) {
                    listeningObject = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningObject);
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // The fields are filled only while showingTrackInfo is set and the dialog view exists;
            // showTrackInfo sets the flag before calling showDialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section's heading, divider line and text are shown together when the value
                // is non-empty and all hidden with GONE otherwise, so no empty heading is left;
                // the album, year, metadata and description sections below follow the same rule.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only when there is a description to
                        // scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the view's queue so the scroll runs after the new text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_FETCHING_TRACK_INFO:
            // trackInfoItem must be set before showDialog, because this is where the fetch for it
            // starts; with no item the progress dialog is removed with an error toast.
            final AudioItem item = trackInfoItem;
            // trackInfoItem is copied to a local first, because the fields can be cleared while a
            // task or a posted runnable is running.
            if (item != null) {
                // Live streams fetch stream metadata; every other item fetches file tags through
                // an asset or item task.
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastErrorHtml is not fetched again; the dialog
                    // opens at once with empty metadata.
                    if (isNewErrorHtml(item.uri)) {
                        trackInfoItem = item;
                        // The task result goes to the listener, which is given the activity and
                        // the item.
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio280397StreamInfoListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        // With empty metadata, fillTrackInfo shows only the item's title and
                        // description.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Set again so onSaveInstanceState can store the item while the task runs.
                    trackInfoItem = item;
                    final Audio280397TrackInfoListener itemInfoListener = new Audio280397TrackInfoListener(this, item);
                    // Bundled assets are read through an AssetFileDescriptor opened on the UI
                    // thread; other items are fetched by URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(itemInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // With folder "audio" and uri "track.mp3" the path is
                            // "audio/track.mp3"; a null or empty folder gives "track.mp3".
                            String path = (folder != null && !"".equals(folder))? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset is missing, which leads to
                            // the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On failure the task and item are cleared and a runnable posted to
                            // the handler reports that no info is available.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio280397NoTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset items are fetched by their URI string.
                        ItemInfoTask itemTask = new ItemInfoTask(itemInfoListener);
                        trackInfoTask = itemTask;
                        itemTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to describe, the progress dialog is dropped and an error toast
                // shown. The removal is posted so it runs after showDialog has finished preparing it.
                if (handler != null) {
                    handler.post(new Audio280397ErrorToastRunnable(this));
                }
            }
            break;
        }
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed: status EXPANDED expands again, status SAVED
        // reloads the file with a maximum age of 24 hours, and any other status changes nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio280397_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; the flag is cleared
        // in the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void savePlaybackState() {
        // Without a layout manager nothing is saved.
        if (layoutManager != null) {
            // A result of -1, meaning no row is fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // These go to the activity preferences, not to the player preferences file used for
            // the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Written only while a track info fetch is under way; onCreate treats the presence of this
        // key as a fetch to resume.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        bundle.putString("LastBad7Html", lastErrorHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is omitted and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Saving the refresh flags lets a recreated activity show the refresh spinner again.
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every start so a change made on another screen is picked up.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first is still pending; onStop clears both
        // flags after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // when it is not already running.
            final Intent svcIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            svcIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
            // Binding is asynchronous: audioService stays null until
            // playerConnection.onServiceConnected runs.
            bindService(svcIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, so registrations and unregistrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR");
            // The default category is added to each filter, so a broadcast intent that carries
            // categories must include it to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listens for the ringtone service's result and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's loaded, not loaded, saved, expanded and error
        // broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The service may not be connected yet, in which case this disables the seek bar;
        // onServiceConnected calls refreshPlayerUi again once it is.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding, so a save
        // does not overlap work already under way.
        if (playlistExpandable && !Audio280397_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels the cache status scan so it does not keep touching the cache service after the
        // screen stops.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Only an established binding is undone; the flags are reset so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The three receivers are unregistered here to balance their registration in onStart.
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

        // Dropping these references makes the next use look the views up again.
        titleView = null;
        seekBar = null;

        // Removes the spinner and clears startProgressWhenReady.
        stopRefreshProgress();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from the activity_000_classes string array.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether a parent screen can be reached, passing "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio280397_activity_title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running track info fetch so it does not report to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Drops the service reference; the binding itself was already released in onStop.
        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background color of -1 means none was supplied, and the control bar keeps its current
        // color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The control bar is looked up by the music_controls id and colored like the toolbar.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        // Apply the new textColor; -1 means take it from the toolbar theme
        if (textColor == -1) {
            // With textColor -1 the accent comes from the toolbar theme's primary color; if the
            // theme attribute does not resolve, accentColor keeps its previous value.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
            }
        } else {
            accentColor = textColor;
        }
        // Icons start with the accent color and take the theme's secondary color below when the
        // theme resolves.
        iconColor = accentColor;

        // Color for the shuffle and repeat indicators
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // accentColor is passed as the second argument of getSecondaryColor.
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), accentColor);
        }

        // The play, pause, previous and next buttons and the title and time texts use the accent
        // color.
        ImageView buttonColor = (ImageView)findViewById(R.id.play);
        if (buttonColor != null) {
            buttonColor.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonColor = (ImageView)findViewById(R.id.pause);
        if (buttonColor != null) {
            buttonColor.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv_color = (TextView)findViewById(R.id.track_title);
        if (tv_color != null) {
            tv_color.setTextColor(accentColor);
        }
        tv_color = (TextView)findViewById(R.id.time_current);
        if (tv_color != null) {
            tv_color.setTextColor(accentColor);
        }

        buttonColor = (ImageView)findViewById(R.id.prev);
        if (buttonColor != null) {
            buttonColor.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonColor = (ImageView)findViewById(R.id.next);
        if (buttonColor != null) {
            buttonColor.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start in iconColor; updateShuffleIcon and
        // updateRepeatIcon switch them to the accent when a mode is active.
        buttonColor = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonColor != null) {
            buttonColor.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        buttonColor = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonColor != null) {
            buttonColor.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        tv_color = (TextView)findViewById(R.id.time_total);
        if (tv_color != null) {
            tv_color.setTextColor(accentColor);
        }
    }

    /**
     * Sets the playback mode and saves it in SharedPreferences
     * @param shuffleMode Playlist.ShuffleMode.SEQUENTIAL or Playlist.ShuffleMode.SHUFFLE
     * @param toastMessage Progress message
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        // The activity's list is shuffled each time SHUFFLE is chosen; choosing SEQUENTIAL only
        // changes the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's list takes the same mode and is shuffled only when there is no activity
        // list or hasSameOrder reports that its order differs from the activity's list.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The activity's list was already shuffled above, so the service list is shuffled only
            // when hasSameOrder reports a different order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null)? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // The mode is stored with commit, so getShuffleMode reads it back from the preferences
        // file from then on.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // A null or empty message shows no toast; the options menu passes null.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode and saves it in SharedPreferences
     * @param repeatMode Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, or
     * Playlist.RepeatMode.ALL_TRACKS
     * @param toastMessage Progress message
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastMessage) {
        // The service gets the mode through its setter while the activity's list gets it directly;
        // both are then stored in the preferences.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Without a playlist only the service, the icon and the stored value change.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick repeated changes replace the text instead of
            // queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up afresh on each call, because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service is playing this activity's playlist.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Before the track is prepared the bar shows 0 and no position is read.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    // Progress, maximum and seek positions all use the units of getDuration and
                    // getPosition. A value of -1 from either means unknown and shows
                    // "0:00".
                    seekBar.setMax(duration);
                    // The title is reloaded from the service only when titleView is null, as it is
                    // after onStop or playTrackAt.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int current = audioService.getPosition();
                    // Example: a position of 65000 is shown as TimeFormatter.format(65000) and the
                    // bar sits at 65000 of the duration.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // The duration is read again for the total time label, with -1 shown as
                    // "0:00".
                    duration = audioService.getDuration();
                    setTotalTime((duration != -1)? TimeFormatter.format(duration) : "0:00");

                    // Starts progressUpdater, which then reschedules itself every 1000 ms while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces any earlier one on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; changes made by setProgress pass false for
                        // fromUser and are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                // The service seeks only if it is still playing this playlist,
                                // while the time label follows the drag either way.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play or pause is shown according to the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a service, or while it plays another list, the bar cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Keeps the seek bar and time label in step with the service once per second; the loop ends
     * when playback stops or when onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 shows "0:00", and ProgressBar clamps the -1 progress to 0.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // Reposts itself only while the service reports it is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu puts the playlist position in the item id and the action code
        // in the group id; for example an item added with group 4 and id 5 shares track 5.
        int id = item.getItemId();
        if (id != -1) {
            int position = id;
            int groupId = item.getGroupId();
            // The switch is on the group id, so each action code is compared against the group,
            // not the item id.
            switch (groupId) {
            case MENU_RINGTONE:
                // Disabled entries fall out of the switch and are still reported as handled.
                if (ringtoneMenuEnabled) {
                    // Writing system settings may need the user's grant first;
                    // requestWriteSettings saves the action and onActivityResult resumes it.
                    if (canWriteSettings()) {
                        applySoundWithPermission(MENU_RINGTONE, position);
                    } else {
                        requestWriteSettings(MENU_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(MENU_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(MENU_NOTIFICATION_SOUND, position);
                    }
                    return true;
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(MENU_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(MENU_ALARM_SOUND, position);
                    }
                    return true;
                }
                break;
            // Builds share text for the selected track; a missing playlist or item shows an error
            // toast and nothing is started.
            case MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    String listeningText = "";
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            listeningText = buildListeningText(playlistItem);
                            // A listening text of length 0 is replaced by the listening_to text
                            // with the app title.
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppDefaults.getTitle(this, defaultTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else  {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else  {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // trackInfoItem must be set before showDialog, because onPrepareDialog starts the
            // fetch from it.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        // Show loading track info dialog
                        trackInfoItem = item1;
                        // The fetching dialog is shown first; the info dialog replaces it when
                        // showTrackInfo runs.
                        showDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                }
                return true;
            // Download-and-play and plain download accept only items that are cacheable and not
            // live streams.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(position);
                    // Other items are ignored without a message, and the entry is still reported
                    // as handled.
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent starts the cache service with the URI and
                        // the AUTOPLAY extra.
                        if (cacheService != null) {
                            cacheService.download(item1.uri, false, true);
                        } else {
                            // Passes AUTOPLAY true here, as download passes true as its third
                            // argument in the branch above.
                            Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", item1.uri);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Same as download-and-play, with false for the third download argument and for the
            // AUTOPLAY extra.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item1.uri, false, false);
                        } else {
                            Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", item1.uri);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    final AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                return true;
            // The track-play entry and the context play entry both play the track at the chosen
            // position.
            case MENU_PLAY_TRACK:
            case MENU_PLAY:
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this playlist and the chosen position
            // is its current track.
            case MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    // A position that is not the current track leaves playback untouched.
                    boolean trackIsPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (trackIsPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Stops the service only for the current track of this playlist, under the same test
            // as pause.
            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean trackIsPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (trackIsPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Resets progress to START_POSITION: the player rewinds when the track is the one
            // playing, and the stored cache progress for the URI is reset when the cache service
            // is bound.
            case MENU_RESET_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    // Rewind the player if the specified position is the one currently being played
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // The service is told not to auto-play before seeking, so the reset does
                        // not start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(START_POSITION);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), START_POSITION);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), START_POSITION);
                        handled = true;
                    }
                    // The list is redrawn so the row's progress indicator updates.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                // Every path through this case reports the item handled.
                return true;
            }
            // Deletes the cached file through the bound cache service, or starts the cache service
            // with a DELETE intent and the URI when it is not bound.
            case MENU_DELETE_FILE:
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.uri);
                        } else {
                            Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            // Unknown group ids go to the base class.
            default:
                return super.onContextItemSelected(item);
            }
            // Reached only through a break, when an entry is disabled or a share built no intent;
            // the item is still reported handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as a row that no longer exists, are ignored.
        if (position < 0) return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid index; every entry uses the action code as its group
        // and the position as its id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is added only when the item exists.
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in
            // setRingtoneFromItem.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reports telephony unless the device says its phone type is PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Example: a device reporting PHONE_TYPE_NONE gives false, which hides the ringtone entry
        // and refuses ringtone requests.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout as the activity's content.
        setContentView((R.layout.audio_main));
    }

    /**
     * Puts a ProgressBar in the refresh item as its action view; when the item does not exist yet,
     * the request is remembered in startProgressWhenReady.
     */
    private void updateRefreshProgress() {
        boolean ready = false;

        // With the item present the spinner starts now and startProgressWhenReady is cleared.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
        } else {
            ready = true;
        }
        startProgressWhenReady = ready;
    }

    /**
     * Removes the spinner, if any, and cancels a deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    // Attach the playlist to the list adapter, restore the scroll position and
    // start a pending refresh if needed
    private void refreshList() {
        // Attaches the playlist to the list, restores the saved scroll position and starts a
        // pending refresh; nothing happens before the RecyclerView is found.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as context, select listener and menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio280397);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved first visible row, or 0, is scrolled to whenever the list is refreshed.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // The flag is cleared here only when both the playlist and the service exist; otherwise
        // onServiceConnected deals with it.
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Playback of track 0 starts when the service is stopped, or when it is paused on a
            // different playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrackAt(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Makes position the current track and asks the service to play it; it does nothing for the
     * service when the adapter has no item there or the service is not connected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The activity's current index moves even when playback cannot start.
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter, so it must hold the same playlist as this.playlist.
        AudioItem item = (adapter != null)? (AudioItem)adapter.getItem(position) : null;
        // The playlist is handed over before the play intent, so TRACK_INDEX refers to this list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes refreshPlayerUi load the new title from the service.
            titleView = null;
            // Without a binding, the play intent is also used to bind, and the UI refresh waits
            // for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            // Updates the seek bar, times and buttons at once when already bound.
            refreshPlayerUi();
        }
    }

    /** Handles connecting to and disconnecting from AudioService */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef; it
            // is used below without a null check.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A paused player makes the current time start blinking at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Attach this activity to the running player if it is the one playing this playlist
            if (playlist != null && audioService != null) {
                // A service playing this same playlist has its list adopted, because it may have
                // been shuffled; a service with no list or an empty one gets this activity's list
                // instead.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopting the service's object keeps one shared list, so index changes made
                    // by either side are visible to both.
                    if (playlist.isSameAs(serviceList)) {
                        // The service's playlist may have been shuffled, so replace this
                        // activity's playlist with the one in the player
                        playlist = serviceList;
                        // startIndex 0 and autoplay off keep handing over a playlist from starting
                        // playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service had nothing to play, so it takes this playlist without starting.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // If a refresh was done, start playing the first track
                if (pendingRefresh) {
                    // A refresh requested before the connection starts track 0 now.
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators show the stored shuffle and repeat modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /** Handles connecting to and disconnecting from AudioCacheService */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // On connection the cache service reference is stored, the bound flag set and this
            // screen's cache file selected.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // Selects the Audio280397_cache.dat cache file for this screen's tracks.
            cacheService.selectCache("Audio280397_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // On disconnection the loader reference is also dropped.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /** Stops blinking and shows the current time */
    private void stopBlinking() {
        // Stopping the blink also makes the time visible again, since a tick may have left it
        // hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Starts blinking the current time */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /** Resets the seek bar and the current time display */
    private void resetProgress() {
        // Looks the seek bar up when needed, sets it to 0 and shows "0:00".
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /** Shows the current shuffle and repeat modes */
    private void updateModeIcons() {
        // Both icons are drawn from the stored preferences, not from the lists.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Hands the given playlist to the audio service, keeping the position of the
     * track being played if the service already plays the same playlist
     */
    private void attachPlaylistToService(Playlist newList) {
        // Gives newList to the service, carrying over the service's current track when the service
        // already holds the same playlist. If the service list differs from the activity's list
        // and is not the same playlist as newList, the method returns and leaves the service
        // alone.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Runs Playlist.checkConsistency before the lists are compared.
                Playlist.checkConsistency();
                // When the service list equals the activity's playlist, the index lookup is
                // skipped and only the playback state is copied.
                if (!serviceList.isEqualTo(playlist)) {
                    // A service busy with another playlist is left unchanged.
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // Example: a service list whose current index is 2 and whose item 2 is the
                    // playing item makes newList's current index 2.
                    int index = serviceList.getCurrentIndex();
                    // When the index is -1 or does not point at the playing item, the playing item
                    // is looked up in newList, first with indexOf and then by its URI; with no
                    // playing item the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of newList, leaves newList's current
                    // index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // newList takes the service's playback state, so a playing or paused state shows
                // on the new list.
                newList.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 each time a list is handed over.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Tests whether the cached file of the given URI exists
     */
    private boolean isCachedFileAvailable(String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the path
        // the service gives for that URI.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    private void expandPlaylist() {
        // The EXPAND intent goes to the playlist manager service; its result comes back as a
        // PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio280397_PlaylistManager.class);
        // The playlist built here has only its id, source, modes and class name set, and is stored
        // as the manager's loaded playlist before the request.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio280397/playlist_762122_643747_280397";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The same id as the resource-built list in onCreate.
        Audio280397_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio280397_track_files);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio280397_track_titles);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio280397_track_descriptions);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio280397_track_types);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        // The manager receives the resource array ids, the playlist file name and a request to
        // save after expanding.
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The spinner starts as the request is sent and stops when PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        startService(intent);
        updateRefreshProgress();
    }

    private void loadPlaylistFile(long maxAgeMillis) {
        // Asks the manager to load PLAYLIST_FILE; the answer arrives as PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.action.LOAD",
                null,
                this,
                Audio280397_PlaylistManager.class);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        // The maximum age in milliseconds is passed to the manager unchanged.
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and its stream metadata
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // Compares by reference with StreamMetadata.empty(), the same value onPrepareDialog passes
        // when it skips fetching.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            // Example: title "Radio" and song "Tune" give "Radio", a blank line, then "Tune",
            // using the platform line separator; an empty song title leaves only the item title.
            trackInfoTitle = (metadata.getSongTitle().length() > 0)?
                    item.title + nl + nl + metadata.getSongTitle() : item.title;
            // The metadata text has five lines: online or offline according to whether status is
            // non-zero, then current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcast = getString(metadata.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                    + nl + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                    + nl + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)
                    + nl + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)
                    + nl + getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item, so it can be null, which hides its section.
        trackInfoDescription = item.description;
    }

    /** Clears the track info task */
    void resetTrackInfo() {
        // Package-private so other classes in this package can call it; it forgets the task
        // reference without cancelling the task.
        trackInfoTask = null;
    }

    /** Shows the track info text from its top */
    void resetTrackInfoScroll() {
        // The next info dialog opens scrolled to the top.
        trackInfoScrollY = 0;
    }

    /** Clears the item whose track info was requested */
    void clearTrackInfoItem() {
        // Forgets the item, so onSaveInstanceState no longer stores a fetch in progress.
        trackInfoItem = null;
    }

    /**
     * Shows the track info dialog from the information in the stream metadata
     * @param metadata Metadata of the Shoutcast radio stream
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Task and item are cleared at once; the dialog work is posted to the handler, which was
        // created with the activity, so it runs on that thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The order matters: the fields are filled and showingTrackInfo is set before
            // showDialog, because onPrepareDialog fills the dialog only when that flag is true.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    // Marks the dialog as shown so it survives recreation and is closed again by
                    // OK or cancel.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tests if the given HTML differs from the last error HTML
     * @param data Error HTML
     * @return true if the HTML is not null and is not the most recent
     */
    private boolean isNewErrorHtml(String data) {
        // Example: with lastErrorHtml "a", the value "b" gives true and "a" gives false; null
        // always gives false.
        return ((data != null) && (!data.equals(lastErrorHtml)));
    }

    private boolean canWriteSettings() {
        // From Android 6.0 (API 23) the grant is checked with Settings.System.canWrite; earlier
        // versions have no such check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettings(final int code, final int index) {
        // The pending action and track are stored before asking, so onActivityResult can resume
        // them after the settings screen.
        pendingPermissionCode = code;
        pendingPermissionTrack = index;
        // OK opens the system screen for changing this app's write-settings grant with request
        // code 50; cancel, dismissal or any other button drops the pending action.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionCode = -1;
                            pendingPermissionTrack = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The intent's data is a package: URI, so the settings screen opens
                            // for this app.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingPermissionCode = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onclick,
                DialogInterface.OnCancelListener oncancel) {
        // The same click listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, onclick).setNegativeButton(android.R.string.cancel, onclick).setOnCancelListener(oncancel).create().show();
    }

    /**
     * Updates the view showing whether shuffle mode is enabled
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL shows the shuffle icon in iconColor, SHUFFLE keeps the current drawable and
        // tints it with the accent, and any other mode falls back to the plain icon in iconColor.
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            // A null mode makes this switch throw NullPointerException.
            switch (mode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconColor;
                break;
            // No drawable is set for SHUFFLE, so the icon stays as last set and only its tint
            // changes.
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the view showing the current repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF and any unknown mode show the plain repeat icon in iconColor; ONE_TRACK shows the
        // repeat-one icon in the accent color.
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
            default:
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            // ALL_TRACKS uses the same drawable as OFF and ends with the accent tint, so only the
            // color tells the two apart.
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /** Broadcast receiver for messages from AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the player's broadcasts only while the service is playing this activity's
         * playlist; all others are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is compared against the exact strings added to the filter in onStart.
            String action = intent.getAction();
            // isPlayingCurrentPlaylist is false before the service connects, so early broadcasts
            // are dropped.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateVal = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");
                intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(playbackStateVal)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // Stopping resets the bar to 0, shows the play button and ends any blinking; a
                // real title is cleared, while the no_track placeholder stays.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Compares against the no_track text so the placeholder is not replaced with
                    // an empty title.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                // Update the track selection
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list so the highlight of the playing row follows
                // it.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra is treated as position 0.
                    int position = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; while the service is stopped and a
                // real title is showing, the title is blanked instead.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if (!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED".equals(action)
                    && "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves the title as
                // it is.
                String errorMessage = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /** Broadcast receiver for messages from SetRingtoneService */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /** Broadcast receiver for messages from AudioCacheService */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Broadcast receiver for messages from PlaylistManager */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's replies: a loaded or expanded list replaces the activity's
            // playlist, a missing file starts an expansion, and an expansion error stops the
            // spinner.
            String action = intent.getAction();
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the audio service is playing the playlist of this activity
                boolean isCurrentPlaylist = true;
                // && binds before ||, so this is false when the service is missing, or when it
                // holds a list that is not the same as the current one; a service with no list
                // counts as current. It is computed before playlist is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isCurrentPlaylist = false;
                }

                // Load the options
                Playlist.RepeatMode repeatOption = getRepeatMode();
                // The stored modes override whatever modes the loaded file carried.
                Playlist.ShuffleMode shuffleOption = getShuffleMode();
                final Playlist loadedPlaylist = Audio280397_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list becomes the activity's playlist before it is given to the
                    // service and the adapter.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatOption;
                    playlist.shuffleMode = shuffleOption;
                    // May move the loaded list's current index to the service's playing track.
                    attachPlaylistToService(playlist);
                    refreshList();

                    // Show the shuffle and repeat states from the options
                    updateModeIcons();

                    // Writes the list back through the manager with its current modes.
                    savePlaylist();
                    // When the service held this playlist, it now gets the loaded object itself.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();

                    // A paused player of this playlist starts the blinking time again.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist file not found: expand the playlist and save it
                expandPlaylist();
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the audio service is playing the playlist of this activity
                boolean isCurrentPlaylist = true;
                // Same test as for a loaded list, evaluated before playlist is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isCurrentPlaylist = false;
                }

                // Reload the options
                Playlist.RepeatMode repeatOption = getRepeatMode();
                Playlist.ShuffleMode shuffleOption = getShuffleMode();
                // An expansion is handled like a load, without the save and without the UI refresh
                // and blink check.
                final Playlist loadedPlaylist = Audio280397_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatOption;
                    playlist.shuffleMode = shuffleOption;
                    attachPlaylistToService(playlist);
                    refreshList();

                    // Show the shuffle and repeat states from the options
                    updateModeIcons();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a loaded playlist was available.
                stopRefreshProgress();
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses only ERROR_EXPANDING changes anything; a missing STATUS
                // extra is ignored, and a name that is no PlaylistStatus makes valueOf throw
                // IllegalArgumentException.
                String stateVal = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");
                if (stateVal != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateVal);
                    // ERROR_LOADING, ERROR_SAVING and any other status change nothing.
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    }
                }
            }
        }
    }

    private void savePlaylist() {
        // Sends SAVE with the playlist file name; the result arrives as PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280397.PlaylistManager.action.SAVE",
                                    null,
                                    this,
                                    Audio280397_PlaylistManager.class);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        // The list to save is passed through the manager's static loaded-playlist slot, set before
        // the intent is sent.
        Audio280397_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Tests whether there is a current playlist and it is the one currently playing
     * @return true if there is a current playlist and it is the one currently playing
     */
    private boolean isPlayingCurrentPlaylist() {
        // isSameAs is called with the service's list, which may be null.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show the pause button only while this playlist is playing
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        // Exactly one of play and pause is visible; for example, a service playing another
        // playlist shows play even though isPlaying was passed as true.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // The buttons are looked up again only when their fields are null.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!= null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the track title.
     * @param status Status text to show
     */
    private void setTrackTitle(String status) {
        // statusText is stored even when no view exists yet, so it can be saved in the instance
        // state and shown after recreation.
        statusText = status;
        // The view is cached after the first lookup until onStop or playTrackAt sets the field
        // back to null.
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Sets the current playback time.
     * @param time Current position time to show
     */
    private void setCurrentTime(String time) {
        // The current-time view is cached after the first lookup and also serves the blink
        // runnable.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the duration time.
     * @param time Duration time of current item
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private String getSoundTypeName(int type) {
        int res;
        // Maps one of the three RingtoneManager types to its display name for error messages.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            res = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            res = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            res = R.string.alarm_sound;
            break;
        default:
            // Any other type throws; every caller shown passes TYPE_RINGTONE, TYPE_NOTIFICATION or
            // TYPE_ALARM.
            throw new IllegalArgumentException(
                    "Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Apply the sound from the specified track as the ringtone, notification sound,
     * or alarm sound
     * @param position Position in playlist of the track to get
     */
    private void setRingtoneFromItem(int position, int type) {
        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid position gives a null item and the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position)? playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams cannot become a sound; on a device without telephony only the
                    // ringtone type is refused.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Shown when a ringtone is requested on a device without telephony.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the sound
                        // type, and reports through the broadcasts SetRingtoneReceiver listens
                        // for.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending action, then makes sure WRITE_EXTERNAL_STORAGE is granted before applying
     * the sound.
     */
    private void applySoundWithPermission(final int code, final int position) {
        pendingPermissionCode = code;
        pendingPermissionTrack = position;
        // Without the storage permission, the request is made either straight away or after an
        // explanation dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the explanation dialog comes first and its
            // OK button makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again from the dialog
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionCode = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the menu code (1, 2 or 3), which
                                    // onRequestPermissionsResult switches on to choose the sound
                                    // type.
                                    ActivityCompat.requestPermissions(Audio280397.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionCode);
                                    break;
                                default:
                                    pendingPermissionCode = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed: request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Permission has already been granted
            switch (code) {
            // With the permission already granted the sound is applied at once: ringtone,
            // notification and alarm codes map to the matching RingtoneManager types.
            case MENU_RINGTONE:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_NOTIFICATION_SOUND:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_ALARM_SOUND:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            // The pending action is cleared once it has run.
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Callback for the result from requesting permissions.
     * If the request is cancelled, the result arrays are empty.
     *
     * @param requestCode  The request code passed when requesting the permission.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the menu code passed to requestPermissions; the track comes from
        // pendingPermissionTrack, stored before the request.
        switch (requestCode) {
        case MENU_RINGTONE: {
            // A cancelled request yields an empty grantResults, so nothing is applied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case MENU_NOTIFICATION_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case MENU_ALARM_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending action is cleared after every result, including codes passed to the base
        // class.
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Task for updating the cache states of the playlist items
     */
    final class CacheStatusTask extends AsyncTask {
        /** Activity being used */
        Audio280397 activity;

        /**
         * The activity field must be assigned before execute, because it is dereferenced here
         * without a null check. The task walks the playlist on a background thread and corrects
         * the cache service's flags and states.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing is checked or changed without both a playlist and a cache service; the
            // result is then false.
            Playlist list = activity.playlist;
            boolean needRefresh = false;
            // Reads the cache and auto-download settings once for the whole pass.
            if (list != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the player connected, each cached item's play state is also brought into
                // line with the service; without it, only the downloaded flags are checked.
                if (activity.audioService != null) {
                    // Whether the audio service is currently playing our playlist
                    boolean playlistIsLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service holds another playlist, the empty item is used, so no row
                    // counts as current.
                    AudioItem currentItem = (playlistIsLoaded)?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    needRefresh = false;
                    // The loop stops early once the task is cancelled.
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String uri = item.uri;
                            // isSameAs decides which row is the playing track.
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only items the cache service already knows are corrected; unknown
                            // URIs are skipped here.
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Clear the downloaded flag if the cached file can't be used
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                    // An entry marked downloaded loses the mark when caching is
                                    // off or its file is gone.
                                    activity.cacheService.setDownloaded(uri, false);
                                    needRefresh = true;
                                }
                                // The state is read from the cache item fetched before
                                // setDownloaded was called.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live streams are downloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Download queued items
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Uses the same false, false arguments as the plain
                                        // download menu entry.
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsLoaded || !isCurrentItem)) {
                                    // A row marked playing or streaming that is no longer the
                                    // current track of this playlist is reset to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // Update the current item state
                            if (playlistIsLoaded && isCurrentItem) {
                                // The current track is marked STREAMING or PLAYING while playing,
                                // PAUSED while paused, and left as it is in any other state,
                                // without requesting a redraw.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused is
                                    // skipped, so needRefresh is not set for it.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the downloaded flags are corrected, under the same
                    // rule.
                    int count = activity.playlist.size();
                    needRefresh = false;
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem item = activity.playlist.getItem(pos);
                        if (item != null) {
                            String uri = item.uri;
                            // Same test as above: caching off or a missing file clears the
                            // downloaded mark.
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is returned boxed, as the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean built in doInBackground.
            Boolean needRefresh = (Boolean)result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // RecyclerView exists.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                // Refresh the list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
