/*
 * Shows a playlist of audio tracks, drives a separate playback service through start intents and a
 * binding, and mirrors that service's state in the play/pause buttons, seek bar, elapsed-time
 * blink and track title. A playlist is either built directly from four resource arrays or obtained
 * through a playlist manager service that loads, expands and saves a JSON copy and answers with
 * broadcasts. The playback binding and the three broadcast receivers are set up in onStart and
 * torn down in onStop, so service updates reach the screen only while it is started. Receivers
 * also act only while the service is on this activity's playlist. The track context menu leads to
 * ringtone setting through a write-settings then storage permission chain, text sharing, cache
 * download, delete and rewind, and a track info dialog filled by background lookups. Shuffle and
 * repeat modes live in shared preferences and are read back whenever icons, menus or new playlists
 * need them.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the control bar and its own select and context-menu
 * listener for the track list adapter created in refreshPlaylistView, so row taps and row menus
 * come back through onTrackSelected, onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio280405 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener,
        TrackListAdapter.TrackMenuListener {

    /**
     * One static instance shared by every instance of this activity; it is read only by
     * isParentReachable, which passes it the string "material".
     */
    private static NavigationHelper themeChecker = new NavigationHelper();

    private static boolean enabled = true;

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with what the playback service is doing, then reports whether any record changed. The
     * activity field is read without a null check in both doInBackground and onPostExecute, so it
     * must be assigned before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio280405 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean result = false;

            // Both the playlist and a connected cache service are needed; when either is missing
            // no record is touched and the task returns false, so onPostExecute leaves the list
            // alone.
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so a change made while the task runs only
                // takes effect on the next pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean precacheEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // playingThis tells whether the service is playing this activity's playlist
                    // rather than another one; when it is not, current is an empty placeholder, so
                    // tracks are compared against it instead of against another playlist's track.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (playingThis) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();

                    // isCancelled is checked before each track, so the cancel(true) issued from
                    // onStop ends the pass between items rather than finishing the whole list.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                // Drop the cached flag when the cache file is gone
                                if (cacheItem.downloaded) {
                                    // cacheExists is false when caching is switched off, when the
                                    // uri is null or empty, or when the file at the cache path is
                                    // missing. So with caching disabled every record still flagged
                                    // as downloaded loses its flag on this pass.
                                    boolean cacheExists = cacheEnabled && activity.cacheService != null && fromUri != null && fromUri.length() > 0 && (new File(activity.cacheService.getFilePath(fromUri))).exists();

                                    if (!cacheExists) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, a QUEUED record starts a download only
                                // for a cacheable track that is not a live stream; the arguments
                                // match those used by the context menu's download-without-playing
                                // entry (group 12).
                                if (precacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // For the service's current track the record is rewritten from live
                            // state: streaming gives STREAMING, playing from a file gives PLAYING,
                            // paused gives PAUSED. Any other service state hits the continue and
                            // leaves the record unchanged, which also leaves result as it was.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState cacheState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(fromUri, cacheState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a connected playback service there is no current track to compare
                    // against, so only the downloaded flags are checked against the disk.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.cacheService.contains(fromUri) && activity.cacheService.getItem(fromUri).downloaded) {
                                boolean cacheExists = cacheEnabled && activity.cacheService != null && fromUri != null && fromUri.length() > 0 && (new File(activity.cacheService.getFilePath(fromUri))).exists();

                                if (!cacheExists) {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The task is declared with a raw AsyncTask type, so the flag travels to onPostExecute
            // boxed as an Object and is cast back to Boolean there.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn only when the pass was not cancelled and at least one record
            // changed, which avoids a full rebind after every pass that found nothing.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playback service's broadcasts. Its first check drops every broadcast while the
     * service is on some other playlist, so controls for this list are never driven by another
     * list's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");
                intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf needs the STATE extra to hold an exact constant name; a
                // missing or unknown value throws instead of falling to the default branch.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets the seek bar and time to 0:00 and shows the pause button,
                    // and it stops the blinking while leaving the time visible, because the
                    // blinker may have been running from an earlier pause.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so the first Stopped broadcast after a
                        // restart has to look the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless the last text set through setTrackTitle was
                        // the no-track string, which keeps that placeholder on screen across
                        // stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar also posts progressUpdater when the service reports it is
                        // playing, which restarts the once-a-second position refresh after a pause
                        // or a new track.
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // While paused the blinker toggles the elapsed-time view; the Preparing,
                        // Stopped and Playing branches stop it and force the view visible again.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so per-row playing or paused
                // indicators follow the service; recyclerView is assigned in onCreate and read
                // here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is written straight into the seek bar, whose maximum
                    // updateSeekBar sets to the service's duration, so both values are taken to be
                    // in the same unit that TimeFormatter formats.
                    int position = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");
                // A missing or empty title falls back to the no-track string. A non-empty title is
                // replaced by an empty one when the service is stopped and the screen is not
                // already showing the no-track text, matching what the Stopped branch does to the
                // title.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            } else if (!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED".equals(action)
                    && "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast reaches this branch; its message replaces the track
                // title when the extra is present, otherwise the title is left unchanged.
                String title = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * Handles the replies of the playlist manager service to the LOAD, EXPAND and SAVE requests
     * sent by loadPlaylist, expandPlaylist and savePlaylist. The new playlist itself is not in the
     * intent; it is read from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceActive is computed before the field is replaced, so it compares the
                // service against the old playlist: the service gets the new list only if it had
                // none or was already playing this one.
                boolean serviceActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes stored in preferences override whatever the loaded JSON carried, so a
                // shuffle or repeat toggle made since the last save still applies.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio280405_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs after the field has been replaced, so its
                    // comparison with the field and its search for the playing track both use the
                    // newly loaded playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Only a freshly loaded playlist is written back here; an expansion is told to
                    // save itself through the SAVE_AFTER_EXPANDING extra in expandPlaylist.
                    savePlaylist();

                    if (serviceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // The blinker is started again when the service is paused on this playlist,
                    // since replacing the list does not send a Paused broadcast.
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved copy could be loaded, the playlist is rebuilt from the resource
                // arrays instead; that reply comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio280405_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (serviceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner stops whether or not a playlist came back, so a null result
                // does not leave the menu spinning.
                stopRefreshAnimation();
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.broadcast.ERROR".equals(action)) {
                String serviceStatus = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");

                if (serviceStatus != null) {
                    // PlaylistStatus.valueOf needs an exact constant name. Only an expansion error
                    // stops the spinner, since only an expansion starts it; load and save errors
                    // leave the screen as it is.
                    switch (PlaylistStatus.valueOf(serviceStatus)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds share text as title, an optional parenthesised list of album, artist and year joined
     * by ", ", then the uri after a space, all passed to the listening_to format. For example,
     * title "Song", artist "Band", no album, year "1999" and uri u give "Song (Band, 1999) u".
     * Without a title only the uri is used, and a null item puts empty text into the format.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String str = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a title with only a uri becomes "Song u".
                if (hasAlbum || hasArtist || hasYear) {
                    str = str + " (";

                    if (hasAlbum) {
                        str = str + album;

                        if (hasArtist) {
                            str = str + ", " + artist;
                        }

                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasArtist) {
                        str = str + artist;

                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasYear) {
                        str = str + year;
                    }

                    str = str + ")";
                }

                if (item.hasUri() && str.length() > 0) {
                    str = str + " ";
                }

                if (item.hasUri()) {
                    str = str + item.uri;
                }

                nowPlaying = str;
            } else {
                String str = item.uri;
                if (str != null && str.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Final step before setting a ringtone: it records the request in the pending fields, then
     * either asks for storage write access or, when it is already granted (a check result of 0,
     * PackageManager.PERMISSION_GRANTED), calls setRingtoneFromItem right away. A denied request
     * that needs a rationale shows a confirm dialog first; a plain request is finished in
     * onRequestPermissionsResult with the same request code.
     */
    private void requestStoragePermissionThenSet(int requestCode, int currentTrack) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = currentTrack;

        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String permissionRequestMsg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // In the shared confirm dialog -1 is the positive button and -2 the
                        // negative one; OK requests the permission using the stored code, while
                        // Cancel, any other button and a back-press cancel all drop the pending
                        // request.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio280405.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case -2:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(permissionRequestMsg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the values
            // getRingtoneTypeName labels ringtone, notification sound and alarm sound; any other
            // code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(currentTrack, 1);
                    break;
                case 2:
                    setRingtoneFromItem(currentTrack, 2);
                    break;
                case 3:
                    setRingtoneFromItem(currentTrack, 4);
                    break;
                default:
                    break;
            }

            // The pending fields are cleared after an immediate set, so a later permission or
            // settings result cannot repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the playlist from the JSON file, passing maxAge under the
     * MAX_AGE_MILLISECS extra. onCreate passes 86400000 (24 hours) normally and 0 when a track
     * info dialog or lookup is being restored. The reply arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.action.LOAD", (Uri) null, this, Audio280405_PlaylistManager.class);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280405_playlist.json");
        String extra = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
        intent.putExtra(extra, maxAge);
        startService(intent);
    }

    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of a toast
     * already on screen instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * -1 in both fields means no ringtone request is waiting. They are always set together and
     * cleared together, and a request is resumed only when both hold real values.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Starting text and control tint; applyThemeColors overwrites it from the toolbar theme or
     * from the colour passed to it.
     */
    private int textColor = -536870913;

    /**
     * Created with the activity on the UI thread, so runnables posted by lookup callbacks, such as
     * the one in showTrackInfo, run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Each run of this runnable flips the elapsed-time view between visible and invisible,
     * producing the blink shown while playback is paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starting false means the first tick after the blinker starts hides the time, and the next
     * one shows it again.
     */
    private boolean blinkVisible = false;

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
        pendingTrackItem = null;
    }

    /**
     * Receives the result of a track info lookup and turns it into dialog text. The pending task
     * and item are cleared first, so onSaveInstanceState no longer records a lookup in progress.
     * The dialog work is posted through the handler, so it runs on the UI thread whatever thread
     * delivered the result.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Without metadata, or with the shared empty instance that onPrepareDialog
                    // passes for an already-failed stream, only the item's title is shown and the
                    // stream section stays empty, so onPrepareDialog hides it.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        boolean hasShoutcastTitle = false;
                        String lineSep = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            hasShoutcastTitle = true;
                        }

                        // A non-empty song title from the stream is appended after two line
                        // separators, for example "Radio" then a blank line then "Current Song".
                        if (hasShoutcastTitle) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int shoutcastStatusId = R.string.metadata_status_offline;
                        // A status of 0 shows the offline string and any other value the online
                        // string.
                        if (metadata.status != 0) {
                            shoutcastStatusId = R.string.metadata_status_online;
                        }

                        // The stream section is five lines joined by the platform line separator:
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, each formatted from its string resource.
                        trackInfoShoutcast = getString(shoutcastStatusId) + lineSep + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + lineSep + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + lineSep + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + lineSep + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for every lookup result delivered here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the views only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: SHUFFLE keeps the current drawable and uses textColor,
     * SEQUENTIAL sets the shuffle drawable and uses the dimmer iconTint. Any other mode resets the
     * drawable, tints with iconTint and returns before the shared tint call at the end.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int color = 0;

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    color = textColor;
                    break;
                case SEQUENTIAL:
                    color = iconTint;

                    Drawable shuffleOn = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleOn);
                    break;
                default:
                    Drawable shuffleOff = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleOff);

                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's playlist, updates
     * the icon and stores the mode name under PLAYLIST_MODE, where loadShuffleMode reads it back.
     * The toast appears only for a non-empty message; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the local one.
                // When onServiceConnected has made both fields the same object, the list is
                // already shuffled, hasSameOrder holds and a second shuffle is skipped.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a loadShuffleMode call made right after, as in
                // onClick or onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat drawable and tint: OFF shows the plain repeat icon in iconTint, ONE_TRACK
     * shows the repeat-one icon in textColor and ALL_TRACKS shows the plain icon, ending with
     * textColor applied by the shared call after the switch. Any other mode resets to the plain
     * icon in iconTint and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color = 0;

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    color = iconTint;

                    Drawable repeatOff = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(repeatOff);
                    break;
                case ONE_TRACK:
                    color = textColor;

                    Drawable repeatSingle = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatButton.setImageDrawable(repeatSingle);
                    break;
                case ALL_TRACKS:
                    color = textColor;

                    Drawable repeatAll = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(repeatAll);

                    int primary = ThemeUtils.resolveColor((Context) this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(primary);
                    break;
                default:
                    Drawable repeatDefault = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(repeatDefault);

                    repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, updates the icon and
     * stores the mode name under REPEAT_MODE, where loadRepeatMode reads it back; a null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Cached seek bar view; onStop sets it to null and updateSeekBar looks it up again each time
     * it runs.
     */
    private SeekBar seekBar;

    /**
     * The same click listener is given to both buttons, so callers tell OK from Cancel by the
     * which argument (-1 or -2); a back-press or outside touch goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener listener2) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(listener2).create().show();
    }

    /**
     * The pause button is shown only when the service is playing and is on this activity's
     * playlist; in every other case the play button is shown, so a different playlist playing
     * elsewhere leaves this screen offering play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;

        if (isPlaying && isPlaylistActive()) {
            showPause = true;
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True for any uri other than the last one reported through onError; null gives false. When
     * it is false, onPrepareDialog skips the stream lookup.
     */
    private boolean isNewBadHtml(String cacheName) {
        return cacheName == null ? false : !cacheName.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored; otherwise the single cached toast gets the new text and
     * is shown.
     */
    private void showToast(String message) {
        if (!(message == null || message.length() <= 0)) {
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
     * First step of a ringtone request on systems where changing system settings needs user
     * approval. OK opens the system write-settings screen for this package with request code 50,
     * leaving the pending fields set so onActivityResult can resume with
     * requestStoragePermissionThenSet; any other answer drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int currentTrack) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = currentTrack;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(msg, listener, cancelListener);
    }

    private TextView currentTimeView;
    private TextView totalTimeView;

    protected LinearLayoutManager layoutManager;

    /**
     * Looks the view up lazily, so calls made before the controls exist, or after onStop, are
     * ignored without error.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Stays -1 until onCreate resolves the app's default title resource; both share paths use it
     * when no track text is available.
     */
    int defaultTitleId = -1;

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Colours the control bar. A themeColor of -1 (as an ARGB int this is also opaque white) means
     * take the primary colour of the toolbar theme; if that theme attribute is missing, textColor
     * keeps its previous value. iconTint then becomes the theme's secondary colour, falling back
     * to textColor. Text and transport buttons use textColor, while the shuffle and repeat
     * indicators use iconTint.
     */
    private void applyThemeColors(int themeColor) {
        int TEXT_COLOR_ID;
        Resources.Theme tint;

        if (themeColor == -1) {
            TEXT_COLOR_ID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (TEXT_COLOR_ID != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, TEXT_COLOR_ID));
                textColor = themeColor;
            }
        } else {
            textColor = themeColor;
        }

        iconTint = textColor;
        // The theme id is resolved a second time because the first lookup only happens on the -1
        // path, while iconTint needs the theme in both cases.
        TEXT_COLOR_ID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (TEXT_COLOR_ID != 0) {
            tint = ThemeUtils.obtainTheme(this, TEXT_COLOR_ID);
            iconTint = ThemeUtils.getSecondaryColor(tint, textColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(textColor);
        }
    }

    private int toolbarColor;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks each precondition in turn and shows a long toast for the first one that fails:
     * external storage mounted ("mounted" is Environment.MEDIA_MOUNTED), a playlist, a valid
     * index, a track that is not a live stream, and a phone radio when the type is 1 (ringtone).
     * Only when all pass does it hand the item, the playlist folder and the type to
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(int currentTrack, int ringtoneType) {
        String media = Environment.getExternalStorageState();

        if ("mounted".equals(media)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(currentTrack)) {
                    item = playlist.getItem(currentTrack);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for types other than 1, 2 and 4, so the
                        // callers here and in the storage branch rely on the mapping done in
                        // requestStoragePermissionThenSet and onRequestPermissionsResult.
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhoneService = hasPhoneService();
                        if (!hasPhoneService && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved and
     * restored across recreation and compared with the no-track string by the receivers.
     */
    private String statusText;

    /**
     * Starts playback of one row. The index is recorded in the local playlist, and the row's item
     * is read from the adapter, whose positions match playlist indexes. The playlist is then
     * handed to the service with auto-play off and a play intent carrying TRACK_INDEX is sent.
     * When no service reference exists yet nothing is sent, and only the local current index
     * changes.
     */
    private void playTrackAt(int index) {
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", index);
            startService(intent);

            // Setting trackTitleView to null makes the next updateSeekBar with a prepared service
            // fill the title from the service's now-playing text.
            trackTitleView = null;

            // When the binding has been dropped it is re-established with the play intent;
            // otherwise the seek bar is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Builds the event name by lower-casing the activity type string, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the view cannot be found, so the title survives until
     * onCreate restores it after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager service. An empty automatic
     * playlist with the same id and the stored modes is placed in the manager's static slot, then
     * an EXPAND request names the four resource arrays and the JSON file to save into. The local
     * variable shadows the field, so the screen keeps its current list until PLAYLIST_EXPANDED
     * arrives. The refresh spinner is started last.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.action.EXPAND", (Uri) null, getApplicationContext(), Audio280405_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id string as the playlist built directly in onCreate, so both ways of building this
        // activity's playlist produce the same id.
        builder.id = "Audio280405/playlist_762122_643747_280405";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Playlist playlist = builder.build();

        Audio280405_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280405_track_files);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280405_track_titles);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio280405_track_descriptions);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280405_track_types);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280405_playlist.json");
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Each receiver field is null while unregistered; onStart registers only when the field is
     * null and onStop unregisters and nulls it, so none is registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * Binding to the playback service. On connect it stores the service, shows the blinker if
     * playback is paused, and settles which playlist object both sides use. If the service holds a
     * non-empty playlist that isSameAs this one, the activity adopts the service's object, so
     * index and order changes are seen by both. If the service holds nothing, it is given the
     * activity's list. A different non-empty list is left alone.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // audioService is read without a null check right after the assignment, so the
            // binder's referenced service is taken to be present at connect time.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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

                // A pending refresh starts the first track once the service is available;
                // refreshPlaylistView handles the same flag when the list arrives after the
                // connection.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Icons come from stored preferences rather than from the adopted playlist, so the
            // preferences stay the single source for both modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioService audioService;

    protected RecyclerView recyclerView;

    /**
     * Shows the current playlist in the list. The adapter is created once with this activity as
     * context and as its select and menu listener; later calls only swap its playlist. The scroll
     * position saved by savePlaylistState is restored. A pending refresh starts the first track
     * only when the service is stopped, or paused on another playlist, and the flag is cleared
     * either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio280405));
            } else {
                TrackListAdapter trackAdapter = (TrackListAdapter) recyclerView.getAdapter();
                if (trackAdapter != null) {
                    trackAdapter.setPlaylist(playlist);
                }
            }

            // getPreferences(0) is the activity's own private preference file, separate from
            // getAudioPrefs, and holds the list position and playback fields written by
            // savePlaylistState.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean matchesCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrent)) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Named preference file holding the REPEAT_MODE and PLAYLIST_MODE strings written by
     * setRepeatMode and setShuffleMode.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, with OFF as the default for a missing key. Because getString
     * returns the default name and valueOf either returns a constant or throws, the result is null
     * only when no preferences object is returned. So the fallback to the playlist, then the
     * service, then OFF runs only in that case, and a stored string that names no constant throws.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode with PLAYLIST_MODE and a SEQUENTIAL default; the fallback
     * chain through the playlist and the service runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible, since the layout manager
     * reports -1) under listIndex for refreshPlaylistView. When a playlist exists, its playback
     * state name and current index are saved too. It runs on every pause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) {
                itemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private CacheLoadTask infoLoader;

    private Playlist playlist;

    /**
     * Refresh menu item while the refresh action is shown; null otherwise, which makes
     * updateRefreshMenu defer the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before the menu existed; onCreateOptionsMenu starts it and
     * stopRefreshAnimation clears it. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for playlists that need expanding
     * by the manager.
     */
    private boolean needRefreshAction;

    /**
     * True only when the service is connected and plays a playlist that isSameAs this one; it
     * gates receiver handling, seek bar enabling and the play/pause choice.
     */
    private boolean isPlaylistActive() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        }

        return false;
    }

    /**
     * Below API 23 there is no user approval for changing system settings, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * "phone" is the telephony service name. A device reporting PHONE_TYPE_NONE counts as having
     * no phone, while a missing telephony manager counts as having one.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;

        TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameId;

        switch (type) {
            case 1:
                typeNameId = R.string.ringtone;
                break;
            case 2:
                typeNameId = R.string.notification_sound;
                break;
            case 4:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeNameId);
    }

    /**
     * Shows a progress bar in place of the refresh icon when the menu item exists; otherwise it
     * remembers the request so onCreateOptionsMenu can start it.
     */
    private void updateRefreshMenu() {
        boolean needWait = true;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            needWait = false;
        }

        startProgressWhenReady = needWait;
    }

    /**
     * Restores the refresh icon and drops any deferred start request, so a menu created later does
     * not spin.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * serviceBinding is set when bindService is issued and stops onStart from binding again before
     * the connection arrives. serviceBound is set on connect. onStop clears both after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    /**
     * Consumed by refreshPlaylistView and onServiceConnected, whichever runs with both a playlist
     * and a service, to start the first track once; onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * True while the track info dialog is meant to be open; onPrepareDialog fills views only then,
     * and it is saved and restored across recreation and cleared by the dialog's OK and cancel
     * handlers.
     */
    boolean showingTrackInfo;

    /**
     * Refreshes the seek bar from the service. It is enabled only while the service plays this
     * playlist. When the track is prepared it sets the maximum to the duration, the progress and
     * both times (a position or duration of -1 shows 0:00), and posts progressUpdater if playing.
     * It also installs the drag listener and syncs the play/pause buttons. Otherwise the bar is
     * disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, which
                    // is the case after playTrackAt or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeNow = "0:00";
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeNow = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(timeNow);

                    String timeEnd = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeEnd = TimeFormatter.format(duration);
                    }

                    setTotalTime(timeEnd);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags always update the elapsed-time text, but they seek the service only
                // while it plays this playlist; programmatic progress changes are ignored by the
                // fromUser check.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean retainingInstance;

    /**
     * The current playlist is put in the manager's static slot before the SAVE request starts,
     * because the request names only the file; the manager replies with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.action.SAVE", (Uri) null, this, Audio280405_PlaylistManager.class);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280405_playlist.json");
        Audio280405_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the track the service is on
    private void syncServicePlaylist(Playlist target) {
        // Nothing happens without a service or a target. When the service has a playlist, the
        // method may return before handing the target over; otherwise the service always ends up
        // holding the target with startIndex 0.
        if (audioService != null && target != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                // The comparison uses the playlist field, which both callers in
                // PlaylistManagerReceiver have already set to target. If the service's list
                // differs and is not the same playlist as the target, the service is on another
                // list and is left untouched.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(target)) {
                        return;
                    }

                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is looked up in the target, first as
                    // an item and then by uri. For example, if index 3 no longer holds the current
                    // track and the target has that uri at 5, the target's current index becomes
                    // 5. An index that is not valid in the target leaves it unchanged.
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            trackIndex = target.indexOf(nowPlaying);
                            if (trackIndex == -1) {
                                trackIndex = target.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (target.isValidIndex(trackIndex)) {
                        target.setCurrentIndex(trackIndex);
                    }
                }

                // The target takes the service's playback state in both cases, so row indicators
                // match the service after the swap.
                target.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(target);
            audioService.startIndex = 0;
        }
    }

    /**
     * Refreshes the seek bar and time once per second and posts itself again only while the
     * service is playing, so the chain ends on its own after a pause or stop. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Negative positions, such as a row adapter position that is no longer valid, are ignored; any
     * other position starts that track through playTrackAt.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio280405_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the per-row context menu. Each item's id carries the row position and its group
     * carries the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected decodes. Nothing is added for an invalid position, and the ringtone
     * entry needs a phone radio as well as its flag.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A delayed ad load reloads the content ad into the same layout that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    private int lastRotation = -1;

    /**
     * True when the track resources need expanding by the playlist manager. It decides between the
     * manager and a direct build in onCreate, whether onStop saves, and whether onRestart reloads;
     * it is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Dialog view inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the info dialog. They are saved and restored across
     * recreation, so a rebuilt activity can show the same dialog without another lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is pending or running. It is saved as a parcelable so a recreated
     * activity restarts the lookup, and cleared when results arrive, the lookup fails or it is
     * cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * Running lookup task; cancelled when its progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * volatile, so a value written on one thread is visible to reads on another; it is saved and
     * restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * onStop cancels this task and sets it to null, so a sync pass never outlives the started
     * state.
     */
    private CacheSyncTask cacheSyncTask;

    private PlayerType playerType = PlayerType.STREAM;

    private TextView trackTitleView;

    /**
     * Feature switches that decide which context menu entries are added and handled;
     * shareMenuEnabled controls the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Dimmer tint for the shuffle and repeat indicators in their off state; applyThemeColors
     * derives it from the toolbar theme.
     */
    private int iconTint = -536870913;

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(iconTextColor);
    }

    /**
     * Connection to the cache service. On connect it keeps the service reference and selects this
     * activity's cache file, "Audio280405_cache.dat"; on disconnect it clears the bound flag and
     * the info loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("Audio280405_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            infoLoader = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control bar clicks. Next and previous go to the service when it plays this playlist,
     * and otherwise only move the local current index and redraw the rows. Play hands this
     * playlist to the service and starts the current track. Pause and stop are sent whenever a
     * service reference exists.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        if (v != null) {
            switch (v.getId()) {
                case R.id.next:
                    if (isPlaylistActive()) {
                        intent = new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass());
                        startService(intent);
                    } else {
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
                case R.id.prev:
                    if (isPlaylistActive()) {
                        intent = new Intent(audioService.getPreviousAction(), (Uri) null, this, audioService.getClass());
                        startService(intent);
                    } else {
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
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());

                        int index = 0;
                        if (playlist != null) {
                            // The current index may be -1 when no track is current; it is sent in
                            // TRACK_INDEX as is.
                            index = playlist.getCurrentIndex();
                        }

                        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", index);
                        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The toggle reads the stored mode, not the playlist's, so it flips between
                    // SEQUENTIAL and SHUFFLE based on the last saved choice.
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast for each step.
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles context menu picks; the item id is the row position and -1 is passed to the parent.
     * Groups 1 to 3 first get write-settings approval where needed, then storage permission, using
     * the group number as the request code. Group 4 shares the row. Any other group except 6
     * returns true unless the inner switch's default sends it to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();

        if (id != -1) {
            int groupId = item.getGroupId();

            // group 6 shows the track info, the other groups come from the track list menu
            if (groupId != 6) {
                intent = null;
                boolean doRefresh = false;

                // The label lets inner cases leave both switches with break groups, which skips
                // the analytics calls and reaches the final return true. A plain break inside the
                // inner switch runs those calls and also returns true.
                groups:
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionThenSet(1, id);
                            } else {
                                requestWriteSettingsPermission(1, id);
                            }

                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionThenSet(2, id);
                            } else {
                                requestWriteSettingsPermission(2, id);
                            }

                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionThenSet(3, id);
                            } else {
                                requestWriteSettingsPermission(3, id);
                            }

                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(id);
                                if (audioItem != null) {
                                    String message = formatNowPlaying(audioItem);
                                    // An empty formatted message falls back to the listening_to
                                    // text with the app's default title.
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to, AppDefaults.getTitle(this, defaultTitleId));
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        Intent deleteIntent;

                        switch (groupId) {
                            case 11:
                                // download into the cache and play
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(id);
                                    // Only cacheable tracks that are not live streams are
                                    // downloaded. The third argument of download matches the
                                    // AUTOPLAY extra of the intent path below, true here and false
                                    // for group 12.
                                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.download(track.uri, false, true);
                                            break;
                                        }
                                        // When the cache service is not connected, the same
                                        // request goes to it as a DOWNLOAD intent through the
                                        // application context.
                                        Intent downloadIndent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                        downloadIndent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", track.uri);
                                        downloadIndent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", true);
                                        startService(downloadIndent);
                                        break;
                                    }
                                }
                                break groups;
                            case 12:
                                // download into the cache without playing
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(id);
                                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.download(track.uri, false, false);
                                            return true;
                                        }
                                        Intent downloadIndent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                        downloadIndent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", track.uri);
                                        downloadIndent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", false);
                                        startService(downloadIndent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem track = playlist.getItem(id);
                                    if (track != null) {
                                        cacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Groups 14 and 15 both play the chosen row, then record analytics and
                            // return true.
                            case 14:
                            case 15:
                                playTrackAt(id);
                                break;
                            case 16:
                                // pause the current track
                                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    intent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                // stop the current track
                                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            case 18:
                                // rewind the track to its start
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);

                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(id), 0);
                                        }

                                        doRefresh = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(id), 0);
                                        doRefresh = true;
                                    }

                                    if (doRefresh) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                // delete from the cache
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(id);
                                    if (track != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(track.uri);
                                            return true;
                                        }
                                        deleteIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", track.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem track = playlist.getItem(id);
                if (track != null) {
                    track.type.isLiveStream();
                    // The item is recorded before the progress dialog is shown, because
                    // onPrepareDialog reads pendingTrackItem to start the lookup.
                    pendingTrackItem = track;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen, then chooses where the playlist comes from. It inflates the control bar,
     * wires the buttons and list, and restores saved dialog and menu state. If the manager is not
     * already loading, an expandable playlist is requested from it and a plain one is built
     * directly from the resource arrays. If the manager is loading, its broadcast will supply the
     * list later. Volume keys, the ad, the rotation and theme colours are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio280405_activity_title);

        // With NO_ID as inflated id the inflated layout keeps its own root id; if inflation yields
        // nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        RecyclerView recycler = this.recyclerView;
        // Fixed size lets the list skip re-measuring its own bounds when rows change.
        recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(this.layoutManager);

        if (this.defaultTitleId == -1) {
            this.defaultTitleId = AppDefaults.getDefaultTitleId(this);
        }

        boolean pending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a lookup was interrupted; pending then forces a fresh
            // load below and onPrepareDialog restarts the lookup.
            if (pendingTrackItem != null) {
                pending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        if (!Audio280405_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio280405_track_types, R.array.Audio280405_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 milliseconds is 24 hours; 0 is passed instead while a track info dialog
                // or lookup is being restored.
                long maxAge = 86400000;
                if (this.showingTrackInfo || pending) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio280405/playlist_762122_643747_280405";
                // The four resource arrays are the same ones expandPlaylist names, so both paths
                // read the same track list.
                builder = builder.fromResources(this, R.array.Audio280405_track_files, R.array.Audio280405_track_titles, R.array.Audio280405_track_descriptions, R.array.Audio280405_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();
                this.playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // On a first launch during a manager load, expandability is computed here; after
            // recreation the saved values are kept instead.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio280405_track_types, R.array.Audio280405_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // If the manager is expanding, the spinner is requested now and will appear once the
            // menu exists.
            if (Audio280405_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the theme-derived colours until onToolbarSwatchReady supplies real swatch
        // colours.
        applyThemeColors(-1);
    }

    /**
     * Builds the two dialogs. The info dialog is built once around the inflated trackInfoView, and
     * its OK and cancel both clear showingTrackInfo. The progress dialog is indeterminate;
     * cancelling it stops the running lookup and removes the dialog so the next showDialog builds
     * a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;

                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return pd;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. The share item shows as an action when there is room, or is
     * removed when sharing is off. The refresh item is kept only when the playlist needs
     * expanding, and a spinner requested earlier is started once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops any running info lookup and drops the pending item and the service reference; the
     * binding and receivers were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the list position and re-expands the playlist. The
     * repeat items need a playlist. Share builds the text from the service's now-playing text and
     * uri when a track is prepared, or from the current playlist item, or from the app title. The
     * two shuffle items apply the mode and then still pass the item to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String message = "";
                AudioItem nowPlaying;
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying2 = audioService.getNowPlayingText();
                    // Example: now-playing text "Song" with a current item whose uri is u gives
                    // listening_to("Song") followed by a space and u; the no-track placeholder is
                    // never used as share text.
                    if (nowPlaying2 != null && nowPlaying2.length() > 0 && !nowPlaying2.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, new Object[]{nowPlaying2});
                    }

                    nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = playlist.getCurrentItem();
                    message = formatNowPlaying(nowPlaying);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppDefaults.getTitle(this, defaultTitleId));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);

                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(intent);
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
     * List position and playback fields are written on every pause so refreshPlaylistView can
     * restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Fills or starts the two dialogs just before they show. The info dialog gets the title (or a
     * no-title string) and shows the artist, album, year, stream and description sections only
     * when their text is non-empty. The progress dialog starts the lookup suited to the pending
     * item. Without a pending item an error runnable is posted instead.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView trackInfoTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTextView != null) {
                    String title;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }

                    trackInfoTextView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = false;

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    hasArtist = true;
                }

                if (hasArtist) {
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
                boolean hasAlbum = false;

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    hasAlbum = true;
                }

                if (hasAlbum) {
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

                boolean hasYear = false;
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    hasYear = true;
                }

                if (hasYear) {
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

                boolean hasShoutcast = false;
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    hasShoutcast = true;
                }

                if (hasShoutcast) {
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

                boolean hasDescription = false;
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    hasDescription = true;
                }

                if (hasDescription) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text, restoring the offset saved in trackInfoScrollY.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = this.pendingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri recorded by onError is not queried again; its info is shown without
                    // metadata.
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Audio280405_StreamInfoListener(this, item));
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // Because the uri was already recorded as failing, no network lookup runs and
                    // the dialog opens at once with the item's own title and description.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                this.pendingTrackItem = item;

                // A failed lookup gives a null TrackInfo, so it still shows the
                // dialog with the item's own title and description.
                final TrackInfoListener callback = new Audio280405_TrackInfoListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;

                    try {
                        String path = item.uri;
                        // A non-empty playlist folder prefixes the asset path, for example folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3".
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);

                        assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        return;
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Audio280405_TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets are looked up by uri on a
                // background task.
                ItemInfoTask itemTask = new ItemInfoTask(callback);
                pendingTask = itemTask;
                itemTask.execute(new String[]{item.uri});
                return;
            }

            if (this.handler != null) {
                this.handler.post(new Audio280405_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes; any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                shuffleItem = shuffleMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped activity with an expandable playlist, the ad is refreshed and the
     * manager's last status decides the next step: EXPANDED re-expands and SAVED loads a copy up
     * to 24 hours old; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio280405_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        IntentFilter filter;

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280405.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Releases what onStart set up. An expandable playlist is saved unless the manager is already
     * saving. Then the cache sync is cancelled, the playback binding and all three receivers are
     * released, and the cached title and seek bar views are dropped so they are found again. The
     * spinner is stopped last.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio280405_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this activity's content layout.
        setContentView(R.layout.audio_main);
    }
}
