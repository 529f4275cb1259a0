/*
 * Drives the audio playlist screen: it lists the tracks, offers play, pause, previous, next,
 * shuffle and repeat controls, and hands playback to a bound AudioService while it mirrors that
 * service's state in the seek bar, time labels and title. The playlist is either built at once
 * from resource arrays or, when expandable, loaded, expanded and saved through the
 * Audio280384_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns into the
 * local playlist and passes on to AudioService. onStart binds and registers three receivers, and
 * onStop unbinds and unregisters them. Service broadcasts are acted on only while
 * isPlaylistPlaying holds. Shuffle and repeat modes live in shared preferences and take priority
 * over the playlist's own fields, while per-track context actions set sounds through a two-step
 * permission flow, share, drive the audio cache, or fetch track info through a progress dialog.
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

public class Audio280384 extends AndromoActivity implements View.OnClickListener,  TrackListAdapter.TrackSelectListener,  TrackListAdapter.TrackMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.NavigationHelper themeHelper=new AndromoActivity.NavigationHelper();
    /**
     * Request code for the system write-settings screen, which onActivityResult checks to resume a
     * pending ringtone request. The storage permission requests use the ringtone type 1 to 3 as
     * their code instead, and those answers arrive in onRequestPermissionsResult.
     */
    private static final int REQUEST_ACTIVITY_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: TRACK_INFO_DIALOG
     * shows the collected track info, and TRACK_PROGRESS_DIALOG stays up while that info is
     * fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_PROGRESS_DIALOG = 3;
    protected RecyclerView recyclerView;
    /**
     * Set in onServiceConnected from the binder's service reference and cleared in onDestroy; most
     * controls do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Looked up lazily by onCreate and updatePlayButtons; when both exist, updatePlayButtons
     * leaves exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cached views filled in by setCurrentTime and setTotalTime on first use.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The playlist this screen shows. After onServiceConnected adopts the service's copy it is the
     * very same object as the service's playlist, so changes made to it also reach the service.
     */
    private Playlist playlist;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already shown.
     */
    private Toast toast = null;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * serviceBinding marks a bindService call in flight so onStart does not bind a second time
     * before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Created with the activity, so runnables posted to it run on the activity's thread;
     * showTrackInfo and onPrepareDialog post their dialog work to it so it runs after the current
     * call has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Connection used by both onStart and playTrack to bind AudioService.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Done first so the seek bar, times and buttons show whatever the service is already
            // doing before the playlists are reconciled.
            updateSeekBar();
            // A paused service makes the current time blink, as the Paused branch of
            // AudioServiceReceiver does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            // Reconciles the two playlists. When the service holds a non-empty playlist that
            // isSameAs ours, the service copy is adopted so its current index and state survive,
            // and the adapter is pointed at it. When the service holds none or an empty one, ours
            // is pushed to it. A non-empty but different service playlist is left alone.
            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (null != servicePlaylist && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts the first track as soon as a playlist and a service are
                // both present; refreshList does the same when the service is already bound.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are refreshed from the stored modes, which getShuffleMode and
            // getRepeatMode read from preferences before anything else.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect it keeps the cache service and selects this screen's own cache file,
     * Audio280384_cache.dat; on disconnect it clears the bound flag and the load helper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("Audio280384_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    private AudioServiceReceiver audioReceiver;
    private SeekBar seekBar;
    /**
     * Resource id of the default app title, looked up once in onCreate and used for share text
     * when nothing better is available; -1 means not looked up yet.
     */
    int defaultTitleId = -1;
    /**
     * Ringtone request carried across the permission dialogs: the context-menu type (1 ringtone, 2
     * notification, 3 alarm) and the track position. Both are -1 when nothing is pending and go
     * back to -1 once the flow ends or is cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Last toolbar color from onToolbarSwatchReady, applied as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is saved as StatusText so onCreate can restore the
     * title, and it is compared with the no_track string when playback stops.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Each tick toggles the current-time label between visible and invisible, making it blink
     * while paused; the Playing, Preparing and Stopped branches of AudioServiceReceiver stop it
     * and force the label visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility that the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Self-rescheduling ticker. Each run copies the service position into the seek bar and time
     * label, then posts itself again after 1000 ms only while the service is playing, so it stops
     * on its own after a pause or stop. updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int seekPosition = audioService.getPosition();
                    // On -1 the bar receives the raw value while the label falls back to 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals it gets no status lookup and shows
     * empty metadata instead. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that goes through the playlist manager
     * instead of being built at once; it decides whether onStop saves the playlist and onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service are ready;
     * onCreate clears it.
     */
    private boolean pendingRefresh;
    /**
     * Set when the activity hands over its non-configuration instance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Its first fully visible row is saved by savePlaybackState, and refreshList scrolls back to
     * that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Tint for active controls; applyThemeColors replaces it with the toolbar theme's primary
     * color or the swatch foreground.
     */
    private int defaultColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors sets it to the theme's
     * secondary color, falling back to defaultColor.
     */
    private int themeAccentColor = -536870913;
    /**
     * Refresh action item, kept only when needRefreshAction is true. While it is null,
     * showRefreshSpinner only records that a spinner is wanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a spinner has been requested but the refresh item does not exist yet;
     * onCreateOptionsMenu shows it once the item is created. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Feature switches checked both when the track context menu is built and again when one of its
     * entries is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the toolbar share action is kept in the options menu.
     */
    private boolean shareMenuEnabled = true;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoadTask cacheHelper;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Background pass that reconciles cache entries with the playlist; onStop cancels it.
     */
    private Audio280384.CacheSyncTask cacheTask;
    /**
     * True while the track info dialog is up. It is saved as ShowingTrackInfo and cleared when the
     * dialog is confirmed or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info text, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog, set by showTrackInfo and kept across recreation under
     * the TrackInfo keys; a null or empty one hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; saved as GettingTrackInfo and restored in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running lookup for pendingItem; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;

    /**
     * Builds the analytics event name: "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio280384_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds share text for one track. With a title, whichever of album, artist and year are
     * present follow it in parentheses, joined by ", ", and a uri is appended after a space.
     * Without a title the label is just the uri. The label then goes into the listening_to string.
     * Example: title "Song", no album, artist "X", year "1999" and uri "a.mp3" give "Song (X,
     * 1999) a.mp3".
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String cols;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With none of album, artist and year present, no parentheses are added at all.
                if(!hasAlbum && !hasArtist && !hasYear) {
                    cols = title;
                } else {
                    cols = title + " (";
                    if(hasAlbum) {
                        cols = cols + album;
                        if(hasArtist) {
                            cols = cols + ", " + artist;
                        }

                        if(hasYear) {
                            cols = cols + ", " + year;
                        }
                    } else if(hasArtist) {
                        cols = cols + artist;
                        if(hasYear) {
                            cols = cols + ", " + year;
                        }
                    } else if(hasYear) {
                        cols = cols + year;
                    }

                    cols = cols + ")";
                }

                if(item.hasUri()) {
                    if(cols.length() > 0) {
                        cols = cols + " ";
                    }

                    cols = cols + item.uri;
                }

                label = cols;
            } else {
                // A track without a title falls back to its uri; if that is empty too, the label
                // stays empty.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{label});
    }

    /**
     * Settings.System.canWrite exists only from API 23, so older versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * First step of the ringtone flow, used when write access to system settings is lacking. The
     * request is remembered and, after the user confirms, the system's manage-write-settings
     * screen for this package is opened. onActivityResult picks it up under
     * REQUEST_ACTIVITY_WRITE_SETTINGS and continues with requestStoragePermission.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens this app's own entry in the write-settings screen.
                        intent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));
                        startActivityForResult(intent, REQUEST_ACTIVITY_WRITE_SETTINGS);
                        break;
                    // Cancel and any other button drop the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            // Dismissing the dialog without pressing a button also drops the pending request.
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Second step of the ringtone flow, which needs external storage write permission. If it is
     * not granted, the system request is made with the ringtone type as its request code, after an
     * explanatory dialog when shouldShowRequestPermissionRationale asks for one, and
     * onRequestPermissionsResult finishes the job. If it is granted, the sound is set at once.
     * Types 1 and 2 pass through while type 3 becomes 4, so an alarm request for track 5 calls
     * setRingtone(5, 4).
     */
    private void requestStoragePermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The remembered type becomes the request code, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio280384.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio280384.this.pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio280384.this.pendingRingtoneType = -1;
                                Audio280384.this.pendingTrackPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio280384.this.pendingRingtoneType = -1;
                        Audio280384.this.pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(position, 1);
                    break;
                case 2:
                    setRingtone(position, 2);
                    break;
                case 3:
                    setRingtone(position, 4);
            }

            // Cleared after a direct set; the branches that wait for the user clear the pair in
            // their own callbacks instead.
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }

    }
    /**
     * Maps a setRingtone type to a label for messages: 1 ringtone, 2 notification sound, 4 alarm
     * sound. 3 is the context-menu number for the alarm and is rejected here, so callers convert
     * it to 4 first; any other value also throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Registered in onStart and unregistered in onStop for SetRingtoneService's RINGTONE_SET and
     * ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Asks SetRingtoneService to install a track as a sound of the given type (1, 2 or 4). The
     * checks run in order, and each failure shows a toast and stops: external storage must be
     * mounted, a playlist must exist, the position must be valid, the track must not be a live
     * stream, and a ringtone additionally needs cellular service. The service receives the item,
     * the playlist folder and the type in the intent.
     */
    private void setRingtone(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position)?this.playlist.getItem(position):null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), 1).show();
                        return;
                    }

                    // Only the ringtone type is refused without telephony; notification and alarm
                    // sounds still go ahead.
                    if(!this.hasCellularService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), 1).show();
    }

    /**
     * Asks the playlist manager service to load Audio280384_playlist.json, passing maxAgeMillis in
     * the MAX_AGE_MILLISECS extra. The answers are handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280384.PlaylistManager.action.LOAD", (Uri)null, this, Audio280384_PlaylistManager.class);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280384_playlist.json");
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * SHUFFLE tints the icon with defaultColor. SEQUENTIAL and any other value reset the shuffle
     * icon and tint it with themeAccentColor, the tint applyThemeColors gives to inactive
     * indicators.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, refreshes the
     * indicator, stores the mode under PLAYLIST_MODE so getShuffleMode returns it, and shows
     * message when it is non-empty. The service copy is not shuffled again when hasSameOrder
     * reports that it already matches the local order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before getShuffleMode can
                // read it again.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OFF and unknown values show the plain repeat icon in themeAccentColor. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in defaultColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            switch(mode) {
                case OFF:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, updates the indicator, and stores
     * it under REPEAT_MODE for getRepeatMode. message is toasted when non-empty; the options menu
     * passes null so its choices stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Called by the adapter when a row is tapped; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if(position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track. Each entry's item id is the track position and its
     * group names the action: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     * onContextItemSelected decodes both. Nothing is added for an invalid position, and the
     * ringtone entry appears only with cellular service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int id) {
        if(this.playlist != null && this.playlist.isValidIndex(id)) {
            AudioItem item = this.playlist.getItem(id);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasCellularService()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }

        }
    }

    // clear the track info task
    void resetTrackInfo() {
        this.pendingTask = null;
    }

    // show the track info text from its top
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    // clear the item whose track info was requested
    void clearTrackInfoItem() {
        this.pendingItem = null;
    }

    /**
     * Final step of a track info lookup. It clears the pending lookup at once, then on the
     * handler's thread removes the progress dialog, fills the track info texts and opens the info
     * dialog. With usable stream metadata the title gets the current song appended after a blank
     * line, and the status block lists state, listeners and bitrate; otherwise only the track
     * title is shown. Artist, album and year are set empty, so their sections are hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // description holds the platform line separator used to join the lines below.
                    String description = System.getProperty("line.separator");
                    removeDialog(Audio280384.TRACK_PROGRESS_DIALOG);
                    // StreamMetadata.empty() counts as no metadata, just like null.
                    if(metadata != null && metadata != StreamMetadata.empty()) {
                        if(metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + description + description +metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A metadata status other than 0 is reported as online.
                        trackInfoShoutcast = getString(metadata.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + description
                                + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + description
                                + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + description
                                + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + description
                                + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The info text opens at the top for a fresh lookup.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio280384.TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * True when html is non-null and differs from lastBadHtml. With lastBadHtml null any non-null
     * uri counts as new, and a null uri never does.
     */
    private boolean isNewHtml(String html)
    {
        return (html!=null && !html.equals(this.lastBadHtml));
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons go to the same listener, which tells them apart by
     * the button id (BUTTON_POSITIVE or BUTTON_NEGATIVE); closing it without a button calls
     * cancelListener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when isPlaying is true and our playlist is the one in the
     * service; otherwise the reverse. So while the service plays another playlist, this screen
     * still offers play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playerActive = isPlaying && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playerActive) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playerActive) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens listed as parents, from the activity_000_classes array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Turns playlist manager broadcasts into local state. LOADED and EXPANDED install the
     * manager's current playlist with the stored modes, sync it to the service and refresh the
     * list. NOT_LOADED falls back to expanding from the resource arrays. ERROR carries a
     * PlaylistStatus in its STATUS extra, and only ERROR_EXPANDING triggers a response.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist;
            if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service held the
                // old playlist or none at all and should receive the new one.
                isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio280384_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file holds.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a loaded playlist is saved here; expandPlaylist asks for saving through
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    if(isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // The blink resumes only when the service is paused on this playlist.
                    if(audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio280384_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The expansion was started with a spinner, which ends here whether or not a
                // playlist arrived.
                hideRefreshSpinner();
            } else if(!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280384.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    switch(PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. When the service
     * holds a playlist not equal to this.playlist, that playlist must be the same as newPlaylist
     * or the method returns without touching the service; the current index is then carried over
     * and the playback state copied. When the service holds no playlist, newPlaylist is pushed as
     * it is. Both callers assign playlist = newPlaylist first, so the equality test compares
     * against the new playlist.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item the service
                    // reports as current. Otherwise the current item is looked up in newPlaylist
                    // by indexOf, then by indexOfUri, and -1 means no match. Example: service
                    // index 3 holds a different item than getCurrentItem, which sits at 7 in
                    // newPlaylist, so 7 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in newPlaylist, including -1, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so it can still be saved
     * and restored; the view is looked up on first use.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * True when a service is bound and its playlist isSameAs this screen's playlist. Service
     * broadcasts, seek bar drags and the prev and next buttons depend on it.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Background pass that brings cache entries in line with the playlist and the player,
     * returning TRUE when any entry changed so onPostExecute redraws the list. It checks for
     * cancellation between tracks. With a service it also updates play states; without one it only
     * clears downloaded flags whose file is gone or whose caching is off.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; doInBackground dereferences it at
         * once, so it has to be set before execute.
         */
        Audio280384 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = this.owner.playlist;
            boolean changed = false;
            if(ownerPlaylist != null && this.owner.cacheService != null) {
                // Both cache settings are read once per pass.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(this.owner.audioService != null) {
                    boolean isCurrentPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // Outside the current playlist AudioItem.empty() is used as the current item,
                    // and isCurrentTrack is always checked together with isCurrentPlaylist below.
                    AudioItem currentItem = isCurrentPlaylist?this.owner.audioService.getCurrentItem(): AudioItem.empty();
                    int count = this.owner.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if(this.owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                // A downloaded flag survives only when caching is on and the file
                                // exists. Downloaded with caching off, or with caching on but the
                                // file gone, both end up not downloaded.
                                if(cacheItem.downloaded && !(keepCached && this.owner.hasCachedFile(uri))) {
                                    this.owner.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry starts downloading only with auto-download on and
                                // only for cacheable tracks that are not live streams.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(track.isCacheable() && !track.type.isLiveStream()) {
                                        this.owner.cacheService.download(track.uri, false, false);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; other states leave its entry as it
                            // is.
                            if(isCurrentPlaylist && isCurrentTrack) {
                                if(this.owner.audioService.isPlaying()) {
                                    if(this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if(this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = this.owner.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if(this.owner.cacheService.contains(uri) && this.owner.cacheService.getItem(uri).downloaded && !(keepCached && this.owner.hasCachedFile(uri))) {
                                this.owner.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.owner.playlist != null) {
                AudioCacheService cs = this.owner.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the adapter is redrawn only when a change was reported and the
         * task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean)obj;
            if(!this.isCancelled() && result != null && result.booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter rv = this.owner.recyclerView.getAdapter();
                if(rv != null) {
                    rv.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * True when the cache service is bound, uri is non-empty, and a file exists at the path the
     * cache service gives for it.
     */
    private boolean hasCachedFile(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Re-syncs the seek bar, time labels, title and play buttons with the service. The bar is
     * looked up again on each call and is enabled only while our playlist is in the service. A
     * prepared track sets the bar's maximum to its duration and starts the ticker if playing;
     * otherwise progress is 0. A fresh listener sends user drags to seekTo.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    int duration = this.audioService.getDuration();
                    this.seekBar.setMax(duration);
                    // The title is taken from the service only when trackTitleView is null, which
                    // playTrack and onStop arrange so the now-playing title is fetched again.
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String timeString;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    this.setCurrentTime(timeString);
                    duration = this.audioService.getDuration();
                    // A duration of -1 is unknown and shows 0:00.
                    timeString = duration != -1? TimeFormatter.format(duration):"0:00";
                    this.setTotalTime(timeString);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when our playlist is the one in the
                        // service; the time label follows the drag in both cases.
                        if(fromUser && audioService != null) {
                            if(isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Reached only with a non-null service, checked above.
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The view is looked up once and kept, and onStop does not clear it.
     */
    private void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTime(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Asks the manager to write this.playlist to Audio280384_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280384.PlaylistManager.action.SAVE", (Uri)null, this, Audio280384_PlaylistManager.class);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280384_playlist.json");
        // The save intent carries only the file name. The playlist itself is handed over through
        // setCurrentPlaylist, which must happen before the service is started.
        Audio280384_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays and to save it
     * afterwards. The refresh spinner stays until PlaylistManagerReceiver handles
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status, or onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280384.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio280384_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio280384/playlist_762122_643747_280384";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        // The manager is seeded with an empty playlist that holds only the id, source and modes.
        // Its tracks come from the resource arrays passed in the extras.
        Audio280384_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280384_track_files);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280384_track_titles);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio280384_track_descriptions);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280384_track_types);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280384_playlist.json");
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Starts a track by position. The local current index is set first. If the adapter has an item
     * there and a service is known, our playlist is pushed and the service is started with its
     * play action and TRACK_INDEX. Without a service the index moves but nothing plays.
     */
    private void playTrack(int position) {
        if (null != this.playlist) {
            this.playlist.setCurrentIndex(position);
        }

        // recyclerView must exist here; the item checked below comes from the adapter, not from
        // the playlist.
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar fetch the now-playing title
            // again.
            this.trackTitleView = null;
            // If the connection was lost, the same intent is used to bind again; otherwise the
            // seek bar is refreshed right away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, 1);
            } else {
                this.updateSeekBar();
            }

        }
    }

    /**
     * Null or empty messages are skipped; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Chooses the control colors and tints every music control. foregroundColor -1 means none was
     * given, so defaultColor comes from the toolbar theme's primary color, or keeps its previous
     * value when the theme attribute is absent; any other value is used directly. themeAccentColor
     * is the theme's secondary color with defaultColor as fallback. Play, pause, prev, next and
     * the texts get defaultColor; shuffle and repeat get themeAccentColor.
     */
    private void applyThemeColors(int foregroundColor) {
        int toolbarTheme;
        if(foregroundColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            this.defaultColor = foregroundColor;
        }

        this.themeAccentColor = this.defaultColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.defaultColor);
        }

        ImageView iv = (ImageView)this.findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)this.findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)this.findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(this.defaultColor);
        }

        tv = (TextView)this.findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(this.defaultColor);
        }

        iv = (ImageView)this.findViewById(R.id.prev);
        if(iv != null) {
            iv.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)this.findViewById(R.id.next);
        if(iv != null) {
            iv.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch an active one to defaultColor.
        iv = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(iv != null) {
            iv.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(iv != null) {
            iv.setColorFilter(this.themeAccentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)this.findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(this.defaultColor);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Second half of requestWriteSettingsPermission. Back from the settings screen, a granted
     * permission continues to the storage step with the remembered type and position, and a
     * refusal drops them. The result code is not read; canWriteSettings is checked again instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ACTIVITY_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackPosition != -1) {
                    this.requestStoragePermission(this.pendingRingtoneType, this.pendingTrackPosition);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play, pause and stop are sent to AudioService as service
     * intents and need a known service. Prev and next go to the service only when our playlist is
     * the one it holds. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                if (null != this.audioService) {
                    // Play hands our playlist to the service first, replacing whatever it held,
                    // and starts at the local current index, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (null != this.audioService) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (null != this.audioService) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (this.isPlaylistPlaying()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass()));
                        return;
                    }

                    // Without our playlist in the service, prev and next only move the local
                    // cursor and redraw the list; nothing is played.
                    if (null != this.playlist) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    return;
                }

                if (id == R.id.next) {
                    if (this.isPlaylistPlaying()) {
                        this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
                        return;
                    }

                    if (null != this.playlist) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    return;
                }

                if (id == R.id.indicator_shuffle) {
                    // Any mode other than SEQUENTIAL counts as on, so pressing the button turns
                    // shuffle off.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }

                    return;
                }

                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeat = this.getRepeatMode();
                    switch (repeat) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        default:
                            break;
                    }

                    return;
                }
            }
        }

    }

    /**
     * Decodes a track context-menu choice: the item id is the track position and the group is the
     * action. Groups 1 to 3 check write-settings access first, then storage permission. Groups 11
     * to 19 cover download with or without autoplay, cancel download, play, pause, stop, rewind
     * and deleting the cached file, using the cache service when bound and otherwise an intent to
     * AudioCacheService. Each handled group returns true, even when its feature is off or nothing
     * was done; unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 is not a track position and goes to super.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                menuGroup:
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            // The share text comes from buildTrackLabel, or the default app title
                            // inside listening_to when the label is empty.
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.getItem(itemId);
                                if (track != null) {
                                    String label = this.buildTrackLabel(track);
                                    String text = label.length() == 0
                                            ? this.getString(R.string.listening_to, new Object[]{AppDefaults.getTitle(this, this.defaultTitleId)})
                                            : label;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(track.uri, false, true);
                                            // break leaves only the inner switch and reaches the
                                            // analytics lines before returning true; break
                                            // menuGroup skips them and returns true at the end.
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", true);
                                        this.startService(downloadIntent);
                                        break;
                                    }
                                }
                                break menuGroup;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(track.uri, false, false);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroup;
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null) {
                                        this.cacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break menuGroup;
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only when the chosen track is the current one
                                // of our playlist in the service.
                                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroup;
                            case 17:
                                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroup;
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    // Rewinding the playing track seeks the player to 0 and also
                                    // resets its cached progress; any other track only has its
                                    // cached progress reset, which needs the cache service. The
                                    // list is redrawn when something was reset.
                                    boolean rewound = false;
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        rewound = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        rewound = true;
                                    }
                                    if (rewound) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroup;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.getItem(itemId);
                                    if (track != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCachedFile(track.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", track.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroup;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    this.pendingItem = track;
                    this.showDialog(TRACK_PROGRESS_DIALOG);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls, the list and the restored state, then decides how the playlist is
     * obtained. The music controls are inflated from a ViewStub and each control button is wired
     * to onClick. Saved state restores the track info texts, the title and the refresh flags under
     * the same keys onSaveInstanceState writes. It ends by recording the rotation and applying
     * theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio280384_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(8);
            }
        }

        if (null == this.playButton) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (null != this.playButton) {
            this.playButton.setOnClickListener(this);
        }

        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (null != this.pauseButton) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (null != button) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check here and in
        // playTrack.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.defaultTitleId == -1) {
            this.defaultTitleId = AppDefaults.getDefaultTitleId(this);
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running counts as restoring track info even when no info
            // dialog was open.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (null != this.statusText) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            
        }

        this.pendingRefresh = false;
        // When the manager is not loading or expanding, an expandable playlist is loaded in the
        // background and gets a refresh action. Any other playlist is built at once from the
        // resource arrays.
        if (!Audio280384_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio280384_track_types, R.array.Audio280384_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved copy normally may be 86400000 ms (24 hours) old; while track info is
                // showing or being restored, 0 is passed instead.
                long maxAge = this.showingTrackInfo || restoringTrackInfo ? 0L : 86400000L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio280384/playlist_762122_643747_280384";
                builder = builder.fromResources(this, R.array.Audio280384_track_files, R.array.Audio280384_track_titles, R.array.Audio280384_track_descriptions, R.array.Audio280384_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // The manager is already busy. On a fresh start the expandable flag and refresh action
            // are worked out here; after recreation they come from the saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio280384_track_types, R.array.Audio280384_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // A running expansion gets its spinner back; if the menu is not ready yet,
            // showRefreshSpinner defers it.
            if (Audio280384_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (null != defaultDisplay) {
            this.lastRotation = defaultDisplay.getRotation();
        }

        // -1 means no swatch foreground yet, so colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. The info dialog's content view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it, and closing the dialog either way
     * clears showingTrackInfo. The progress dialog is indeterminate, and cancelling it stops a
     * running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio280384.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio280384.this.showingTrackInfo = false;
                    }
                }).create();
            case TRACK_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task running, the cancel only closes the dialog and pendingItem
                        // is kept.
                        if(Audio280384.this.pendingTask != null) {
                            Audio280384.this.pendingTask.cancel(true);
                            Audio280384.this.pendingTask = null;
                            Audio280384.this.pendingItem = null;
                            Audio280384.this.removeDialog(TRACK_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the list menu, keeps or removes the share and refresh items according to
     * shareMenuEnabled and needRefreshAction, and shows a spinner that was requested before the
     * refresh item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(2);
                if (null != shareItem) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here for showRefreshSpinner and hideRefreshSpinner, and set
        // to null when the refresh action is removed.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info lookup and forgets the pending item and the service reference;
     * the binding itself was released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Handles the toolbar menu. Refresh saves the list position and playback state before
     * expanding the playlist again. Share prefers what the service is playing and falls back to
     * the playlist's current track, then to the default app title. The shuffle entries leave
     * consumed false, so they are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                consumed = true;
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // A prepared service contributes its now-playing text inside listening_to, unless
                // it is the no_track text, plus the current item's uri; e.g. "Song" with uri
                // "a.mp3" gives the listening_to text for "Song" followed by " a.mp3".
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if(current != null && current.hasUri()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + current.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildTrackLabel(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppDefaults.getTitle(this, this.defaultTitleId)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }

                consumed = true;
        }

        boolean result;
        if(consumed) {
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved each time the screen leaves the
        // foreground; refreshList scrolls back to the saved position.
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Fills a managed dialog before each showing. For the info dialog, each section (artist,
     * album, year, trackInfoShoutcast, description) shows its heading, divider and text only when
     * the text is non-empty, and the description's scroll position is restored. For the progress
     * dialog it starts the lookup that fits pendingItem and keeps the task in pendingTask; results
     * come back through the callback objects created here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        boolean visibility;
        if(id == TRACK_INFO_DIALOG) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // A null or empty title shows the track_has_no_title text.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                visibility = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
                if(visibility) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                visibility = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
                if(visibility) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                visibility = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
                if(visibility) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                visibility = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
                if(visibility) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                visibility = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
                if(visibility) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == TRACK_PROGRESS_DIALOG) {
            final AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // Live streams get their info from the Shoutcast status page.
                    if(this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio280384_MetadataCallback(this, item));
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A uri equal to lastBadHtml gets no lookup; the dialog is filled with empty
                    // metadata instead.
                    this.showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoListener tagListener = new Audio280384_TrackInfoCallback(this, item);
                // Assets are read through a file descriptor for the path under the playlist
                // folder: folder "audio" with uri "a.mp3" opens "audio/a.mp3", while a null or
                // empty folder opens "a.mp3" as it is.
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Audio280384_EmptyTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Any other track is looked up from its uri by ItemInfoTask.
                ItemInfoTask urlTask = new ItemInfoTask(tagListener);
                this.pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to look up. The removal and an error toast are
            // posted so they run after the current showDialog call has returned.
            if(this.handler != null) {
                this.handler.post(new Audio280384_TrackInfoErrorTask(this));
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; repeat falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if(menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                menuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                menuItem = subMenu.findItem(itemId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage request from requestStoragePermission, whose request code is the
     * ringtone type. When granted, codes 1 and 2 set that type and code 3 sets type 4 for the
     * remembered position; a refusal sets nothing. Other codes go to super, and the pending pair
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * On return to an expandable playlist the manager's last status decides what happens: EXPANDED
     * expands again from resources, SAVED reloads the file with a 24-hour maximum age, and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio280384_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // configChanging becomes true here, and onPause sets it back to false.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back, under the same keys. The info dialog's scroll
     * offset is read from the live scroll view only while the dialog is showing, so
     * TrackInfoScrollY is written only then.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService unless already bound or binding, and registers the playback, ringtone
     * and playlist receivers, each only if it is not registered yet. onStop releases all of them,
     * so the two methods must stay paired. updateSeekBar runs last, which leaves the bar disabled
     * until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, 1);
        }

        if(this.audioReceiver == null) {
            IntentFilter stateChangeFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED");
            stateChangeFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangeFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED");
            stateChangeFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED");
            stateChangeFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR");
            stateChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, stateChangeFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280384.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Releases what onStart set up: cancels the cache pass, unbinds, unregisters the three
     * receivers, and drops the cached title view and seek bar so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written out before the activity stops, unless the manager is
        // saving or expanding.
        if(this.playlistExpandable && !Audio280384_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // serviceBinding is reset too, so the next onStart binds again.
        if(this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        // A spinner still running is removed and refreshSpinning cleared.
        this.hideRefreshSpinner();
    }

    /**
     * Called with the toolbar swatch colors. A toolbarColor of -1 leaves the controls' background
     * unchanged, and a foregroundColor of -1 makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Replaces the refresh action with a ProgressBar. If the menu item does not exist yet,
     * refreshSpinning is set instead and onCreateOptionsMenu shows the spinner once the item is
     * created; after the spinner is shown the flag is false.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            pending = false;
        } else {
            pending = true;
        }

        this.refreshSpinning = pending;
    }

    /**
     * Restores the refresh icon and clears any deferred spinner request.
     */
    private void hideRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.refreshSpinning = false;
    }

    /**
     * Preferences holding REPEAT_MODE and PLAYLIST_MODE for the audio screen; savePlaybackState
     * writes to this activity's own preferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins, with OFF when nothing was stored. The playlist, then the service, then
     * OFF are consulted only when no preferences object is available. valueOf throws
     * IllegalArgumentException if an unknown name was stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if(this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Writes the first fully visible list row as listIndex, or 0 when no row is fully visible,
     * plus the playlist's playback state and current track index when there is a playlist.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when the phone type is not 0; an unavailable TelephonyManager also counts as having
     * service. It gates the ringtone menu entry and the ringtone type in setRingtone.
     */
    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Shows this.playlist in the list: the adapter is created on the first call and handed the new
     * playlist afterwards, then the list scrolls to the saved listIndex. A pending refresh plays
     * track 0 when the service is stopped, or paused on another playlist, and is then cleared; a
     * service paused on this playlist or still playing is left alone.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                // The activity serves as context, selection listener and menu listener, and rows
                // use audio_list_row_audio280384.
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio280384));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences sp = this.getPreferences(0);
            if(sp != null) {
                int pos = sp.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(pos);
                }
            }

            if(this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(0);
                }

                this.pendingRefresh = false;
            }
        }

    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while our playlist is the one in
     * the service. STATE_CHANGED drives the buttons, the blinking time, the seek bar and the
     * title, then redraws the list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and
     * ERROR update the title; TRACK_CHANGED is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if(isPlaylistPlaying()) {
                if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");
                    intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is null or not a PlaybackState name.
                    switch(AudioService.PlaybackState.valueOf(stateString)) {
                        case Paused:
                            Audio280384.this.updatePlayButtons(false);
                            if(Audio280384.this.blinkTimer != null) {
                                Audio280384.this.blinkTimer.start();
                            }
                            break;
                        case Playing:
                            // updateSeekBar also restarts the once-a-second ticker.
                            Audio280384.this.updateSeekBar();
                            Audio280384.this.updatePlayButtons(true);
                            if(Audio280384.this.blinkTimer != null && Audio280384.this.currentTimeView != null) {
                                Audio280384.this.blinkTimer.stop();
                                Audio280384.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if(Audio280384.this.audioService != null) {
                                Audio280384.this.setTrackTitle(Audio280384.this.audioService.getNowPlayingText());
                            }

                            Audio280384.this.updatePlayButtons(true);
                            if(Audio280384.this.blinkTimer != null && Audio280384.this.currentTimeView != null) {
                                Audio280384.this.blinkTimer.stop();
                                Audio280384.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Audio280384.this.seekBar != null) {
                                Audio280384.this.seekBar.setProgress(0);
                            }

                            Audio280384.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if(Audio280384.this.seekBar == null) {
                                Audio280384.this.seekBar = (SeekBar)Audio280384.this.findViewById(R.id.seekbar);
                            }

                            if(Audio280384.this.seekBar != null) {
                                Audio280384.this.seekBar.setProgress(0);
                            }

                            Audio280384.this.setCurrentTime("0:00");
                            Audio280384.this.updatePlayButtons(false);
                            if(Audio280384.this.blinkTimer != null && Audio280384.this.currentTimeView != null) {
                                Audio280384.this.blinkTimer.stop();
                                Audio280384.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stopped player clears the title unless it already shows the
                            // no_track text.
                            if(Audio280384.this.statusText != null && !Audio280384.this.statusText.equals(Audio280384.this.getString(R.string.no_track))) {
                                Audio280384.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio280384.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio280384.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION", 0);
                        Audio280384.this.seekBar.setProgress(seekPosition);
                        Audio280384.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // While stopped, a new now-playing text is blanked unless the title
                        // already shows no_track; an empty text becomes no_track.
                        if (Audio280384.this.audioService != null && Audio280384.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio280384.this.statusText != null && !Audio280384.this.statusText.equals(Audio280384.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio280384.this.getString(R.string.no_track);
                    }
                    Audio280384.this.setTrackTitle(nowPlaying);
                } else if (!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio280384.this.setTrackTitle(errorMessage);
                        }
                    }
                }

            }
        }
    }
}
