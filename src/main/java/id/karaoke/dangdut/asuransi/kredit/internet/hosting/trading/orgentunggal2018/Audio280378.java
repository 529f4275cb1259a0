/*
 * Audio playlist screen that shows a track list, controls a separate AudioService through start
 * intents and a bound reference, and mirrors that service's state in the transport controls. The
 * playlist is either built at once from resource arrays or, when expandable, loaded and expanded
 * in the background by Audio280378_PlaylistManager, whose broadcasts hand the finished list back
 * through PlaylistManagerReceiver. onStart binds the player service and registers three receivers,
 * and onStop undoes those same steps, so the two must stay paired. Track context-menu choices
 * cover playback, caching through AudioCacheService, track-info dialogs fed by background lookup
 * tasks, sharing, and setting a track as ringtone, notification or alarm sound once the
 * write-settings and storage permissions are held. Shuffle and repeat modes persist in a private
 * preferences file and are pushed to both the local playlist and the service's playlist.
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
import android.graphics.drawable.Drawable;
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
import android.support.annotation.Nullable;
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
 * Activity that owns the local playlist and keeps it reconciled with the player service's list. It
 * implements the click, track-select and track-menu callbacks that the on-screen controls and
 * TrackListAdapter call back into.
 */
public class Audio280378 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener
{
    /**
     * Name of the preferences file read by getAppPreferences. It holds only the shuffle and repeat
     * modes, while list position, player state and current track go to the activity's own
     * getPreferences store.
     */
    private static final String PREFS_FILE = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity";
    /**
     * This key and the next two are written by savePlaybackState into
     * getPreferences(MODE_PRIVATE). setupRecyclerView reads this one back to restore the list's
     * scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Stored as ShuffleMode.name() and parsed back with valueOf in getShuffleMode, so a stored
     * string that no longer names a constant makes valueOf throw there.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Stored as RepeatMode.name() and parsed with valueOf in getRepeatMode; the same rule about
     * constant names holds.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * One file name is passed to the manager for load, save and expand requests, so all three work
     * on the same saved copy.
     */
    private static final String PLAYLIST_FILE = "Audio280378_playlist.json";

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable queries it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means not resolved yet. onCreate fills it once from AppDefaults, and both share paths use
     * it for the fallback app title.
     */
    int defaultTitleId = -1;


    /**
     * Vertical scroll offset of the track-info text. It is captured in onSaveInstanceState while
     * the info dialog shows, restored in onCreate, applied in onPrepareDialog, and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by dialog 2. showTrackInfo writes them and onPrepareDialog reads them, and each
     * is saved with the instance state, so a recreated dialog shows the same content without a new
     * lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info lookup is in flight, paired with pendingInfoTask. It is parcelled into the
     * saved state, and a non-null value after a restore makes onCreate treat a lookup as pending.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingInfoTask;
    /**
     * isDifferentFromLast compares a live-stream URI with this value to decide whether the
     * stream's metadata is fetched again. It is volatile, so a write from another thread becomes
     * visible to the UI thread.
     */
    volatile String lastBadHtml;


    /**
     * Last toolbar background colour other than -1 from onToolbarSwatchReady; the music controls
     * are painted with it too.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * consumes it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes through the manager rather than straight from resources. It
     * gates the load, expand and save calls in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupRecyclerView call may start track 0. onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Last text put into the track title view. It is kept so that it survives recreation and so
     * that the state handlers can compare it with the no-track text.
     */
    private String statusText;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a set-sound request that
     * is waiting for a permission. -1 in both means none, and every deny, cancel or completion
     * path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set true when the activity is retained for a configuration change and reset to false in
     * onPause.
     */
    private boolean configChanging;


    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Single Toast reused by showToast, so that each new message replaces the text of one toast
     * instead of creating a new toast every time.
     */
    private Toast toast = null;

    /**
     * Tint for the enabled controls. applyColorTheme overwrites it from the toolbar theme or from
     * the toolbar text colour.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off.
     */
    private int inactiveColor = -536870913;

    /**
     * The list this screen shows. After the service connects or the manager delivers a list, this
     * can be the same instance the service holds, so changes made to it also reach the playback
     * side.
     */
    private Playlist playlist;
    /**
     * serviceBound turns true in the connection callback. serviceBinding marks that bindService
     * was already called, so onStart does not bind a second time before the callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled in by cacheConnection. While audioCacheService is null, the download and delete
     * actions fall back to start intents for AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheLoadTask cacheObserver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null until the menu is created, or after the refresh item was removed; the refresh animation
     * helpers check it.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;

    /**
     * Switches for the context-menu entries. Each is checked both when the menu is built and when
     * an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareItemEnabled = true;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Cancelled and cleared in onStop.
     */
    private Audio280378.CacheSyncTask cacheSyncTask;

    /**
     * Blinks the elapsed-time text while playback is paused. Each run flips the view's visibility,
     * and because on starts false the first run hides it. The state handlers stop the blinker and
     * force the view visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        boolean on = false;

        @Override
        public final void run()
        {
            // While the view has not been looked up yet, the flag is not flipped either, so the
            // blink phase does not drift.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
                on = !on;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time, then re-posts itself after 1000 ms for as long as the
     * service reports playing. Once playback stops, the chain ends after one last update.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int seekPosition = audioService.getPosition();

                // -1 is treated as "no position": the bar gets -1 and the text shows 0:00.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Builds the share text for a playlist item. With a title, whichever of album, artist and year
     * are non-empty follow in parentheses, in that order and comma-separated, and the URI is
     * appended after a space when hasUri() is true. Without a title, the URI alone is used. The
     * result is always wrapped in R.string.listening_to, even for a null item. Example: title
     * Intro, no album, artist Band and year 1999 give Intro (Band, 1999), followed by a space and
     * the URI when there is one.
     */
    private String formatTrackLabel(@Nullable AudioItem item)
    {
        String trackLabel = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Empty strings count as missing, the same as null.
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear)
                {
                    trackLabel = title + " (";

                    if (haveAlbum)
                    {
                        trackLabel += album;

                        if (haveArtist)
                        {
                            trackLabel += ", " + artist;
                        }

                        if (haveYear)
                        {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        trackLabel += artist;

                        if (haveYear)
                        {
                            trackLabel += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        trackLabel += year;
                    }

                    trackLabel += ")";
                }
                else
                {
                    trackLabel = title;
                }

                // The URI is appended only on the titled path; the untitled path below already
                // uses it as the whole label.
                if (item.hasUri())
                {
                    if (trackLabel.length() > 0)
                    {
                        trackLabel += " ";
                    }

                    trackLabel += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // Fall back to using the filename if no title is present.
                trackLabel = item.uri;
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound (soundType 1, 2 or 3) once
     * external-storage write permission is held. The pending fields are stored first because the
     * permission flows finish in other callbacks. The request code passed to requestPermissions is
     * soundType, so onRequestPermissionsResult maps 1, 2 and 3 back to RingtoneManager types and
     * reads pendingTrackIndex. With permission already granted, any other soundType only clears
     * the pending fields.
     */
    private void setSoundWithPermission(int soundType, int trackIndex)
    {
        permissionRequestCode = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Audio280378.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the user sees an explanation first, and the
            // request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio280378.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                // showConfirmDialog wires one listener to both buttons, so the
                                // button id decides: OK requests the permission, while Cancel or
                                // any other value drops the pending request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio280378.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }

                                    default:
                                    {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio280378.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else
        {
            // Permission is already held, so the sound is set now and the pending request is
            // cleared, because no permission callback will follow.
            switch (soundType)
            {
                case 1:
                {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Background pass that brings the cache service's records for this playlist in line with the
     * files and the player. Finished downloads whose file cannot be confirmed are marked not
     * downloaded, queued items start downloading when auto-download is on, and the play status of
     * the service's current track is written. The activity field must be set before execute,
     * because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio280378 activity;

        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            // Becomes true on any record change; only then does onPostExecute redraw the list.
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean precache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // playingTrackMatch is only ever used together with playlistPlaying, so while
                    // the service plays a different playlist, no track of this list is treated as
                    // playing.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingTrack = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();

                    for (int i = 0; i < n; i++)
                    {
                        // Checked for each item, so the cancel(true) in onStop ends the pass
                        // early.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String path = item.uri;
                            boolean playingTrackMatch = item.isSameAs(playingTrack);

                            if (activity.audioCacheService.contains(path))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                boolean complete = cacheItem.downloaded;

                                if (complete)
                                {
                                    // A finished download counts only if caching is enabled and a
                                    // file exists at the path the cache service reports. With
                                    // caching disabled, every finished entry is therefore reset to
                                    // not downloaded.
                                    boolean verified = precache && activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getFilePath(path)).exists();

                                    if (!verified)
                                    {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued entry starts downloading, without autoplay, only when
                                // auto-download is on and the item is cacheable and not a live
                                // stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // An entry still marked playing or streaming is set to STOPPED
                                    // unless it is the service's current track within this same
                                    // playlist.
                                    if (!playlistPlaying || !playingTrackMatch)
                                    {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // For the service's current track, the record gets the service's live
                            // state. When the service is neither playing nor paused, continue
                            // skips the write and the record is left alone.
                            if (playlistPlaying && playingTrackMatch)
                            {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying())
                                {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(path, state);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service only the finished-download check runs; no play
                    // status is written and no queued download starts.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String path = item.uri;

                            if (activity.audioCacheService.contains(path))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                boolean complete = cacheItem.downloaded;

                                if (complete)
                                {
                                    boolean verified = precache && activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getFilePath(path)).exists();

                                    if (!verified)
                                    {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only when the pass changed a record and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            if (!isCancelled())
            {
                if (result && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now held and a request is pending, it resumes through
     * setSoundWithPermission, which next checks storage permission; otherwise the pending request
     * is dropped. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons wired in onCreate. Play, pause and stop act only when
     * the service reference exists. Prev and next command the service when it holds this playlist
     * and otherwise only move the local selection.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands this playlist to the service, resets the start index and starts at the
            // current index, or at 0 without a playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio280378.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, Audio280378.this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio280378.this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // A true isPlaylistPlaying also guarantees that audioService is non-null, so the
                // dereference below is covered.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio280378.this, audioService.getClass()));
                }
                else
                {
                    // Only the selected track changes here; nothing starts playing.
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio280378.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, Audio280378.this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio280378.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, persisting and announcing
                // each step through setRepeatMode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The menu item id is the track index, because onCreateTrackContextMenu adds each entry with
     * the row index as its id, and the group id selects the action. Groups 14 and 15 play, 12 and
     * 11 download without and with autoplay, 13 cancels a download, 19 deletes the cached file,
     * 16, 17 and 18 pause, stop or rewind, 6 opens track info, 1 to 3 set a sound and 4 shares. Id
     * -1 and unknown groups go to super; every handled group returns true even when it ends up
     * doing nothing.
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
            case 14:
            case 15:
            {
                playTrack(id);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }

            case 12:
            {
                // Cache actions skip live streams and non-cacheable items. Without a bound cache
                // service the same request goes to AudioCacheService as a start intent.
                if (playlist != null)
                {
                    AudioItem listItem = playlist.getItem(id);

                    if (listItem != null && listItem.isCacheable() && !listItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(listItem.uri, false, false);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", listItem.uri);
                            cacheIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }

            // Same as group 12, except that the autoplay argument and extra are true.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem listItem = playlist.getItem(id);

                    if (listItem != null && listItem.isCacheable() && !listItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(listItem.uri, false, true);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", listItem.uri);
                            cacheIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }

                        String eventName = getEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    }
                }

                break;
            }

            case 13:
            {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem listItem = playlist.getItem(id);

                    if (listItem != null)
                    {
                        audioCacheService.cancelDownload(listItem.uri);
                    }
                }

                break;
            }

            case 19:
            {
                if (playlist != null)
                {
                    AudioItem listItem = playlist.getItem(id);

                    if (listItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(listItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", listItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            // Pause and stop apply only when the service holds this playlist and the chosen row is
            // its current index; startIndex and autoplay are reset first.
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    boolean playPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                    if (playPlaylist)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, Audio280378.this, audioService.getClass());
                        startService(audioIntent);
                    }
                }

                break;
            }

            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    boolean playPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                    if (playPlaylist)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio280378.this, audioService.getClass());
                        startService(audioIntent);
                    }
                }

                break;
            }

            // Rewind: the current track of the served playlist is also sought to 0 in the service,
            // while any other track only has its cached progress set to 0. The list is redrawn
            // only if something changed, which for a non-current track requires the cache service.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    boolean playPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                    if (playPlaylist)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }

                        updated = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            updated = true;
                        }
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // The lookup itself starts in onPrepareDialog(3), which reads pendingTrackItem, so the
            // item must be set before showDialog is called.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem listItem = playlist.getItem(id);

                    if (listItem != null)
                    {
                        listItem.type.isLiveStream();
                        pendingTrackItem = listItem;
                        showDialog(3);
                    }
                }

                break;
            }

            // Setting a sound needs two grants in turn: the system write-settings permission
            // first, requested through a settings screen, then storage write, checked in
            // setSoundWithPermission.
            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, id);
                    }
                }

                break;
            }

            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, id);
                    }
                }

                break;
            }

            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, id);
                    }
                }

                break;
            }

            // The share text comes from formatTrackLabel; a missing playlist or item shows an
            // error toast instead of opening the share chooser.
            case 4:
            {
                if (shareMenuEnabled)
                {
                    int errorId = -1;
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem listItem = playlist.getItem(id);

                        if (listItem != null)
                        {
                            String message = formatTrackLabel(listItem);

                            if (message.length() == 0)
                            {
                                String appTitle = AppDefaults.getTitle(this, defaultTitleId);
                                message = getString(R.string.listening_to, appTitle);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorId = R.string.error_no_playlist;
                    }

                    if (errorId != -1)
                    {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds the controls and the list, restores the saved UI state, then chooses how the playlist
     * arrives. Expandable playlists come from the manager through broadcasts, and if the manager
     * is already loading, that running load is waited for. Other playlists are built from the
     * resource arrays at once and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio280378_activity_title);

        // Inflate the controls all at once now.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);

        // setInflatedId(NO_ID) leaves the inflated layout's own ids in place, which the button
        // lookups below rely on.
        if (controlsViewStub != null)
        {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            View control = controlsViewStub.inflate();

            if (control == null)
            {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(Audio280378.this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(Audio280378.this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(Audio280378.this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(Audio280378.this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(Audio280378.this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(Audio280378.this);
        }

        // The layout must contain R.id.recycler; it is used here and in later handlers without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Audio280378.this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1)
        {
            defaultTitleId = AppDefaults.getDefaultTitleId(this);
        }

        boolean trackInfoPending = false;

        // These keys must match those written in onSaveInstanceState exactly, including
        // LastBad7Html.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // The audio track list may need to be expanded. This processing may be time-consuming, so
        // we'll use a background service to do it. This activity will be notified when it is
        // finished through broadcasts.

        if (!Audio280378_PlaylistManager.isLoading(Audio280378.this))
        {
            // isExpandable inspects the track type and file arrays; only when it returns true is
            // the manager involved.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio280378_track_types, R.array.Audio280378_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // maxAge is 0 while track info is showing or a lookup is pending, otherwise
                // 86400000 ms; the manager receives it as MAX_AGE_MILLISECS.
                long maxAgeMillis = showingTrackInfo || trackInfoPending ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Uses the same playlist id, source, modes and class name as expandPlaylist, but
                // fills the tracks here with fromResources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio280378/playlist_762122_643747_280378";
                builder = builder.fromResources(this,
                        R.array.Audio280378_track_files,
                        R.array.Audio280378_track_titles,
                        R.array.Audio280378_track_descriptions,
                        R.array.Audio280378_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();

                setupRecyclerView();
            }
        }
        else
        {
            // A load is already running. On a fresh start, expandability is recomputed so the
            // refresh action appears; after recreation the restored flags are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio280378_track_types, R.array.Audio280378_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Progress is shown only for an expansion; the EXPANDED or ERROR_EXPANDING broadcast
            // stops it.
            if (Audio280378_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no hint, so the colours come from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the progress dialog shown while info loads.
     * They are managed dialogs, so this runs once per id until removeDialog, while onPrepareDialog
     * runs each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
                // child views.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(Audio280378.this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup, forgets its item and
                // removes dialog 3, so the next request builds a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancel any pending track info lookup.
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. Refresh stays only
     * when needRefreshAction is set, and a refresh animation deferred by startRefreshAnimation
     * starts here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareItemEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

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
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup and forgets the pending item; the service binding itself is
     * released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Repeat items need a playlist. Shuffle items always apply their mode but report not handled,
     * so super sees them as well. For any item not handled, the value returned is super's.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Saves the scroll position and playback state before the manager rebuilds the list.
            case R.id.refresh:
            {
                savePlaybackState();

                expandPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }

            case R.id.share:
            {
                // Share prefers the service's now-playing text plus the current item's URI when a
                // track is prepared, then the local current item. With neither, the app title is
                // shared.
                String message = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String curTrack = audioService.getNowPlayingText();

                    // The no-track text is not shared as if it were a title.
                    if (curTrack != null && curTrack.length() > 0 && !curTrack.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, curTrack);
                    }

                    AudioItem curKAR = audioService.getCurrentItem();

                    if (curKAR != null && curKAR.hasUri())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }

                        message += curKAR.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = formatTrackLabel(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    String appTitle = AppDefaults.getTitle(this, defaultTitleId);
                    message = getString(R.string.listening_to, appTitle);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }

                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled)
        {
            // Call super when handled is false.
            return super.onOptionsItemSelected(item) || handled;
        }

        return handled;
    }

    /**
     * Saves scroll position, playback state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();


        configChanging = false;
    }

    /**
     * True while dialog 2 should show the stored info. The dialog's OK and cancel handlers clear
     * it, and it is saved with the instance state.
     */
    boolean showingTrackInfo;

    /**
     * Dialog 2 is filled from the trackInfo fields. Each section is hidden when its text is null
     * or empty. Dialog 3 starts the lookup for pendingTrackItem, and its result reaches the
     * track-info helpers.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // After recreation, the restored flag and texts let the dialog be refilled without a
            // new lookup.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null)
                {
                    String title;

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        title = trackInfoTitle;
                    }
                    else
                    {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleTextView.setText(title);
                }

                // Artist, album, year, stream status and description follow one pattern: heading,
                // divider and text are all shown together or all hidden.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Post in the parent's message queue to make sure the parent
                            // lays out its children before we call this.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackItem;

            if (item != null)
            {
                // A live stream fetches metadata again only when its URI differs from lastBadHtml;
                // otherwise its info shows at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isDifferentFromLast(item.uri))
                    {
                        pendingTrackItem = item;

                        StreamMetadataListener listener = new StreamMetadataListener(this, item);

                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;

                    TrackInfoReadyListener listener = new TrackInfoReadyListener(this, item);

                    // Assets are opened relative to the playlist folder when one is set; for
                    // example, folder audio and uri a.mp3 open audio/a.mp3.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingInfoTask = task;

                        try
                        {
                            String path = item.uri;
                            String baseFolder = (playlist != null) ? playlist.folder : null;

                            if (baseFolder != null && !"".equals(baseFolder))
                            {
                                path = baseFolder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ex)
                        {
                            // If the asset cannot be opened, the lookup is abandoned and basic
                            // info is posted, so the dialog flow still finishes after this
                            // callback returns.
                            ex.printStackTrace();

                            pendingInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Items that are not assets are looked up by their URI.
                        ItemInfoTask task = new ItemInfoTask(listener);
                        pendingInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no item to look up, removing the progress dialog and an error toast are posted
                // so they run after this prepare callback returns.
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    // clear the track info task
    void resetTrackInfo()
    {
        pendingInfoTask = null;
    }

    // show the track info text from its top
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    // clear the item whose track info was requested
    void clearTrackInfoItem()
    {
        pendingTrackItem = null;
    }

    /**
     * Final step of every lookup path. It clears the pending pair and, on the UI thread, replaces
     * the progress dialog with dialog 2. For a stream with metadata, the song title goes under the
     * item title and a status block lists listeners, peak, maximum and bitrate. Otherwise only the
     * item title and description are used, and artist, album and year are always blanked.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        pendingInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            final AudioItem aItem = item;
            final StreamMetadata aMetadata = metadata;

            handler.post(new Runnable()
            {
                public final void run()
                {
                    Audio280378.this.removeDialog(3);

                    String shoutcast = "";

                    if (aMetadata != null && aMetadata != StreamMetadata.empty())
                    {
                        String eol = System.getProperty("line.separator");

                        // Example: item title Radio and song title Tune give Radio, an empty line,
                        // then Tune.
                        if (aMetadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = aItem.title + eol + eol + aMetadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = aItem.title;
                        }

                        // Any non-zero status reads as online.
                        int statusId = aMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcast = getString(statusId) + eol
                                + getString(R.string.metadata_current_listeners, aMetadata.currentListeners, aMetadata.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners, aMetadata.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, aMetadata.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, aMetadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = aItem.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = aItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // view.
                    showDialog(2);

                    isDifferentFromLast(aItem.uri);
                }
            });
        }
    }

    /**
     * Takes the active tint from the hint, or from the toolbar theme's primary colour when the
     * hint is -1. The inactive tint comes from that theme's secondary colour and falls back to the
     * active one. Play, pause, prev, next and the time and title texts get the active tint;
     * shuffle and repeat start inactive until updateShuffleIcon and updateRepeatIcon recolour them
     * for their mode.
     */
    private void applyColorTheme(int colorHint)
    {
        if (colorHint == -1)
        {
            int darkThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // With no hint and no toolbar theme, the previous activeColor is kept.
            if (darkThemeId != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, darkThemeId));
            }
        }
        else
        {
            activeColor = colorHint;
        }

        inactiveColor = activeColor;

        int darkThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (darkThemeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, darkThemeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, persists it and toasts
     * message if one is given. Turning shuffle on always shuffles the local list. The service's
     * list is shuffled only when hasSameOrder reports that it differs from the local list, or when
     * there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, @Nullable String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist playingList = audioService != null ? audioService.getPlaylist() : null;

        if (playingList != null)
        {
            playingList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!playingList.hasSameOrder(playlist))
                    {
                        playingList.shuffle();
                    }
                }
                else
                {
                    playingList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Persisted so that getShuffleMode, which prefers the stored value, returns it later;
        // commit writes synchronously.
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon and
     * uses the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(drawable);
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }

                default:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, updates the icon, persists the
     * mode for getRepeatMode and toasts message if one is given. Unlike shuffle, the service is
     * told through its own setRepeatMode rather than through its playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, @Nullable String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ALL_TRACKS the plain icon and
     * ONE_TRACK the repeat-one icon, both with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    color = inactiveColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio280378.this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                case ONE_TRACK:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(drawable);
                    color = activeColor;
                    break;
                }

                default:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True for any non-null path that does not equal lastBadHtml. A null path is never different,
     * and a null lastBadHtml makes every non-null path different.
     */
    private boolean isDifferentFromLast(String path)
    {
        boolean different = path != null && !path.equals(lastBadHtml);
        return different;
    }


    /**
     * Records the pending request, then asks the user before opening the system write-settings
     * screen for this package with request code 50, which onActivityResult resumes from. Cancel,
     * dismissing, or any other button drops the pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
    {
        permissionRequestCode = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it has to switch on the button id; the
     * cancel listener covers dismissal by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked, so they
     * follow changes made with the on-screen indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem subItem = subMenu.findItem(id);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case OFF:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem subItem = subMenu.findItem(id);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setSoundWithPermission. Only a grant of
     * the first permission starts the change, using the stored track index. Every result,
     * including other request codes, clears the pending request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the stopped state, ads are refreshed and an expandable playlist is renewed
     * according to the manager's status: EXPANDED starts a fresh expansion and SAVED a reload with
     * maxAge 86400000 ms. Other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio280378_PlaylistManager.readStatus(Audio280378.this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    /**
     * Marks a configuration change in progress; onPause clears it again.
     */
    @Override
    @Nullable
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        Object savedData = super.onRetainCustomNonConfigurationInstance();
        return savedData;
    }

    /**
     * Key names must stay in step with the reads in onCreate. The track-info scroll offset is
     * captured from the live view only while the info dialog shows; when absent, onCreate defaults
     * it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent and registers the service, ringtone and
     * playlist-manager receivers, each only if not already done; onStop releases the same set.
     * setupSeekBar runs last, but while binding is still pending audioService can be null, and the
     * bar stays disabled until onServiceConnected calls it again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio280378.this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START", null, Audio280378.this, AudioService.class);
            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280378.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280378.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280378.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        setupSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds the player and unregisters the receivers, mirroring onStart. Dropping trackTitleView
     * makes setupSeekBar reload the now-playing text on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio280378_PlaylistManager.isSaving(Audio280378.this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A -1 background means no colour to apply. The text colour is always passed on as the hint
     * for applyColorTheme, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;


            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    /**
     * On connect, takes the service object from the binder, restarts the blinker when paused, and
     * reconciles playlists. A non-empty service list that isSameAs this one replaces the local
     * instance, so both share one object; an empty or absent service list receives the local one;
     * a different non-empty list is left alone. A pending refresh then plays track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            setupSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist existingList = audioService.getPlaylist();

                if (existingList != null && existingList.size() != 0)
                {
                    if (playlist.isSameAs(existingList))
                    {
                        playlist = existingList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the service's instance too, so the list shows
                        // the same object the service advances.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(existingList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service and selects this screen's cache file. On disconnect,
     * clears the bound flag and cacheObserver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("Audio280378_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Final step of setting a sound. It needs mounted external storage, a playlist and a valid
     * index, refuses live streams, and refuses ringtones on devices without telephony. It then
     * hands the item, the playlist folder and the RingtoneManager type to SetRingtoneService. Each
     * refusal shows a toast, several naming the sound type.
     */
    private void startSetRingtone(int index, int type)
    {
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Audio280378.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio280378.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Audio280378.this, SetRingtoneService.class);
                        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio280378.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio280378.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio280378.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the text is kept for
     * onSaveInstanceState even when the view is not found.
     */
    private void setTrackTitleText(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up on first use and keeps it for later calls.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as MAX_AGE_MILLISECS.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        // We need expandable playlist data. Load the playlist from a file if it exists. When that
        // finishes, we'll decide the next step based on what exists.

        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280378.PlaylistManager.action.LOAD", null, this, Audio280378_PlaylistManager.class);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Through the manager's static setCurrentPlaylist, hands over a playlist built with this
     * screen's id, modes and class name but without fromResources. The intent adds the resource
     * array ids to expand and a request to save afterwards. A PLAYLIST_EXPANDED broadcast, or
     * ERROR with status ERROR_EXPANDING, stops the refresh animation started here.
     */
    private void expandPlaylist()
    {
        // We need to expand the playlist before creating the full track list.

        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280378.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio280378_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio280378" + '/' + "playlist_762122_643747_280378";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Playlist truePlaylist = playlistBuilder.build();
        Audio280378_PlaylistManager.setCurrentPlaylist(truePlaylist);

        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280378_track_files);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280378_track_titles);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio280378_track_descriptions);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280378_track_types);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so reloads keep the
     * same adapter. Then it scrolls to the row stored by savePlaybackState and, if a refresh is
     * pending, plays track 0 when the service is stopped or is paused on a different playlist.
     */
    private void setupRecyclerView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new TrackListAdapter(Audio280378.this, Audio280378.this, Audio280378.this, playlist, R.layout.audio_list_row_audio280378));
            }
            else
            {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Reads the activity's own preferences, not the file behind getAppPreferences.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean isDifferentPlaylist = !playlist.isSameAs(serviceList);

                boolean refresh = false;

                if (audioService.isStopped())
                {
                    refresh = true;
                }
                else if (audioService.isPaused() && isDifferentPlaylist)
                {
                    refresh = true;
                }

                if (refresh)
                {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED install the manager's current playlist
     * with the stored modes and reconcile it with the service. NOT_LOADED starts an expansion, and
     * ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String status;

            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the local playlist is replaced: playback continues when the
                // service reference exists and the service has either no playlist or one that
                // isSameAs the old local list.
                boolean keepPlaying = audioService != null;

                if (keepPlaying)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null)
                    {
                        Playlist builtPlaylist = playlist;
                        keepPlaying = servicePlaylist.isSameAs(builtPlaylist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist listFromFile = Audio280378_PlaylistManager.getCurrentPlaylist();

                if (listFromFile != null)
                {
                    playlist = listFromFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist newList = playlist;

                    if (audioService != null && newList != null)
                    {
                        Playlist oldList = audioService.getPlaylist();
                        boolean assign = true;

                        if (oldList != null)
                        {
                            Playlist.checkConsistency();

                            // Equal lists need no work. A list with the same identity but other
                            // content gets the service's current track selected in it. A list for
                            // something else leaves the service untouched, because assign becomes
                            // false.
                            if (!oldList.isEqualTo(playlist))
                            {
                                if (oldList.isSameAs(newList))
                                {
                                    // Keep the service's current track selected in the new list.
                                    int index = oldList.getCurrentIndex();
                                    // Example: the old list's current index is 3, but the service
                                    // now plays an item found at 5 in the new list. The items
                                    // differ, indexOf returns 5 (or indexOfUri finds it by URI),
                                    // and the new list's index becomes 5. An invalid result such
                                    // as -1 leaves the new list's index unchanged.
                                    boolean sameItem = false;

                                    if (index != -1)
                                    {
                                        AudioItem oldListItem = oldList.getItem(index);
                                        AudioItem servicePlaylistItem = audioService.getCurrentItem();
                                        sameItem = AudioItem.areSame(oldListItem, servicePlaylistItem);
                                    }

                                    if (!sameItem)
                                    {
                                        AudioItem serviceItem = audioService.getCurrentItem();

                                        if (serviceItem != null)
                                        {
                                            index = newList.indexOf(serviceItem);

                                            if (index == -1)
                                            {
                                                String trackPath = serviceItem.uri;
                                                index = newList.indexOfUri(trackPath);
                                            }
                                        }
                                        else
                                        {
                                            index = -1;
                                        }
                                    }

                                    if (newList.isValidIndex(index))
                                    {
                                        newList.setCurrentIndex(index);
                                    }
                                }
                                else
                                {
                                    assign = false;
                                }
                            }

                            // Copies the service's playback state, so the new list's state matches
                            // what the service is doing.
                            if (assign)
                            {
                                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                                newList.playbackState = playbackState;
                            }
                        }

                        if (assign)
                        {
                            audioService.setPlaylist(newList);
                            audioService.startIndex = 0;
                        }
                    }

                    // Set (or replace) the RecyclerView's adapter.
                    setupRecyclerView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is saved straight back under PLAYLIST_FILE.
                    savePlaylist();

                    // When the service was playing the old local list, it gets the new one here
                    // regardless of assign.
                    if (keepPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    setupSeekBar();

                    // Restarts the blink if the service holds this list and is paused.
                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // In this case, we decided after checking for a playlist file that one does not
                // exist, so we need to expand the playlist now.
                expandPlaylist();
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Installs the list the same way as for LOADED, except that savePlaylist is not
                // called (the expand request set SAVE_AFTER_EXPANDING) and the seek bar and
                // blinker are not refreshed. The refresh animation stops even when no list was
                // produced.
                boolean keepPlaying = audioService != null;

                if (keepPlaying)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null)
                    {
                        Playlist builtPlaylist = playlist;
                        keepPlaying = servicePlaylist.isSameAs(builtPlaylist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist listFromFile = Audio280378_PlaylistManager.getCurrentPlaylist();

                if (listFromFile != null)
                {
                    playlist = listFromFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist newList = playlist;

                    if (audioService != null && newList != null)
                    {
                        Playlist oldList = audioService.getPlaylist();
                        boolean assign = true;

                        if (oldList != null)
                        {
                            Playlist.checkConsistency();

                            if (!oldList.isEqualTo(playlist))
                            {
                                if (oldList.isSameAs(newList))
                                {
                                    // Keep the service's current track selected in the new list.
                                    int index = oldList.getCurrentIndex();
                                    boolean sameItem = false;

                                    if (index != -1)
                                    {
                                        AudioItem oldListItem = oldList.getItem(index);
                                        AudioItem servicePlaylistItem = audioService.getCurrentItem();
                                        sameItem = AudioItem.areSame(oldListItem, servicePlaylistItem);
                                    }

                                    if (!sameItem)
                                    {
                                        AudioItem serviceItem = audioService.getCurrentItem();

                                        if (serviceItem != null)
                                        {
                                            index = newList.indexOf(serviceItem);

                                            if (index == -1)
                                            {
                                                String trackPath = serviceItem.uri;
                                                index = newList.indexOfUri(trackPath);
                                            }
                                        }
                                        else
                                        {
                                            index = -1;
                                        }
                                    }

                                    if (newList.isValidIndex(index))
                                    {
                                        newList.setCurrentIndex(index);
                                    }
                                }
                                else
                                {
                                    assign = false;
                                }
                            }

                            if (assign)
                            {
                                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                                newList.playbackState = playbackState;
                            }
                        }

                        if (assign)
                        {
                            audioService.setPlaylist(newList);
                            audioService.startIndex = 0;
                        }
                    }

                    // Set (or replace) the RecyclerView's adapter.
                    setupRecyclerView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (keepPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280378.PlaylistManager.broadcast.ERROR".equals(action))
            {
                status = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getSoundTypeName(int soundType)
    {
        int id;

        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                id = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                id = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                id = R.string.ringtone;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        String name = getString(id);
        return name;
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether or not audio is
     * actually playing. Many handlers use it to choose between commanding the service and acting
     * locally, and a true result also implies audioService is non-null.
     */
    private boolean isPlaylistPlaying()
    {
        boolean isPlaylistPlaying = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isPlaylistPlaying;
    }

    /**
     * Publishes the current playlist to the manager before asking it to save, because the save
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280378.PlaylistManager.action.SAVE", null, this, Audio280378_PlaylistManager.class);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio280378_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Below API level M there is no runtime grant for system settings, so the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Selects the index locally; then, if the adapter has an item there and the service reference
     * exists, hands this playlist to the service and sends a play intent for that index.
     * trackTitleView is dropped so that setupSeekBar reloads the title. If the binding was lost,
     * the play intent is also used to bind again. recyclerView must already be set.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", index);
                startService(audioIntent);

                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    setupSeekBar();
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a row. Every entry uses the row index as its item id and its
     * action number as its group, which onContextItemSelected reads back. Nothing is added for an
     * invalid index, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled)
            {
                if (hasTelephony())
                {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onTrackSelected(int index)
    {
        if (index >= 0)
        {
            playTrack(index);

            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Stores the first fully visible row (0 when there is none) and, with a playlist, its playback
     * state name and current index, all in the activity's own preferences. Nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio280378_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(Audio280378.this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Shows an indeterminate ProgressBar as the refresh item's action view.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        }
        else
        {
            // The refresh item is not available yet; start once the menu is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service holds this
     * playlist. State changes adjust the seek bar, the play and pause buttons, the blinker and the
     * title, then redraw the list. Position changes move the bar, text changes update the title,
     * and errors show the error message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts while another playlist is playing.
            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");
                int player = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter;

                // valueOf needs a PlaybackState name in the STATE extra; a null or unknown value
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state)
                {
                    case Playing:
                    {
                        setupSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Preparing shows the new now-playing text and resets the bar and elapsed time
                    // to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitleText(trackTitle);
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player clears the title unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }

                        break;
                    }
                }

                adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track text. Real text is blanked while the service is
                // stopped and the title does not already show the no-track text.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitleText(text);
            }
            else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR".equals(action))
            {
                String text = intent
                        .getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");

                if (text != null)
                {
                    setTrackTitleText(text);
                }
            }
        }
    }

    /**
     * Looks the bar up again on each call, because onStop drops it. The bar is enabled only when
     * the service holds this playlist. Once the track is prepared, max is the duration, progress
     * and both time labels follow the service (with -1 shown as 0:00), and the progress updater is
     * scheduled while playing. The listener seeks the service only for user drags, and only while
     * this playlist is in it.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                int progress = 0;
                String timeString;

                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // A null view means the title has not been loaded since the last start or
                    // playTrack, so the service's now-playing text is used.
                    if (trackTitleView == null)
                    {
                        String text = audioService.getNowPlayingText();
                        setTrackTitleText(text);
                    }

                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        progress = seekPosition;
                        seekBar.setProgress(progress);
                        timeString = TimeFormatter.format(progress);
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1)
                    {
                        timeString = TimeFormatter.format(totalTime);
                    }
                    else
                    {
                        timeString = "0:00";
                    }

                    setTotalTimeText(timeString);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(progress);
                }

                SeekBar.OnSeekBarChangeListener audioSeekListener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                };

                seekBar.setOnSeekBarChangeListener(audioSeekListener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }


    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playVisible;

        if (isPlaying)
        {
            if (isPlaylistPlaying())
            {
                playVisible = false;
            }
            else
            {
                playVisible = true;
            }
        }
        else
        {
            playVisible = true;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playVisible)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playVisible)
            {
                pauseButton.setVisibility(View.GONE);
            }
            else
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * The file named by PREFS_FILE, private to the app.
     */
    private SharedPreferences getAppPreferences()
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored value wins, and SEQUENTIAL is its default when nothing is stored. The playlist,
     * service and SEQUENTIAL fallbacks apply only if prefs is null, because valueOf never returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAppPreferences();

        Playlist.ShuffleMode mode = null;

        if (prefs != null)
        {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String prefMode = prefs.getString(PREF_PLAYLIST_MODE, defaultMode);
            mode = Playlist.ShuffleMode.valueOf(prefMode);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAppPreferences();

        Playlist.RepeatMode mode = null;

        if (prefs != null)
        {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String prefMode = prefs.getString(PREF_REPEAT_MODE, defaultMode);
            mode = Playlist.RepeatMode.valueOf(prefMode);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }


    /**
     * Always returns audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
}
