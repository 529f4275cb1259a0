/*
 * Runs a screen that lists audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, handing playback to AudioService through a bound connection and start intents. The
 * track list is built straight from resource arrays, or else loaded and expanded by
 * Audio280399_PlaylistManager; its answers come back as broadcasts to PlaylistManagerReceiver,
 * which stores the list, applies the saved shuffle and repeat modes and passes it to the service.
 * Playback changes reach AudioServiceReceiver as broadcasts and drive the seek bar, the time
 * labels, the play/pause buttons and the status line. A long press on a track opens a menu for
 * track info, sharing, and setting the track as ringtone, notification or alarm sound through
 * SetRingtoneService, after a write-settings step and a storage permission step. Shuffle and
 * repeat modes are kept in shared preferences. onStart binds the service and registers the
 * receivers, and onStop undoes both, so they exist only while the screen is started.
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

public class Audio280399 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener {
    private static boolean controlsEnabled = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it, with the
     * "material" argument, whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();
    /**
     * Background color for the music controls bar, set only when onToolbarSwatchReady gets a value
     * other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setStatusText, kept even while the title view is missing. It is saved
     * under "StatusText", restored in onCreate, and compared with the no_track string by
     * AudioServiceReceiver to decide whether to blank the status line.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Clicks and broadcasts can arrive before
     * binding completes, so callers here test it for null, either directly or through
     * isPlaylistActive.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's connect and disconnect callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * Cache service instance. When it is null, the download and delete menu actions send intents
     * to AudioCacheService instead, while cancel and position reset need it to be present.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache-state sync; onStop cancels it and drops the reference.
     */
    private Audio280399.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * scroll view, onCreate restores it, onPrepareDialog reapplies it after layout, and
     * resetTrackInfoScroll zeroes it before a new item's info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog shows and survive recreation through the
     * saved bundle. onPrepareDialog hides any section whose string is null or empty, which is why
     * fillStreamTrackInfo blanks artist, album and year for streams.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means the progress dialog (id 3) is pending. It
     * is saved as a parcelable, so a recreated activity whose managed dialog is re-prepared starts
     * the fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL equal to this makes isNewUrl false, so onPrepareDialog skips the metadata fetch
     * and shows empty metadata at once. It is volatile, so a write from any thread is visible to
     * reads on the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * Whether the track resources describe a playlist the manager must expand. It chooses between
     * the load/expand path and a list built straight from resources, and it gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are present; updateList and
     * onServiceConnected each check it and clear it after acting. onCreate always sets it false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item, or null when the menu has none. startRefreshProgress puts a
     * spinner in its action view and stopRefreshProgress removes it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the menu existed. onCreateOptionsMenu starts
     * the spinner then, and the flag survives recreation through the bundle.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from the expandable check.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be up. The dialog's OK and cancel handlers
     * clear it. It is saved in the bundle, and when restored it makes onCreate load the playlist
     * with a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * The activity's track list. onServiceConnected can replace it with the service's own
     * instance, after which index, mode and playback state changes made here are seen by the
     * service too.
     */
    private Playlist playlist;
    private CacheLoadTask cacheObserver;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet looked up. onCreate fills it from AppDefaults, and both share paths use it
     * for the fallback title.
     */
    int defaultTitleId = -1;
    /**
     * Sound request waiting on a permission step: a code (1 ringtone, 2 notification, 3 alarm) and
     * a track position. -1 means nothing is pending. The dialogs' cancel paths and the permission
     * and settings result handlers reset both values.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queuing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced in onCreate by applyControlColors. controlColor tints the main
     * buttons and time and title text; secondaryControlColor tints the shuffle and repeat
     * indicators when they are off.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * audioServiceBinding marks a bind already requested, so onStart does not bind a second time
     * before the connection callback arrives; onStop clears both flags after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Visibility the next blink tick applies; it flips after each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * activity; showTrackInfo and the info error and dismiss paths post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * On connect this records the service, refreshes the seek bar and starts the blink if playback
     * is paused, then reconciles playlists. If the service already holds a non-empty playlist that
     * isSameAs ours, the activity adopts the service's instance. If the service holds none, or an
     * empty one, it receives ours. A pending auto-play is started here when the playlist was
     * already in place.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service instance is taken from its
            // serviceRef; any other binder type would make the cast throw.
            Audio280399.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio280399.this.audioServiceBound = true;
            Audio280399.this.updateSeekBar();
            Audio280399.isSeekDebugEnabled();
            if (Audio280399.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio280399.startTimeBlink(Audio280399.this);
            }
            if (Audio280399.this.playlist != null && Audio280399.this.audioService != null) {
                Playlist servicePlaylist = Audio280399.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service holds a different non-empty list, nothing is changed: the
                    // service keeps playing its own list and isPlaylistActive stays false for this
                    // screen.
                    if (Audio280399.this.playlist.isSameAs(servicePlaylist)) {
                        // Sharing the service's instance means the adapter and this activity read
                        // the same current index and playback state that the service updates.
                        Audio280399.this.playlist = servicePlaylist;
                        Audio280399.this.audioService.startIndex = 0;
                        Audio280399.this.audioService.setAutoPlay(Audio280399.isCacheDebugEnabled());
                        Audio280399.isCacheDebugEnabled();
                        TrackListAdapter adapter = (TrackListAdapter) Audio280399.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio280399.this.audioService.setPlaylist(Audio280399.this.playlist);
                    Audio280399.this.audioService.startIndex = 0;
                    Audio280399.this.audioService.setAutoPlay(Audio280399.isCacheDebugEnabled());
                }
                Audio280399.isCacheDebugEnabled();
                // Reached only when a playlist already exists; if the playlist arrives later,
                // updateList handles the pending auto-play instead.
                if (Audio280399.this.autoPlayPending) {
                    Audio280399.playFirstTrack(Audio280399.this);
                    Audio280399.clearAutoPlayPending(Audio280399.this);
                }
            }
            Audio280399.updateModeIndicators(Audio280399.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            Audio280399.this.audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connect this selects the cache file named "Audio280399_cache.dat"; on disconnect it
        // clears the bound flag and the cache observer.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio280399.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio280399.this.cacheServiceBound = true;
            Audio280399.this.cacheService.selectCache("Audio280399_cache.dat");
            Audio280399.isCacheDebugEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio280399.this.cacheServiceBound = false;
            Audio280399.clearCacheObserver(Audio280399.this);
            Audio280399.isCacheDebugEnabled();
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio280399.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                // The view takes the state held in timeBlinkVisible, then the flag flips, so ticks
                // alternate between hidden and shown. Since the flag starts false, the first tick
                // hides the time.
                if (Audio280399.this.timeBlinkVisible) {
                    view = Audio280399.this.timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    view = Audio280399.this.timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Audio280399.this.timeBlinkVisible = !Audio280399.this.timeBlinkVisible;
            }
        }
    });
    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the seek bar's message queue. It returns without rescheduling if the service
            // or the bar is gone, which ends the update chain.
            if (Audio280399.this.audioService != null) {
                if (Audio280399.this.seekBar != null) {
                    // A position of -1 means none is known. ProgressBar clamps setProgress(-1) to
                    // its minimum of 0, and the label falls back to "0:00".
                    int position = Audio280399.this.audioService.getPosition();
                    if (position != -1) {
                        Audio280399.this.seekBar.setProgress(position);
                        Audio280399.this.setCurrentTime(Audio280399.formatTime(position));
                    } else {
                        Audio280399.this.seekBar.setProgress(position);
                        Audio280399.this.setCurrentTime("0:00");
                    }
                    // Reschedules itself one second later only while playing, so a pause or stop
                    // ends the loop; updateSeekBar restarts it.
                    if (Audio280399.this.audioService.isPlaying()) {
                        Audio280399.this.seekBar.postDelayed(Audio280399.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Audio280399.isSeekDebugEnabled();
            }
        }
    };

    /**
     * Static helpers like this take the activity as an argument and are called from the anonymous
     * connection and receiver classes.
     */
    static void playFirstTrack(Audio280399 audio) {
        audio.playTrack(0);
    }

    static boolean clearAutoPlayPending(Audio280399 audio) {
        audio.autoPlayPending = false;
        return false;
    }

    static CacheLoadTask clearCacheObserver(Audio280399 audio) {
        audio.cacheObserver = null;
        return null;
    }

    /**
     * Builds the share sentence for a track. With artist "A", no album and year "1999", title
     * "Song" becomes "Song (A, 1999)"; with only an album "B" it becomes "Song (B)"; with none of
     * the three it stays "Song". If the item has a uri, a space and the uri follow. An item with
     * no title falls back to its uri alone.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        // When artist and album are both present they are joined with ", " before
                        // the optional year, giving "Song (A, B, 1999)".
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The space is added only when the title text is non-empty, so the result never
                // starts with a space.
                text = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // With a null item, or one with neither title nor uri, the empty string is formatted into
        // listening_to. The caller in onContextItemSelected checks the length of this formatted
        // result, not of the raw text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Entry point for setting a sound once write-settings access is settled. It stores the request
     * in the pending fields first, because the rationale dialog and onRequestPermissionsResult
     * read them later. With storage permission missing, it either shows a rationale dialog or asks
     * the system directly. With the permission granted, it maps the code to a RingtoneManager
     * type, calls setSound, and clears the pending request.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Shown when the system reports that a rationale is due. OK goes on to the system
                // request; Cancel, another button or dismissal clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    Audio280399.clearPendingRequestCode(Audio280399.this);
                                    Audio280399.clearPendingItemIndex(Audio280399.this);
                                    return;
                                }
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending code becomes the permission request code, so
                                // onRequestPermissionsResult can map the answer back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Audio280399.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio280399.this.pendingRequestCode);
                                return;
                            default:
                                {
                                    Audio280399.clearPendingRequestCode(Audio280399.this);
                                    Audio280399.clearPendingItemIndex(Audio280399.this);
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio280399.clearPendingRequestCode(Audio280399.this);
                        Audio280399.clearPendingItemIndex(Audio280399.this);
                    }
                });
                return;
            }
            // With no rationale due, the system prompt is shown directly. The answer arrives in
            // onRequestPermissionsResult with the same code, and the pending fields stay set until
            // then.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        int type;
        // Codes 1, 2 and 3 mean ringtone, notification and alarm. Any other code sets nothing but
        // still clears the pending request.
        switch (requestCode) {
            case 1:
                setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                type = RingtoneManager.TYPE_NOTIFICATION;
                setSound(itemIndex, type);
                break;
            case 3:
                type = RingtoneManager.TYPE_ALARM;
                setSound(itemIndex, type);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks Audio280399_PlaylistManager to load the saved playlist file
     * "Audio280399_playlist.json", passing maxAgeMillis as the MAX_AGE_MILLISECS extra; onCreate
     * passes a day, or 0 while track info is being restored. The service's answers are handled by
     * PlaylistManagerReceiver, which expands the resources again on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.action.LOAD",
                null, this, Audio280399_PlaylistManager.class);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
                "Audio280399_playlist.json");
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields for a live stream. Artist, album and year are blanked so the
     * dialog hides those sections, and the description comes from the item. Without usable
     * metadata the title is just the item title and the stream-status block is empty, which also
     * hides that section.
     */
    static void fillStreamTrackInfo(Audio280399 audio, AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // The check uses reference comparison, so only the very instance returned by
        // StreamMetadata.empty() counts as missing metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then
            // "Tune", using the platform line separator; an empty song title leaves just "Radio".
            audio.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + property + property + metadata.getSongTitle() : item.title;
            // The status block has five lines: online or offline (any non-zero status counts as
            // online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate, each formatted through a string resource.
            shoutcast = new StringBuilder()
                    .append(audio.getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline))
                    .append(property)
                    .append(audio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(property)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(property)
                    .append(audio.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(property)
                    .append(audio.getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            audio.trackInfoTitle = item.title;
            shoutcast = "";
        }
        audio.trackInfoShoutcast = shoutcast;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    /**
     * Called with fetched stream metadata. It clears the pending task and item at once, so a state
     * save from then on no longer records a fetch in progress. The dialog work is posted through
     * the handler, so it runs on the handler's thread whatever thread calls this.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the progress dialog is removed and the fields are filled
                    // before showDialog(2), because showing a managed dialog calls
                    // onPrepareDialog, which reads those fields and the reset scroll offset.
                    Audio280399.this.removeDialog(3);
                    Audio280399.fillStreamTrackInfo(Audio280399.this, item, metadata);
                    Audio280399.this.resetTrackInfoScroll();
                    Audio280399.this.showingTrackInfo = true;
                    Audio280399.this.showDialog(2);
                    Audio280399.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color, and SHUFFLE keeps the current
     * drawable in the main control color. Any other mode resets to the secondary look and returns
     * early, and a missing indicator view makes the whole call a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryControlColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, refreshes the indicator,
     * saves the mode name under PLAYLIST_MODE for getPlaylistMode, and shows the message if one is
     * given. The menu paths pass null, so they change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when hasSameOrder says it does not already match
            // the local order, or when there is no local list; otherwise it is left in the order
            // it has.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSettings();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call, such as the one
                // in onPrepareOptionsMenu, sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * control color, and ALL_TRACKS the plain icon in the control color; the final setColorFilter
     * call decides the tint the view ends up with.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryControlColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return;
        }
    }

    /**
     * Applies a repeat mode to the service, when bound, and to the local list, refreshes the
     * indicator, saves the mode name under REPEAT_MODE for getRepeatMode, and toasts the message
     * when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSettings();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing the dialog without a button goes to the
     * cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service reports playing and our playlist is the one
     * it holds; otherwise play is shown. Exactly one of the two buttons is visible afterward, and
     * missing views are looked up again on each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlaylistActive()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    static boolean isSeekBarRefreshEnabled() {
        return true;
    }

    /**
     * True only when the cache service is known, the uri is non-empty, and a file exists at the
     * path the cache service gives for that uri.
     */
    static boolean isCachedFilePresent(Audio280399 audio, String uri) {
        return audio.cacheService != null && uri != null && uri.length() > 0
                && new File(audio.cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null url is never new. Example: with lastBadUrl null, any non-null url counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Used before setting a sound when the app may not write system settings. OK opens the system
     * screen for this package with request code 50, and onActivityResult checks the permission
     * again and resumes with the pending request; Cancel or dismissal clears it.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            Audio280399.clearPendingRequestCode(Audio280399.this);
                            Audio280399.clearPendingItemIndex(Audio280399.this);
                            return;
                        }
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The "package:" uri points the settings screen at this app's own
                            // entry.
                            intent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));
                            Audio280399.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            Audio280399.clearPendingRequestCode(Audio280399.this);
                            Audio280399.clearPendingItemIndex(Audio280399.this);
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio280399.clearPendingRequestCode(Audio280399.this);
                Audio280399.clearPendingItemIndex(Audio280399.this);
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track the
     * service is on. If the service's list equals our current local list, no index is carried
     * over. If it is a different list that is not isSameAs the new one, the method returns and the
     * service keeps its list. A service with no list simply receives the new one.
     */
    static void syncServicePlaylist(Audio280399 audio, Playlist newPlaylist) {
        if (audio.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Example: the service is on item X at index -1, and X sits at position 5 of the
                // new list; index becomes 5 through indexOf, or through indexOfUri when the items
                // differ but share a uri.
                if (!servicePlaylist.isEqualTo(audio.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the track the service is on over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audio.audioService.getCurrentItem())) {
                        AudioItem current = audio.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1 and positions past the end, so a track that cannot
                    // be found leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list also takes the service's playback state, so the adapter shows the
                // same playing or paused marker as before.
                newPlaylist.playbackState = audio.audioService.getPlaybackState();
            }
            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and reused.
     */
    private void showToast(String message) {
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

    static boolean isSeekDebugEnabled() {
        return false;
    }

    /**
     * A color of -1 means use the toolbar theme's primary color. If the theme attribute resolves
     * to 0, controlColor keeps its current value. The secondary color starts equal to controlColor
     * and is replaced by the theme's secondary color when the theme resolves. Every control view
     * is tinted afterward, skipping any that are missing from the layout.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        secondaryControlColor = this.controlColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), this.controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.controlColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.controlColor);
        }
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the index must
     * be valid, the item must not be a live stream, and a ringtone needs a phone-capable device.
     * Each failed check ends with its own long toast. On success, SetRingtoneService gets the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setSound(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type is refused on devices without a phone radio;
                    // notification and alarm sounds go ahead.
                    if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up once and cached, and onStop does not clear this cache.
     */
    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Moves the local current index first, then sends the play action with TRACK_INDEX only when
     * the adapter has an item at that position and the service is known; otherwise only the index
     * changes. The local list is handed to the service each time, so after this call
     * isPlaylistActive is true.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
                    index);
            startService(intent);
            // Nulling the cached title view makes the next updateSeekBar refill the status line
            // from the service's now-playing text.
            trackTitleView = null;
            // When not bound, the play intent doubles as the bind intent, and the seek bar is
            // refreshed later by onServiceConnected rather than here.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    static boolean isCacheDebugEnabled() {
        return false;
    }

    static int clearPendingRequestCode(Audio280399 audio) {
        audio.pendingRequestCode = -1;
        return -1;
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
     * any other type; setSound calls it only with the three supported types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is stored even if the title view is missing, so the text can still be saved with
     * the instance state.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    static int clearPendingItemIndex(Audio280399 audio) {
        audio.pendingItemIndex = -1;
        return -1;
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. The descriptor built here,
     * with its id, saved modes and class name, is placed in the manager's static current-playlist
     * slot before the EXPAND intent goes out. The manager is told to save after expanding, and
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio280399_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio280399/playlist_762122_643747_280399";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio280399_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio280399_track_files);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio280399_track_titles);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio280399_track_descriptions);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio280399_track_types);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
                "Audio280399_playlist.json");
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshProgress();
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Creates the adapter once and afterward only swaps the playlist, then scrolls to the list
     * position saved by saveListState (0 if none). A pending auto-play starts track 0 when the
     * service is stopped, or when it is paused on some other list, and the request is cleared
     * either way.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio280399));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's private store, separate from the named file returned
        // by getSettings.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (autoPlayPending && playlist != null && audioService != null) {
            boolean active = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so this reads: stopped, or (paused and not on our list); a
            // service playing anything is never interrupted.
            if (audioService.isStopped() || audioService.isPaused() && !active) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, distinct from the getPreferences
     * store that holds list position and player state.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity",
                Context.MODE_PRIVATE);
    }

    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException if the
     * stored name is not a RepeatMode constant. The fallbacks to the local list, then the service,
     * then OFF are reached only when getSettings returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getSettings();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    void resetTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as both the stored default
     * and the last fallback.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getSettings();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, the playback state and the current track. The row is -1
     * when no row is fully visible, and is stored as 0 then. Nothing is saved without a layout
     * manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True when the service holds a list that isSameAs ours; AudioServiceReceiver ignores every
     * broadcast while this is false.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Makes the time visible after stopping, because the blinker may have left it hidden.
     */
    static void stopTimeBlink(Audio280399 audio) {
        if (audio.timeBlinker != null && audio.timeCurrentView != null) {
            audio.timeBlinker.stop();
            audio.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23, writing system settings needs a per-app grant that Settings.System.canWrite
     * reports; earlier versions need no grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager also counts as a phone; only PHONE_TYPE_NONE means the device has no
     * phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item already known, a ProgressBar replaces its icon. Otherwise the request
     * is stored in startProgressWhenActionReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            pending = false;
        } else {
            // The menu is not created yet, so start the progress once it is.
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Puts the bar at 0 and the label at "0:00"; the bar is looked up first if onStop dropped it.
     */
    static void resetProgress(Audio280399 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTime("0:00");
    }

    /**
     * Always clears the deferred-start flag, so a spinner asked for before the menu existed will
     * not start later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Looks the bar up fresh on each call because onStop nulls it. When our list is active in the
     * service, it enables the bar. If the service is prepared, it also sets the range to the
     * duration, fills both time labels, fills the status line when the title view has been
     * dropped, and starts the one-second updater while playing. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00"; note that setMax just above is still given
                    // that -1 value.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only changes made by the user seek the service, and only while our list is
                // active; setProgress calls from this code come with fromUser false and are
                // ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio280399.this.audioService != null) {
                            if (Audio280399.this.isPlaylistActive()) {
                                Audio280399.this.audioService.seekTo(progress);
                            }
                            Audio280399.this.setCurrentTime(Audio280399.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * The list goes into the manager's static slot before the SAVE intent is sent, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.action.SAVE",
                null, this, Audio280399_PlaylistManager.class);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
                "Audio280399_playlist.json");
        Audio280399_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    static void startTimeBlink(Audio280399 audio) {
        if (audio.timeBlinker != null) {
            audio.timeBlinker.start();
        }
    }

    static void updateModeIndicators(Audio280399 audio) {
        audio.updateShuffleIndicator(audio.getPlaylistMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    /**
     * Negative positions are ignored. The analytics name calls have their results discarded.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry says which action it is and the item id carries the track
     * position; onContextItemSelected decodes both. Group 6 is track info, 1 ringtone (phones
     * only), 2 notification, 3 alarm, 4 share. An invalid position yields an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio280399_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the grant is now present and a
     * request is pending, the storage step resumes; without the grant, the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local list to the service and starts it at the list's current index (0 with
     * no list). Pause and stop are sent only when the service is known. Previous and next go to
     * the service while our list is active in it; otherwise they only move the local selection and
     * refresh the rows. Shuffle toggles and repeat cycles its mode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Handing over the list here is what makes this screen's list the active one
                    // in the service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (viewId == R.id.prev) {
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (viewId == R.id.next) {
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (viewId == R.id.indicator_shuffle) {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (viewId == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The item id holds the track position, and -1 goes to super. Groups 1 to 3 go through the
     * write-settings and storage steps, group 4 shares, and 11 to 19 are cache and playback
     * actions. break groups leaves the outer switch to the final return of true, while a plain
     * break in the inner switch reaches the analytics calls first. Group 6 starts the track info
     * fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean positionReset = false;
                groups: switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareTrackEnabled) {
                            int messageId;
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = getListeningToText(selected);
                                    // An empty result falls back to listening_to with the app
                                    // title from AppDefaults.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            AppDefaults.getTitle(this, defaultTitleId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheIntent;
                            Intent serviceIntent;
                            switch (groupId) {
                                // Groups 11 and 12 download a cacheable, non-live track; 11 passes
                                // true as the third download argument and as the AUTOPLAY extra,
                                // 12 passes false for both. Without a bound cache service, an
                                // intent to AudioCacheService does the same work.
                                case 11:
                                    if (playlist != null) {
                                        AudioItem selected = playlist.getItem(itemId);
                                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                            if (cacheService != null) {
                                                cacheService.download(selected.uri, false, true);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
                                                    selected.uri);
                                            downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY",
                                                    true);
                                            startService(downloadIntent);
                                            break;
                                        }
                                    }
                                    break groups;
                                case 12:
                                    if (playlist != null) {
                                        AudioItem selected = playlist.getItem(itemId);
                                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                            if (cacheService != null) {
                                                cacheService.download(selected.uri, false, false);
                                                return true;
                                            }
                                            cacheIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
                                                    selected.uri);
                                            cacheIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY",
                                                    false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Cancelling a download needs the bound cache service; without it
                                // the menu still reports the item as handled.
                                case 13:
                                    if (playlist != null && cacheService != null) {
                                        AudioItem selected = playlist.getItem(itemId);
                                        if (selected != null) {
                                            cacheService.cancelDownload(selected.uri);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Both groups start the track at that position through playTrack.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                case 16:
                                    // Pause and stop apply only when our list is the service's and
                                    // the chosen row is the current track; other rows do nothing.
                                    if (audioService != null && playlist != null
                                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && playlist != null
                                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                // Resets the saved position to 0. The current track of the active
                                // list is also sought to 0; for other tracks only the cache's
                                // stored progress is reset. When anything was reset, the rows are
                                // redrawn.
                                case 18:
                                    if (audioService != null && playlist != null) {
                                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                            audioService.startIndex = 0;
                                            audioService.setAutoPlay(false);
                                            audioService.seekTo(0);
                                            if (cacheService != null) {
                                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                            }
                                            positionReset = true;
                                        } else if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(itemId), 0);
                                            positionReset = true;
                                        }
                                        if (positionReset) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                case 19:
                                    if (playlist != null) {
                                        AudioItem selected = playlist.getItem(itemId);
                                        if (selected != null) {
                                            if (cacheService != null) {
                                                cacheService.deleteCachedFile(selected.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
                                                    selected.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (playlist != null) {
                // The item is stored for dialog 3, whose onPrepareDialog starts the info fetch.
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, so their
     * click listeners can attach. Saved state is restored before the playlist decision, because
     * showingTrackInfo and the restored item select the load age. The playlist then comes from
     * three paths: an already running manager load, a new load for expandable resources, or a list
     * built directly from resources.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio280399_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout;
            // onToolbarSwatchReady finds the controls bar by the music_controls id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain this view, since the next line uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTitleId == -1) {
            defaultTitleId = AppDefaults.getDefaultTitleId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A fetch still pending at save time counts as restoring track info, even if the
                // dialog itself was not showing.
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        autoPlayPending = false;
        // When the manager is not loading, the expandable check picks between loading the saved
        // file and building from resources. When it is already loading for an earlier instance,
        // the flags come from the bundle, or are recomputed on a fresh start, and the result
        // arrives by broadcast once onStart registers the receiver.
        if (!Audio280399_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio280399_track_types,
                    R.array.Audio280399_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Reuse a saved playlist for up to a day unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the saved modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio280399/playlist_762122_643747_280399";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio280399_track_files,
                        R.array.Audio280399_track_titles,
                        R.array.Audio280399_track_descriptions,
                        R.array.Audio280399_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio280399_track_types,
                        R.array.Audio280399_track_files);
            }
            if (Audio280399_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme colors are applied until onToolbarSwatchReady supplies swatch colors.
        applyControlColors(-1);
    }

    /**
     * Dialog 2 is the track info view, inflated here and kept in trackInfoView for onPrepareDialog
     * and the scroll save; its OK and cancel handlers clear showingTrackInfo. Dialog 3 is the
     * indeterminate "getting track info" progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info,
                        null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio280399.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio280399.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling aborts the fetch and clears the task, the item and the
                            // dialog, so a later request builds a fresh progress dialog; with no
                            // task running, cancel leaves that state alone.
                            if (Audio280399.this.trackInfoTask != null) {
                                Audio280399.this.trackInfoTask.cancel(true);
                                Audio280399.this.resetTrackInfo();
                                Audio280399.this.clearTrackInfoItem();
                                Audio280399.this.removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu,
                menu);
        if (shareEnabled) {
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
        // The refresh item is kept only when needRefreshAction is set. A spinner requested before
        // this point is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running fetch is cancelled so it cannot deliver results to a destroyed activity; the
     * service reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Repeat choices apply only when a list exists; otherwise they are reported unhandled. The two
     * shuffle choices change the mode but are also reported unhandled, so super sees them too.
     * Unhandled items return whatever super.onOptionsItemSelected returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode playlistMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the rebuild replaces the adapter's list, so
            // updateList can scroll back to it.
            case R.id.refresh:
                {
                    saveListState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the current item's uri. With no prepared service it uses the local current
            // track, and with nothing at all it uses the app title.
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to,
                                    nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.hasUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getListeningToText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to,
                            AppDefaults.getTitle(this, defaultTitleId))
                            : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saving the list position here means it is stored whenever the screen loses focus, not only
     * when it stops.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 copies the stored trackInfo strings into the view: the title falls back to
     * track_has_no_title, and each other section's heading, line and text are hidden when its
     * string is null or empty. Dialog 3 starts the fetch for trackInfoItem, choosing a stream,
     * asset or uri reader; with no item it posts a dismisser.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // The fields are filled only while showingTrackInfo is set; otherwise the view keeps
            // its previous contents.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is reapplied only when a description is shown,
                        // because only that branch posts the scroll runnable.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio280399.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (dialogId == 3) {
            // A live stream whose URL is new gets a StreamInfoTask. Otherwise the dialog switches
            // at once to empty metadata, so a URL in lastBadUrl is not fetched again.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        trackInfoItem = item;
                        StreamTrackInfoCallback streamCallback = new StreamTrackInfoCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                FileTrackInfoCallback fileCallback = new FileTrackInfoCallback(this, item);
                // Assets are read through an AssetFileDescriptor; other items go to ItemInfoTask
                // with their uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and an error
                        // notifier is posted through the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoErrorNotifier(this, item));
                        }
                        return;
                    }
                }
                ItemInfoTask urlTask = new ItemInfoTask(fileCallback);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item, for example after recreation without a pending fetch, the dialog is
            // closed through a posted dismisser.
            if (handler != null) {
                handler.post(new TrackInfoDismisser(this));
            }
        }
    }

    /**
     * Checks the radio items so the shuffle and repeat submenus match the stored modes each time
     * the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code carries only the sound type, so the track comes from pendingItemIndex. A
     * refusal just skips setSound. Both pending fields are cleared for every request code,
     * including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int itemIndex;
        int type;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemIndex = this.pendingItemIndex;
                    type = RingtoneManager.TYPE_RINGTONE;
                    setSound(itemIndex, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemIndex = this.pendingItemIndex;
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setSound(itemIndex, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemIndex = this.pendingItemIndex;
                    type = RingtoneManager.TYPE_ALARM;
                    setSound(itemIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * When coming back to an expandable list, it is rebuilt if the manager last expanded it, or
     * reloaded with a one-day max age if the manager last saved it; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio280399_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read live from the dialog's scroll view, and only while the dialog is
     * meant to be showing; otherwise the last stored offset is saved. A pending fetch item is
     * saved only when present.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action unless a bind is already done or in flight. Each receiver is
     * registered only when its field is null, and onStop nulls the fields, so each start registers
     * fresh instances. The seek bar is refreshed last, after the receivers are ready.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved when the screen stops, unless the manager is already saving.
        if (playlistIsExpandable && !Audio280399_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both binding flags so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views dropped here are looked up again lazily, and the null title view makes the next
        // updateSeekBar refill the status line.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls bar as it is. The foreground goes to
     * applyControlColors, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * On PLAYLIST_LOADED or PLAYLIST_EXPANDED, the manager's current list replaces ours, takes the
     * saved modes, goes through syncServicePlaylist, and refreshes the rows and indicators. A load
     * is also saved back and refreshes the seek bar. PLAYLIST_NOT_LOADED triggers a rebuild from
     * resources. An ERROR broadcast with status ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean handOverToService = true;
            if (loaded) {
                // The hand-over decision is made before the local list is replaced, so it compares
                // the service's list with the old one. It is false when there is no service, and
                // when the service holds a different list. Since it needs a service, the later
                // setPlaylist call runs only with a non-null audioService.
                if (Audio280399.this.audioService == null
                        || Audio280399.this.audioService.getPlaylist() != null
                        && !Audio280399.this.audioService.getPlaylist().isSameAs(Audio280399.this.playlist)) {
                    handOverToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio280399.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Audio280399.this.getPlaylistMode();
                // A null list from the manager skips every update, and the refresh spinner is
                // stopped only on the expanded path.
                Playlist managerPlaylist = Audio280399_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio280399.this.playlist = managerPlaylist;
                    Audio280399.this.playlist.repeatMode = repeatMode;
                    Audio280399.this.playlist.shuffleMode = playlistMode;
                    Audio280399.syncServicePlaylist(Audio280399.this, Audio280399.this.playlist);
                    Audio280399.this.updateList();
                    Audio280399.updateModeIndicators(Audio280399.this);
                    Audio280399.this.savePlaylist();
                    if (handOverToService) {
                        Audio280399.this.audioService.setPlaylist(Audio280399.this.playlist);
                        Audio280399.this.audioService.startIndex = 0;
                    }
                    Audio280399.isSeekBarRefreshEnabled();
                    Audio280399.this.updateSeekBar();
                    Audio280399.isSeekDebugEnabled();
                    // When a loaded list turns out to be the one the service is paused on, the
                    // time starts blinking again.
                    if (Audio280399.this.audioService != null && Audio280399.this.isPlaylistActive()
                            && Audio280399.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio280399.startTimeBlink(Audio280399.this);
                    }
                    Audio280399.isCacheDebugEnabled();
                }
                return;
            }
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio280399.this.expandPlaylist();
                return;
            }
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio280399.this.audioService == null
                        || Audio280399.this.audioService.getPlaylist() != null
                        && !Audio280399.this.audioService.getPlaylist().isSameAs(Audio280399.this.playlist)) {
                    handOverToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio280399.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Audio280399.this.getPlaylistMode();
                Playlist managerPlaylist = Audio280399_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio280399.this.playlist = managerPlaylist;
                    Audio280399.this.playlist.repeatMode = repeatMode;
                    Audio280399.this.playlist.shuffleMode = playlistMode;
                    Audio280399.syncServicePlaylist(Audio280399.this, Audio280399.this.playlist);
                    Audio280399.this.updateList();
                    Audio280399.updateModeIndicators(Audio280399.this);
                    if (handOverToService) {
                        Audio280399.this.audioService.setPlaylist(Audio280399.this.playlist);
                        Audio280399.this.audioService.startIndex = 0;
                    }
                    Audio280399.isCacheDebugEnabled();
                }
                Audio280399.this.stopRefreshProgress();
                return;
            }
            if (!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280399.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio280399.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio280399.isCacheDebugEnabled();
        }
    }

    /**
     * Every broadcast is ignored unless our list is active in the service. STATE_CHANGED updates
     * buttons, blink and progress for each state, then redraws the rows; POSITION_CHANGED moves
     * the bar; NOW_PLAYING_TEXT_CHANGED sets the status line; ERROR shows the service's message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio280399.this.isPlaylistActive()) {
                return;
            }
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateExtra = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");
                intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
                        0);
                // A broadcast without the STATE extra passes null to valueOf, which throws
                // NullPointerException; an unknown name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Preparing:
                        if (Audio280399.this.audioService != null) {
                            Audio280399.this.setStatusText(Audio280399.this.audioService.getNowPlayingText());
                        }
                        Audio280399.this.updatePlayPauseButtons(true);
                        Audio280399.stopTimeBlink(Audio280399.this);
                        if (Audio280399.this.seekBar != null) {
                            Audio280399.this.seekBar.setProgress(0);
                        }
                        Audio280399.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio280399.resetProgress(Audio280399.this);
                        Audio280399.this.updatePlayPauseButtons(false);
                        Audio280399.stopTimeBlink(Audio280399.this);
                        // On stop the status line is blanked unless it already shows the no_track
                        // placeholder.
                        if (Audio280399.this.statusText != null
                                && !Audio280399.this.statusText.equals(Audio280399.this.getString(R.string.no_track))) {
                            Audio280399.this.setStatusText("");
                        }
                        break;
                    case Playing:
                        {
                            Audio280399.isSeekBarRefreshEnabled();
                            // Playing goes through updateSeekBar, which sets the range and starts
                            // the one-second updater.
                            Audio280399.this.updateSeekBar();
                            Audio280399.this.updatePlayPauseButtons(true);
                            Audio280399.stopTimeBlink(Audio280399.this);
                            break;
                        }
                    case Paused:
                        Audio280399.this.updatePlayPauseButtons(false);
                        Audio280399.startTimeBlink(Audio280399.this);
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio280399.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The broadcast position is applied directly; with no bar, nothing is updated.
                if (Audio280399.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION",
                            0);
                    Audio280399.this.seekBar.setProgress(seekPosition);
                    Audio280399.this.setCurrentTime(Audio280399.formatTime(seekPosition));
                    return;
                }
                Audio280399.isSeekDebugEnabled();
                return;
            }
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                Audio280399.isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Null or empty text becomes the no_track placeholder. A non-empty text is
                    // blanked while the service is stopped and the status line shows something
                    // other than no_track.
                    if (Audio280399.this.audioService != null && Audio280399.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio280399.this.statusText != null
                            && !Audio280399.this.statusText.equals(Audio280399.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio280399.this.getString(R.string.no_track);
                }
                Audio280399.this.setStatusText(nowPlayingText);
                return;
            }
            if (!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED"
                    .equals(action)
                    && "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio280399.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's playlist and services directly.
            // Each loop checks isCancelled so a cancel from onStop ends the pass early.
            Playlist currentPlaylist = Audio280399.this.playlist;
            boolean changed = false;
            if (currentPlaylist != null && Audio280399.this.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (Audio280399.this.audioService != null) {
                    // The current item counts only when our list is active; otherwise a
                    // placeholder from AudioItem.empty() stands in for it.
                    boolean active = Audio280399.this.playlist.isSameAs(Audio280399.this.audioService.getPlaylist());
                    AudioItem current = active ? Audio280399.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Audio280399.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = Audio280399.this.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (Audio280399.this.cacheService.contains(uri)) {
                                CacheItem cacheItem = Audio280399.this.cacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is off or the cached
                                // file no longer exists.
                                if (cacheItem.downloaded && !(cacheEnabled && Audio280399.isCachedFilePresent(Audio280399.this, uri))) {
                                    Audio280399.this.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable tracks that are not live
                                // are downloaded. A PLAYING or STREAMING state left on any track
                                // other than the active current one becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        Audio280399.this.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    Audio280399.this.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active current track gets STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused.
                            if (active && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (Audio280399.this.audioService.isPlaying()) {
                                    if (Audio280399.this.audioService.isStreaming()) {
                                        service = Audio280399.this.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = Audio280399.this.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!Audio280399.this.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // whatever state it had.
                                        continue;
                                    }
                                    service = Audio280399.this.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked against the files
                    // on disk.
                    int count = Audio280399.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = Audio280399.this.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (Audio280399.this.cacheService.contains(uri) && Audio280399.this.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && Audio280399.isCachedFilePresent(Audio280399.this, uri))) {
                                Audio280399.this.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Audio280399.this.playlist != null) {
                AudioCacheService service = Audio280399.this.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Rows are redrawn only when the pass changed a cache state and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Audio280399.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Audio280399.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
