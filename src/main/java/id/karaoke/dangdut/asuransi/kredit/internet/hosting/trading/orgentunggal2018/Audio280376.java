/*
 * Shows a track list, plays it through a bound AudioService and offers per-track actions: track
 * info, ringtone, notification or alarm sound, sharing and cache downloads. The playlist comes
 * straight from resource arrays or, when expandable, from a playlist manager service that loads a
 * saved JSON file or rebuilds and saves it, answering by broadcast. onStart binds the player and
 * registers three receivers; onStop saves the playlist and undoes both. The receivers keep the
 * seek bar, title, buttons and list in step with the service. Shuffle and repeat modes persist in
 * shared preferences and are copied onto both this screen's playlist and the service's.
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

/**
 * The activity serves as its own click listener and as the track-select and track-menu listener of
 * TrackListAdapter, so refreshTrackList passes "this" three times when it builds the adapter.
 */
@SuppressWarnings({"HardCodedStringLiteral", "UseOfSystemOutOrSystemErr", "AssignmentToMethodParameter", "OverlyComplexAnonymousInnerClass"})
public class Audio280376 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener
{
    private static boolean initialFlag = true;
    // Static, so one helper is shared by every instance; isParentReachable asks it whether the
    // parent is reachable under the "material" theme name.
    private static AndromoActivity.NavigationHelper themeChecker = new AndromoActivity.NavigationHelper();
    // -1 means not yet resolved; onCreate fills it from AppDefaults, and the share actions use it
    // to fetch the app title when no track text is available.
    int defaultTitleId = -1;
    // Holds the context-menu action (1 ringtone, 2 notification, 3 alarm) across the
    // write-settings screen, the rationale dialog and the permission request; -1 means nothing is
    // pending, and every path that ends the flow resets it.
    private int pendingRequestCode = -1;
    // Playlist row index that goes with pendingRequestCode; onActivityResult resumes the flow only
    // when both are not -1, and onRequestPermissionsResult reads it to pick the track.
    private int pendingTrackIndex = -1;
    // Refreshed from PodcastPreferences in each onStart.
    private PlayerType playerType = PlayerType.STREAM;
    // Last non-default toolbar swatch color; onToolbarSwatchReady paints the music control bar
    // with it.
    private int swatchColor;
    // Last text passed to setTrackTitle, kept even when the title view is missing so it can be
    // saved in onSaveInstanceState and restored in onCreate. The receivers compare it with the
    // no_track string before blanking the title.
    private String statusText;
    // Created with the activity, so posted runnables run on the UI thread; the info listeners and
    // showTrackInfo use it to touch dialogs from task callbacks.
    private final Handler handler = new Handler();
    // The playlist this screen shows. It may be replaced by the service's instance in
    // onServiceConnected or by the manager's playlist on PLAYLIST_LOADED and PLAYLIST_EXPANDED, so
    // code must not keep a long-lived copy of the reference.
    private Playlist playlist;

    // Background pass that reconciles cache records with files on disk and with what the service
    // is playing, then asks the list to redraw if any record changed. The Boolean result carries
    // that answer from doInBackground to onPostExecute. Each method dereferences owner, so it must
    // be assigned before execute.
    final class CacheSyncTask extends AsyncTask
    {
        Audio280376 owner;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Set whenever a record is rewritten; it is what decides whether onPostExecute redraws
            // the list.
            boolean anyChanged = false;
            // Both the playlist and a connected cache service are required; without either, no
            // record is touched and false is returned.
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // Read once per run, so a settings change during the loop takes effect only on the
                // next run.
                boolean verifyCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // True when the service is playing this screen's playlist; only then can a row
                    // be the service's current track.
                    boolean activePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // When another playlist is active, the empty item stands in for the current
                    // track, so sameItem stays false for every row.
                    AudioItem currentItem = activePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();

                    // The loop stops early on cancel; rows after the stop point keep their old
                    // records.
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);

                            // Only tracks that already have a cache record are reconciled; others
                            // are left alone.
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                boolean downloaded = cacheItem.downloaded;

                                // Clears the downloaded flag when verification is off, or when it
                                // is on and the file is gone. Example: verifyCache false gives
                                // !(false && ...) = true, so every downloaded record is cleared;
                                // verifyCache true with an existing file gives !(true && true) =
                                // false, so it is kept.
                                if (downloaded && !(verifyCache && fileCached(uri))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    anyChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued, cacheable, non-live tracks start downloading here, with
                                // the same arguments as the download menu action of group 12.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!activePlaylist || !sameItem) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // record unchanged. anyChanged is set even if the status was already
                            // the same, so a running sync always redraws while playing or paused.
                            if (activePlaylist && sameItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // There's no service, just verify that all downloaded files exist
                    int trackCount = owner.playlist.size();

                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                boolean downloaded = cacheItem.downloaded;
                                // Same rule as the service branch: cleared unless verification is
                                // on and the file still exists.
                                if (downloaded && !(verifyCache && fileCached(uri))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cache = owner.cacheService;
                }
            }
            // Boxed so the result can pass through AsyncTask's Object-typed parameters to
            // onPostExecute.
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Unboxing is safe here because doInBackground always returns a non-null Boolean.
            boolean anyChanged = (Boolean) result;

            // A cancelled task leaves the views alone, which matters after onStop cancels it.
            if (!isCancelled()) {
                // A full redraw happens only when a record changed, and only if the list and its
                // adapter exist.
                if (anyChanged && (owner.recyclerView != null)) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Returns false for a null or empty uri or a missing cache service; otherwise checks that
         * the path the cache service reports for the uri exists.
         */
        private boolean fileCached(String uri)
        {
            boolean result;
            File file;

            if ((owner.cacheService != null) && (uri != null) && (uri.length() > 0)) {
                file = new File(owner.cacheService.getFilePath(uri));
                result = file.exists();
            } else {
                result = false;
            }
            return result;
        }
    }

    // Taken from the binder in onServiceConnected and set to null in onDestroy; most methods check
    // it for null because clicks and broadcasts can arrive before binding completes.
    private AudioService audioService;
    // Receivers are created and registered in onStart and unregistered and set to null in onStop;
    // null therefore means "not registered".
    private AudioServiceReceiver audioReceiver;
    // Set on cache connection and cleared on disconnect.
    private boolean cacheBound;
    // Null until cacheConnection connects; callers check for null and fall back to sending intents
    // to AudioCacheService.
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Cancelled and cleared in onStop so it cannot redraw a stopped screen.
    private CacheSyncTask syncTask;
    // Root view of track-info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
    // onSaveInstanceState reads its scroll offset.
    private View trackInfoView;
    // Scroll offset of the info text, saved on rotation and reapplied by a post in
    // onPrepareDialog; showTrackInfo resets it to 0 for a new track.
    int trackInfoScrollY;
    // The trackInfo strings feed the dialog sections; each is saved in onSaveInstanceState and
    // restored in onCreate, and an empty one hides its section.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item whose info dialog 3 is fetching; saved as "GettingTrackInfo" so a recreated activity
    // treats info as pending and restarts the fetch when the dialog is prepared again.
    AudioItem pendingItem;
    // Running info task; cancelling dialog 3 or destroying the activity cancels it so its result
    // cannot open a dialog later.
    TrackInfoTask pendingTask;
    // Stream URL compared by hasNewHtml; when a stream's URL equals it, no stream-info request is
    // made and only partial info is shown. Volatile so a write made on another thread is seen on
    // the UI thread.
    volatile String lastBadHtml;
    // Whether the resource arrays describe a playlist that must be expanded through the manager
    // rather than built directly; it controls loading in onCreate, reloading in onRestart and
    // saving in onStop.
    private boolean playlistExpandable;
    // When true, the first track starts once both the playlist and the service are available; the
    // flag is cleared after one attempt.
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Refresh action from the options menu, null until onCreateOptionsMenu keeps it.
    private MenuItem refreshItem;
    // Records that a spinner was requested before the menu existed, so onCreateOptionsMenu can
    // show it; saved across recreation.
    private boolean progressPending;
    // Decides whether onCreateOptionsMenu keeps the refresh action; true only for expandable
    // playlists.
    private boolean needRefreshAction;
    // Set before dialog 2 is shown and cleared by its OK and cancel listeners; onPrepareDialog
    // fills the dialog only while it is true, and onCreate uses it to shorten the playlist load
    // age.
    boolean showingTrackInfo;
    private CacheLoadTask loadTask;
    // The cached views are looked up lazily; onStop sets titleView and seekBar to null so the next
    // start finds them again.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Keeps onStart from issuing a second bind while one is already pending; reset when onStop
    // unbinds.
    private boolean bindRequested = false;
    // The menu flags gate the context and options entries; the context-menu handler checks them
    // again before acting.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    private int lastRotation = -1;

    // The two analytics getters give the activity title resource and the fixed type "Audio".
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio280376_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    // Builds the share text for a track as "title (artist, album, year) uri" inside the
    // listening_to format. Example: title "Song", artist "A", no album, year "2001" and a uri
    // gives "Song (A, 2001) " followed by the uri. Without a title only the uri is used; a null
    // item formats the resource with an empty string.
    private String buildNowPlayingText(AudioItem item)
    {
        String baseTitle = "";

        if (item != null) {
            String audioTitle = item.title;

            if ((audioTitle != null) && (audioTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean first = (artist != null) && (artist.length() > 0);
                boolean second = (album != null) && (album.length() > 0);
                boolean third = (year != null) && (year.length() > 0);
                String s = audioTitle;

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, and separators go only between present parts.
                if (first || second || third) {
                    s += " (";
                    if (first) {
                        s += artist;
                        if (second) {
                            s += ", " + album;
                        }
                        if (third) {
                            s += ", " + year;
                        }
                    } else if (second) {
                        s += album;
                        if (third) {
                            s += ", " + year;
                        }
                    } else if (third) {
                        s += year;
                    }
                    s += ")";
                }
                if (item.hasUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
                baseTitle = s;
            } else {
                String link = item.uri;

                if ((link != null) && (link.length() > 0)) {
                    baseTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, baseTitle);
    }

    // Sets a track as a ringtone, notification or alarm sound once storage write permission is
    // held. When it is missing, the request code travels through the permission request and the
    // answer arrives in onRequestPermissionsResult. When the system says a rationale is due, the
    // user first confirms a dialog.
    private void setWithStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // showConfirmDialog gives both buttons this one listener, so which
                                // tells OK from Cancel.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio280376.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining ends the flow, so the stored request is
                                        // dropped.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Back or a touch outside the dialog also ends the flow.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale is due, so the system prompt is shown directly with the caller's
                // request code.
                ActivityCompat.requestPermissions(
                        Audio280376.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4). Any other code does nothing but still
            // clears the pending request.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks the playlist manager to load the saved JSON file, passing the argument as the max-age
    // extra in milliseconds; callers pass 86400000 (one day) or 0. The answer is a PLAYLIST_LOADED
    // or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand the playlist.
    private void startPlaylistLoad(long minimumAge)
    {
        Intent i = new Intent(
                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.action.LOAD",
                null,
                this,
                Audio280376_PlaylistManager.class
        );
        i.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
                "Audio280376_playlist.json");
        i.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
                minimumAge);
        startService(i);
    }

    // Fills the info dialog fields for a stream. With real metadata the title becomes the item
    // title, a blank line, then the song title, followed by five status lines, where a
    // status of 0 reads as offline. Artist, album and year are always cleared, so values
    // from a previous track never show here.
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String text;

        // The check is by reference, so only the shared empty instance counts as "no metadata".
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            // Example: item title "Station" and song title "Song" give "Station", two line
            // separators, then "Song"; an empty song title leaves just "Station".
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? (item.title + lineSeparator + lineSeparator + metadata.getSongTitle())
                    : item.title;

            StringBuilder buf = new StringBuilder();

            buf.append(
                    getString(
                            (metadata.status != 0)
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline
                    )
            );
            buf.append(lineSeparator);
            buf.append(
                    getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners
                    )
            );
            buf.append(lineSeparator);
            buf.append(
                    getString(
                            R.string.metadata_peak_listeners,
                            metadata.peakListeners
                    )
            );
            buf.append(lineSeparator);
            buf.append(
                    getString(
                            R.string.metadata_max_listeners,
                            metadata.maxListeners
                    )
            );
            buf.append(lineSeparator);
            buf.append(
                    getString(
                            R.string.metadata_bitrate,
                            metadata.bitrate
                    )
            );
            text = buf.toString();
        } else {
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Clears the track info task.
    void resetTrackInfo()
    {
        pendingTask = null;
    }

    // Shows the track info text from its top.
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    // Clears the item whose track info was requested.
    void clearTrackInfoItem()
    {
        pendingItem = null;
    }

    // Clears the pending item and task at once, on the calling thread, then posts the dialog work
    // to the UI thread so task callbacks can call it. The post closes progress dialog 3, fills the
    // fields, starts at the top and sets showingTrackInfo before showDialog(2), because
    // onPrepareDialog fills the views only while that flag is true.
    void showTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        pendingItem = null;
        pendingTask = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Close "info pending" dialog
                    removeDialog(3);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // SEQUENTIAL sets the shuffle drawable and tints it with tintColor; SHUFFLE keeps the drawable
    // already set and tints it with accentColor. SRC_IN keeps the icon's shape and replaces its
    // colors with the tint.
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Applies the mode to this screen's playlist and to the service's playlist, then updates the
    // icon, stores the mode name and shows the toast if one is given. When onServiceConnected has
    // made both references the same object, that object is already shuffled, so hasSameOrder stops
    // a second shuffle. With no local playlist, the service's list is shuffled on its own.
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        Playlist plist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            plist = audioService.getPlaylist();
        } else {
            plist = null;
        }
        if (plist != null) {
            plist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!plist.hasSameOrder(playlist)) {
                        plist.shuffle();
                    }
                } else {
                    plist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as the enum name so getShuffleMode can read it back with valueOf; commit
                // writes synchronously before the toast shows.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    // ONE_TRACK shows the repeat-one drawable tinted with accentColor, ALL_TRACKS the repeat
    // drawable tinted with accentColor, OFF the repeat drawable tinted with tintColor. The final
    // SRC_IN filter replaces any filter set earlier in the switch.
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            int color;

            switch (repeatMode) {
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the repeat mode on the service and on this screen's playlist, updates the icon, stores
    // the enum name under REPEAT_MODE for getRepeatMode and shows the optional toast.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    // One listener serves both buttons and must switch on which; the cancel listener covers back
    // and outside taps, which fire neither button.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Exactly one of play and pause is visible: pause only while playing and while the service's
    // playlist is this screen's, so playback started from another playlist still shows play here.
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean active = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns false for a null URL and otherwise true unless the URL equals lastBadHtml; while
    // lastBadHtml is null, any non-null URL gives true.
    private boolean hasNewHtml(String linkUrl)
    {
        return (linkUrl != null) ? !linkUrl.equals(lastBadHtml) : false;
    }

    // Converts a position or duration in milliseconds to display text; callers substitute "0:00"
    // when the service reports -1.
    private static String formatTime(int ms)
    {
        return TimeFormatter.format(ms);
    }

    // Stores the pending action and, after the user confirms, opens the system screen where this
    // package can be granted WRITE_SETTINGS, with request code 50. onActivityResult then checks
    // the grant again and continues with the storage-permission step.
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Gives the service a newly loaded or expanded playlist and keeps its current track. If the
    // service plays a different playlist whose contents also differ from this screen's old one,
    // the service is left alone. Otherwise the service's index is kept when it still points at the
    // current item; if not, the item is looked up in the new list by identity, then by uri.
    // Example: the service is on item X at index 3 and X moved to index 5, so indexOf returns 5
    // and that becomes current.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.checkConsistency();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int pos = current.getCurrentIndex();

                    // The index is rechecked against the service's current item because the
                    // service can be playing an item other than the one its list index points to;
                    // -1 means no index at all.
                    if ((pos == -1) || !AudioItem.areSame(current.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            pos = newPlaylist.indexOf(item);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // Playback state is carried over so the new list reports the same playing, paused
                // or stopped state as the one it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // One Toast is reused and its text replaced, so quick successive messages update the visible
    // toast instead of queuing up one by one; null or empty text shows nothing.
    private void showToast(String s)
    {
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    // Picks the accent color, from the toolbar theme's primary color when given -1 and from the
    // argument otherwise, and derives the tint color from the same theme. Transport buttons and
    // time and title texts get the accent; the shuffle and repeat indicators get the tint. If the
    // theme attribute is missing, the colors already held are kept.
    private void applyColorTheme(int defaultColor)
    {
        if (defaultColor == -1) {
            // Use the toolbar theme's color
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, resId));
            }
        } else {
            // Use the specified color
            accentColor = defaultColor;
        }
        tintColor = accentColor;
        int themeResID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResID != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResID),
                    accentColor);
        }
        ImageView x = (ImageView) findViewById(R.id.play);
        if (x != null) {
            x.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        x = (ImageView) findViewById(R.id.pause);
        if (x != null) {
            x.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(accentColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(accentColor);
        }
        x = (ImageView) findViewById(R.id.prev);
        if (x != null) {
            x.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        x = (ImageView) findViewById(R.id.next);
        if (x != null) {
            x.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        x = (ImageView) findViewById(R.id.indicator_shuffle);
        if (x != null) {
            x.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        x = (ImageView) findViewById(R.id.indicator_repeat);
        if (x != null) {
            x.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(accentColor);
        }
    }

    // type must be a RingtoneManager type (1, 2 or 4), since getSoundTypeName throws on any other
    // value. The work runs in SetRingtoneService, which receives the item, the playlist folder and
    // the type; each refusal before that (no external storage, no playlist, bad index, live
    // stream, ringtone without telephony) shows a long toast instead.
    private void setAsRingtoneOrSound(int arrayIndex, int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(arrayIndex)) {
                    item = playlist.getItem(arrayIndex);
                } else {
                    item = null;
                }
                if (item == null) {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);

                        i.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM",
                                item);
                        i.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        i.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(i);
                    }
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    // Makes row i current and starts it in the service. The item comes from the adapter, so
    // recyclerView must already exist. If the service is not bound yet, the same play intent is
    // used to bind, and onServiceConnected then updates the seek bar. titleView is set to null so
    // the next updateSeekBar fetches the new title from the service.
    private void playTrack(int i)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        AudioItem item;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(i);
        } else {
            item = null;
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // startIndex 0 and no autoplay leave the choice of track to the TRACK_INDEX extra on
            // the play intent.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio280376.this,
                    audioService.getClass()
            );
            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
                    i);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(
                        intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE
                );
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    // Produces "audio_event" from the activity type string.
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // Maps RingtoneManager types 1, 2 and 4 to display names for toasts. A request code such as 3
    // would throw, so callers convert request codes first.
    private String getSoundTypeName(int type)
    {
        int resId;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // statusText is updated even when the view cannot be found, so a later restore still has the
    // text.
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // True between onServiceConnected and unbinding in onStop or a disconnect; playTrack and
    // onStart use it to decide whether to bind.
    private boolean serviceBound = false;
    // On connection, stores the service and updates the seek bar, then restarts blinking when
    // playback is paused. It then reconciles playlists: if the service already holds this same
    // playlist, its instance replaces ours, so shuffles, index changes and the list share one
    // object. If the service holds none or an empty one, ours is handed over. A pending autoplay
    // starts track 0, and the icons are refreshed from stored modes.
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();

                    if ((p != null) && (p.size() != 0)) {
                        // This attaches the same playlist instance to each activity
                        if (playlist.isSameAs(p)) {
                            playlist = p;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    } else {
                        // The service had nothing to play, so this screen's playlist becomes its
                        // playlist without starting playback.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    // On connection, the service selects this screen's cache file so later contains, download and
    // delete calls act on it; disconnecting also drops loadTask.
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("Audio280376_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            loadTask = null;
        }
    };
    // Next visibility the blink runnable applies, toggled on each call.
    private boolean blinkVisible = false;
    // Each run flips the current-time text between visible and invisible; it is started when
    // playback pauses and stopped on the other states, which also force the text visible again.
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio280376.this.currentTimeView != null) {
                Audio280376.this.currentTimeView.setVisibility(Audio280376.this.blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                Audio280376.this.blinkVisible = !Audio280376.this.blinkVisible;
            }
        }
    });
    // Copies the service position to the seek bar and time text, then reposts itself on the seek
    // bar after 1000 ms while the service is playing; once playback stops the chain ends until
    // updateSeekBar posts it again. A position of -1 shows "0:00".
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio280376.this.audioService != null) {
                if (Audio280376.this.seekBar != null) {
                    int pos = Audio280376.this.audioService.getPosition();

                    if (pos != -1) {
                        Audio280376.this.seekBar.setProgress(pos);
                        Audio280376.this.setCurrentTime(Audio280376.formatTime(pos));
                    } else {
                        Audio280376.this.seekBar.setProgress(pos);
                        Audio280376.this.setCurrentTime("0:00");
                    }
                    if (Audio280376.this.audioService.isPlaying()) {
                        Audio280376.this.seekBar.postDelayed(Audio280376.this.progressTicker, 1000);
                    }
                }
            }
        }
    };
    private Toast toast = null;
    // Starting colors, used until applyColorTheme replaces them with theme or swatch colors.
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    // Expansion rebuilds the playlist from the resource arrays. The skeleton playlist, with its
    // id, modes and owner, goes through a static setter on the manager rather than through the
    // intent. The manager saves after expanding and answers with PLAYLIST_EXPANDED.
    private void expandPlaylist()
    {
        Intent i = new Intent(
                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio280376_PlaylistManager.class
        );
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        // The same id is given to the directly built playlist in onCreate.
        playlistBuilder.id = "Audio280376/playlist_762122_643747_280376";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        // The manager gets the skeleton before the service starts, since the intent itself carries
        // only resource ids and the file name.
        Audio280376_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        i.putExtra(
                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio280376_track_files
        );
        i.putExtra(
                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio280376_track_titles
        );
        i.putExtra(
                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio280376_track_descriptions
        );
        i.putExtra(
                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio280376_track_types
        );
        i.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
                "Audio280376_playlist.json");
        i.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(i);
        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshItem();
    }

    // Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
    // the row saved by savePlaybackState. A pending autoplay plays track 0 when the service is
    // stopped, or paused on a different playlist, and is cleared either way so only one attempt is
    // made; without a playlist or service it stays pending.
    private void refreshTrackList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio280376)
            );
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);

        if (p != null) {
            int listIndex = p.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
            Playlist p1 = audioService.getPlaylist();
            boolean validPlaylist = playlist.isSameAs(p1);
            boolean play = audioService.isStopped();

            play = play || (audioService.isPaused() && !validPlaylist);
            if (play) {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    // Named file holding the shuffle and repeat modes; the list position and current track go
    // instead to the activity's own getPreferences file.
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity",
                Context.MODE_PRIVATE);
    }

    // Reads REPEAT_MODE, defaulting to OFF; valueOf throws on a stored name that is not an enum
    // constant. The playlist, service and OFF fallbacks are used only when no preferences object
    // is returned.
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences p = getPrefs();
        Playlist.RepeatMode loadedRepeat;

        // Check preferences
        if (p != null) {
            loadedRepeat = Playlist.RepeatMode.valueOf(
                    p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        } else {
            loadedRepeat = null;
        }
        if (loadedRepeat == null) {
            if (playlist != null) {
                loadedRepeat = playlist.repeatMode;
            } else if (audioService != null) {
                loadedRepeat = audioService.getRepeatMode();
            } else {
                loadedRepeat = Playlist.RepeatMode.OFF;
            }
        }
        return loadedRepeat;
    }

    // Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the playlist and then the
    // service as fallbacks when no preferences object is returned.
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences p = getPrefs();
        Playlist.ShuffleMode loadedShuffle;

        // Check preferences
        if (p != null) {
            loadedShuffle = Playlist.ShuffleMode.valueOf(
                    p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        } else {
            loadedShuffle = null;
        }
        if (loadedShuffle == null) {
            if (playlist != null) {
                loadedShuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                loadedShuffle = audioService.getShuffleMode();
            } else {
                loadedShuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return loadedShuffle;
    }

    // Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
    // playback state and current index; called from onPause and before a refresh, and read back by
    // refreshTrackList.
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int p = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (p == RecyclerView.NO_POSITION) {
                p = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", p);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // True only when the service exists and plays this screen's playlist; most UI updates and
    // broadcast handling depend on it.
    private boolean isPlaylistActive()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    @SuppressWarnings({"SimplifiableIfStatement"})
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false,
    // which hides the ringtone entry and refuses ringtone requests.
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Replaces the refresh action with a spinner; if the menu has not been created yet,
    // progressPending remembers the request for onCreateOptionsMenu.
    private void showRefreshItem()
    {
        boolean success = false;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            success = true;
        }
        progressPending = !success;
    }

    private void hideRefreshItem()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    // Looks the seek bar up again each time and enables it only while this screen's playlist is
    // active. Once the service is prepared, it takes the maximum from the duration, sets position
    // and times, starts the ticker if playing, and refreshes the title only when the title view
    // reference was cleared. A new change listener is set on each call.
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String s;

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        s = formatTime(pos);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTime(s);

                    pos = audioService.getDuration();
                    s = (pos != -1) ? formatTime(pos) : "0:00";
                    setTotalTime(s);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; the ticker's own setProgress calls report
                        // fromUser false, so they cannot feed back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTime(progress));
                            }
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
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Hands the current playlist to the manager through its static setter and asks it to write the
    // JSON file that startPlaylistLoad reads later.
    private void savePlaylist()
    {
        Intent i = new Intent(
                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.action.SAVE",
                null,
                this,
                Audio280376_PlaylistManager.class
        );
        i.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
                "Audio280376_playlist.json");
        Audio280376_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    @SuppressWarnings({"RefusedBequest"})
    public final void onTrackSelected(int position)
    {
        // A negative position, such as the -1 of a row without an adapter position, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
    // the item id carries the row index; onContextItemSelected decodes both. The ringtone entry
    // also needs phone hardware, and a null item gets a generic header and no info entry.
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listIndex)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(listIndex)) {
                AudioItem item = playlist.getItem(listIndex);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(
                            1,
                            listIndex,
                            Menu.NONE,
                            R.string.audio_context_menu_ringtone
                    );
                }
                if (notificationMenuEnabled) {
                    menu.add(
                            2,
                            listIndex,
                            Menu.NONE,
                            R.string.audio_context_menu_notification_sound
                    );
                }
                if (alarmMenuEnabled) {
                    menu.add(
                            3,
                            listIndex,
                            Menu.NONE,
                            R.string.audio_context_menu_alarm_sound
                    );
                }
                if (shareMenuEnabled) {
                    menu.add(
                            4,
                            listIndex,
                            Menu.NONE,
                            R.string.audio_context_menu_share
                    );
                }
            }
        }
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Request code 50 is the return from the write-settings screen. If the grant was given and an
    // action is pending, the flow goes on to the storage-permission step; otherwise the pending
    // action is dropped.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Transport buttons send pause, play, stop, previous and next to the service as startService
    // intents carrying the service's own action names. Previous and next go to the service only
    // while this screen's playlist is active; otherwise they just move the local selection and
    // redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
    // OFF.
    @Override
    @SuppressWarnings({"SpellCheckingInspection", "QuestionableName"})
    public void onClick(View v)
    {
        if (v != null) {
            switch (v.getId()) {
                case R.id.pause:
                    if (audioService != null) {
                        startService(
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        Audio280376.this,
                                        audioService.getClass()
                                )
                        );
                    }
                    break;
                case R.id.play: {
                    if (audioService != null) {
                        // Play hands over this screen's playlist first, so the button plays this
                        // list even when the service was playing another one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                Audio280376.this,
                                audioService.getClass()
                        );
                        int currentTrack = 0;

                        if (playlist != null) {
                            currentTrack = playlist.getCurrentIndex();
                        }
                        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
                                currentTrack);
                        intent.putExtra(
                                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
                                0
                        );
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.stop:
                    if (audioService != null) {
                        startService(
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        Audio280376.this,
                                        audioService.getClass()
                                )
                        );
                    }
                    break;
                case R.id.prev: {
                    if (isPlaylistActive()) {
                        startService(
                                new Intent(
                                        audioService.getPreviousAction(),
                                        null,
                                        Audio280376.this,
                                        audioService.getClass()
                                )
                        );
                        break;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Audio280376.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlaylistActive()) {
                        startService(
                                new Intent(
                                        audioService.getNextAction(),
                                        null,
                                        Audio280376.this,
                                        audioService.getClass()
                                )
                        );
                        break;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                Audio280376.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode current = getShuffleMode();

                    if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on)
                        );
                    } else {
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off)
                        );
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode current = getRepeatMode();

                    switch (current) {
                        case OFF:
                            setRepeatMode(
                                    Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song)
                            );
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs)
                            );
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                    Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off)
                            );
                            break;
                    }
                    break;
                }
            }
        }
    }

    // The item id is the row index and the group id the action; -1 and unknown groups go to the
    // superclass, and handled groups return true. Info stores the item and shows dialog 3, whose
    // onPrepareDialog starts the fetch. The sound actions need WRITE_SETTINGS first, then storage
    // permission. Cache groups download, cancel or delete, 14 and 15 play, and 16 to 18 pause,
    // stop or rewind the current track.
    @Override
    @SuppressWarnings({"FallThroughInSwitchStatement", "TypeMayBeWeakened"})
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        if (index != -1) {
            boolean changed;

            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                pendingItem = audioItem;
                                showDialog(3);
                            } else {
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                case 1:
                    if (ringtoneMenuEnabled) {
                        // WRITE_SETTINGS is checked before storage permission; without it the
                        // request goes through the settings screen and resumes in
                        // onActivityResult.
                        if (canWriteSettings()) {
                            setWithStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                            break;
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                            break;
                        }
                    }
                    break;
                case 4: {
                    Intent shareIntent = null;

                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);

                            if (item1 != null) {
                                String nowPlaying;

                                nowPlaying = buildNowPlayingText(item1);
                                // buildNowPlayingText wraps its text in the listening_to format;
                                // the length check falls back to that format with the app title.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(
                                            R.string.listening_to,
                                            AppDefaults.getTitle(this, defaultTitleId)
                                    );
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;
                }
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // Only cacheable non-live items download. With the cache service
                            // connected the call goes direct; otherwise a DOWNLOAD intent starts
                            // AudioCacheService with AUTOPLAY set, so the download starts playback
                            // when it completes.
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent1 = new Intent(
                                            "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent1.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
                                            audioItem.uri);
                                    intent1.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY",
                                            true);
                                    startService(intent1);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    // Same as group 11 but without autoplay.
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent1 = new Intent(
                                            "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent1.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
                                            audioItem.uri);
                                    intent1.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY",
                                            false);
                                    startService(intent1);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                // Cancelling needs the connected service; there is no intent
                                // fallback here.
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletion falls back to a DELETE intent when the cache service is
                                // not connected.
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent2 = new Intent(
                                        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent2.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // If this track is the current track, just pause it.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(
                                        new Intent(
                                                audioService.getPauseAction(),
                                                null,
                                                Audio280376.this,
                                                audioService.getClass()
                                        )
                                );
                            }
                        }
                    }
                    break;
                case 17:
                    // If this track is the current track, just stop it.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(
                                        new Intent(
                                                audioService.getStopAction(),
                                                null,
                                                Audio280376.this,
                                                audioService.getClass()
                                        )
                                );
                            }
                        }
                    }
                    break;
                case 18:
                    // If this track is the current track, reset it from the beginning.
                    if ((audioService != null) && (playlist != null)) {
                        changed = false;
                        // The active current track is rewound by seeking to 0 and its saved cache
                        // progress is cleared; any other row only has its saved progress cleared,
                        // which needs the cache service. The list redraws when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            changed = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Inflates the controls, wires the buttons and list, then restores dialog and title state. An
    // expandable playlist is loaded from the saved file, with a one-day max age, or 0 when info is
    // shown or pending. Otherwise the playlist is built from the resource arrays at once. When the
    // manager is already loading, no second load starts and only the spinner is restored. Media
    // volume keys, the ad, rotation and colors are set last.
    @Override
    @SuppressWarnings("SpellCheckingInspection")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio280376_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(-1);

            View x = stub.inflate();

            if (x == null) {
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without null checks from here on, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = AppDefaults.getDefaultTitleId(this);
        }
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means info was being fetched, which counts as pending just like
            // a showing dialog.
            if (pendingItem != null) {
                trackInfoPending = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        pendingAutoPlay = false;
        // A load already in progress, such as one started before a rotation, will still broadcast
        // its result to the receivers registered in onStart, so it is not started twice.
        if (!Audio280376_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio280376_track_types,
                    R.array.Audio280376_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;

                if (!(showingTrackInfo || trackInfoPending)) {
                    maxAge = 86400000;
                }
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Audio280376/playlist_762122_643747_280376";
                builder = builder.fromResources(
                        this,
                        R.array.Audio280376_track_files,
                        R.array.Audio280376_track_titles,
                        R.array.Audio280376_track_descriptions,
                        R.array.Audio280376_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio280376_track_types,
                        R.array.Audio280376_track_files
                );
                // Without saved state nothing restored these flags, so they are computed here.
                needRefreshAction = playlistExpandable;
            }
            if (Audio280376_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Makes the hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyColorTheme(-1);
    }

    // Managed dialogs: each id is created once here and refreshed by onPrepareDialog on every
    // showDialog, until removeDialog discards it. Id 2 is the track-info dialog, whose OK and
    // cancel both clear showingTrackInfo; id 3 is the indeterminate progress shown while info
    // loads.
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId) {
            case 2: {
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(dialogId);
    }

    // Pins the share action, keeps the refresh action only when needRefreshAction is set, and
    // shows a spinner that was requested before the menu existed.
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        if (shareMenuVisible) {
            MenuItem shareItem = optionsMenu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = optionsMenu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    @Override
    @SuppressWarnings({"WeakerAccess", "RefusedBequest"})
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Cancelling the info task keeps its callback from posting dialogs to a destroyed activity.
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    // Refresh saves the list position and then expands the playlist again. Share prefers the
    // service's now-playing text, skipping the no_track placeholder, and appends the current uri;
    // without a prepared service it uses the playlist's current item, and as a last resort the app
    // title. Shuffle items and repeat items without a playlist also go to the superclass, and the
    // method returns its answer for them.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                break;
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio280376.this,
                                    audioService.getClass()
                            )
                    );
                }
                break;
            case R.id.share: {
                String nowPlayingText = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();

                    if ((audioTitle != null) && (audioTitle.length() > 0)
                            && !audioTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem clip = audioService.getCurrentItem();

                    if ((clip != null) && clip.hasUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += clip.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                            R.string.listening_to,
                            AppDefaults.getTitle(this, defaultTitleId)
                    );
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving in onPause keeps the list position even if the process is later killed without
        // onStop.
        savePlaybackState();
        retainingConfig = false;
    }

    // For id 2, fills the title, using a placeholder when it is empty, and shows the artist,
    // album, year, stream and description sections only when non-empty. The scroll is restored in
    // a post so layout has run first. For id 3, starts the fetch that fits the item, or posts the
    // error runnable that closes the dialog when no item is pending.
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text;
                        String s;

                        text = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            s = trackInfoTitle;
                            if ((s == null) || (s.length() <= 0)) {
                                s = getString(R.string.track_has_no_title);
                            }
                            text.setText(s);
                        }

                        int visibility;
                        View divider = null;
                        View section = null;

                        section = trackInfoView.findViewById(R.id.artist_heading);
                        divider = trackInfoView.findViewById(R.id.artist_line);
                        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        s = trackInfoArtist;
                        visibility = ((s != null) && (s.length() > 0)) ? View.VISIBLE : View.GONE;
                        if (section != null) {
                            section.setVisibility(visibility);
                        }
                        if (divider != null) {
                            divider.setVisibility(visibility);
                        }
                        if (text != null) {
                            if (visibility == View.VISIBLE) {
                                text.setText(s);
                            }
                            text.setVisibility(visibility);
                        }

                        section = trackInfoView.findViewById(R.id.album_heading);
                        divider = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        s = trackInfoAlbum;
                        visibility = ((s != null) && (s.length() > 0)) ? View.VISIBLE : View.GONE;
                        if (section != null) {
                            section.setVisibility(visibility);
                        }
                        if (divider != null) {
                            divider.setVisibility(visibility);
                        }
                        if (text != null) {
                            if (visibility == View.VISIBLE) {
                                text.setText(s);
                            }
                            text.setVisibility(visibility);
                        }

                        section = trackInfoView.findViewById(R.id.year_heading);
                        divider = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        s = trackInfoYear;
                        visibility = ((s != null) && (s.length() > 0)) ? View.VISIBLE : View.GONE;
                        if (section != null) {
                            section.setVisibility(visibility);
                        }
                        if (divider != null) {
                            divider.setVisibility(visibility);
                        }
                        if (text != null) {
                            if (visibility == View.VISIBLE) {
                                text.setText(s);
                            }
                            text.setVisibility(visibility);
                        }

                        section = trackInfoView.findViewById(R.id.shoutcast_heading);
                        divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        s = trackInfoShoutcast;
                        visibility = ((s != null) && (s.length() > 0)) ? View.VISIBLE : View.GONE;
                        if (section != null) {
                            section.setVisibility(visibility);
                        }
                        if (divider != null) {
                            divider.setVisibility(visibility);
                        }
                        if (text != null) {
                            if (visibility == View.VISIBLE) {
                                text.setText(s);
                            }
                            text.setVisibility(visibility);
                        }

                        section = trackInfoView.findViewById(R.id.description_heading);
                        divider = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        s = trackInfoDescription;
                        visibility = ((s != null) && (s.length() > 0)) ? View.VISIBLE : View.GONE;
                        if (section != null) {
                            section.setVisibility(visibility);
                        }
                        if (divider != null) {
                            divider.setVisibility(visibility);
                        }
                        if (text != null) {
                            if (visibility == View.VISIBLE) {
                                text.setText(s);
                            }
                            text.setVisibility(visibility);
                            if (visibility == View.VISIBLE) {
                                // Restore the saved scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String url = item.uri;

                        // Live streams fetch stream info unless their URL matches lastBadHtml, in
                        // which case the dialog shows only the fields available without metadata.
                        if (hasNewHtml(url)) {
                            pendingItem = item;
                            StreamInfoTask.DialogListener streamListener = new Audio280376_StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(streamListener);

                            pendingTask = task;
                            task.execute(new String[]{url});
                        } else {
                            // Show partial info.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                        break;
                    }

                    pendingItem = item;
                    TrackInfoListener listener = new Audio280376_TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);

                        pendingTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves just "a.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Close "info pending" dialog and show what the playlist knows
                                handler.post(new Audio280376_TrackInfoFallback(this, item));
                            }
                        }
                        break;
                    }

                    ItemInfoTask task = new ItemInfoTask(listener);

                    pendingTask = task;

                    // Items that are neither live streams nor assets are read by uri.
                    task.execute(new String[]{item.uri});
                } else {
                    // Close "info pending" dialog
                    if (handler != null) {
                        handler.post(new Audio280376_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The current shuffle and repeat modes check their submenu entries; any mode not listed
        // selects the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId;

                switch (mode) {
                    case SHUFFLE:
                        resId = R.id.shuffle_mode_on;
                        break;

                    case SEQUENTIAL:
                    default:
                        resId = R.id.shuffle_mode_off;
                        break;
                }
                menuItem = repeatMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId;

                switch (mode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Request codes 1 to 3 map to ringtone, notification and alarm types, and the sound is set
    // only when the first result is a grant; an empty result, from an interrupted request, counts
    // as denied. The pending request is cleared on every path, including codes passed to the
    // superclass.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // For expandable playlists, a SAVED status reloads the file with a one-day max age and an
    // EXPANDED status expands again; other statuses do nothing.
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio280376_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // The scroll offset is read from the live dialog only while it shows; otherwise no key is
    // written and onCreate falls back to 0.
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Binds to AudioService with the START action, and BIND_AUTO_CREATE creates the service if
    // needed. Registers the player, ringtone and playlist receivers, each only if not already
    // registered. updateSeekBar leaves the bar disabled until the connection sets audioService.
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService, starting it if needed
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;

                Intent intent = new Intent(
                        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START",
                        null,
                        this,
                        AudioService.class
                );
                intent.putExtra(
                        "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
                        0
                );
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED");

            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET");

            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    // Saves an expandable playlist only when the manager is not already saving one. Cached views
    // are dropped, so the next start looks them up again.
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio280376_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled so the sync cannot redraw a stopped screen.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Resetting bindRequested lets the next onStart bind again.
            bindRequested = false;
        }

        // Each receiver is unregistered and set to null so onStart registers a fresh one; an
        // unmatched unregister would throw.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        hideRefreshItem();
    }

    // A defaultColor other than -1 paints the control bar background; vibrantColor becomes the
    // accent, and -1 there means applyColorTheme takes the toolbar theme's color.
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int vibrantColor)
    {
        if (defaultColor != -1) {
            swatchColor = defaultColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlLayout != null) {
                controlLayout.setBackgroundColor(swatchColor);
            }
        }
        applyColorTheme(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Updates the controls from player broadcasts, but only while this screen's playlist is
    // active, so another screen's playback does not overwrite this UI.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                // Don't overwrite the UI of a different activity
                return;
            }
            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");
                intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown state string, so the STATE extra must hold
                // an AudioService.PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, stops blinking and resets the position to 0 before
                    // the new track begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (Audio280376.this.blinker != null && Audio280376.this.currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the position, shows play and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (Audio280376.this.blinker != null && Audio280376.this.currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // updateSeekBar re-reads duration and position and restarts the progress
                        // ticker.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (Audio280376.this.blinker != null && Audio280376.this.currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Audio280376.this.blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // The list is redrawn on every state change so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTime(formatTime(seekPos));
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");

                // An empty title shows no_track; while stopped, a new title blanks the text
                // instead of replacing it, unless no_track is already shown.
                if ((title == null) || title.isEmpty()) {
                    title = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if (!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED".equals(action)
                    && "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Reacts to the playlist manager. Loaded and expanded playlists replace this screen's
    // playlist, take the stored modes, are synced into the service and shown; a loaded one is
    // saved back. PLAYLIST_NOT_LOADED triggers expansion, so a missing or too old file is rebuilt
    // from resources, and an expansion error hides the spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing;

                if (audioService == null) {
                    playing = false;
                } else {
                    // Computed before the playlist is replaced: the new list is reattached only
                    // when the service held none or held this screen's previous playlist.
                    playing = ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                }
                Playlist.RepeatMode loadedRepeat = getRepeatMode();
                Playlist.ShuffleMode loadedShuffle = getShuffleMode();
                Playlist savePlaylist = Audio280376_PlaylistManager.getCurrentPlaylist();

                if (savePlaylist != null) {
                    playlist = savePlaylist;
                    playlist.repeatMode = loadedRepeat;
                    playlist.shuffleMode = loadedShuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (Audio280376.this.blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing;

                if (audioService == null) {
                    playing = false;
                } else {
                    playing = ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                }
                Playlist.RepeatMode loadedRepeat = getRepeatMode();
                Playlist.ShuffleMode loadedShuffle = getShuffleMode();
                Playlist savePlaylist = Audio280376_PlaylistManager.getCurrentPlaylist();

                // Saving is not repeated here because the expand request asked the manager to save
                // after expanding.
                if (savePlaylist != null) {
                    playlist = savePlaylist;
                    playlist.repeatMode = loadedRepeat;
                    playlist.shuffleMode = loadedShuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280376.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Switch on status
                String statusString = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
