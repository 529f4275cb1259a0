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
 * Screen that lists the tracks of one playlist and drives the shared AudioService. The activity
 * and the service each hold a playlist, and most actions check isSameAs before they touch the
 * service. That way this screen never steers playback of another screen's list.
 */
public class Audio280386 extends AndromoActivity
    implements
        View.OnClickListener,
        TrackListAdapter.TrackSelectListener,
        TrackListAdapter.TrackMenuListener
{
    /**
     * The list and its layout manager are set up once in onCreate. refreshTrackList, the
     * receivers, playTrackAt and the click handlers read the adapter back through recyclerView, so
     * onCreate must run before any of them.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own copy of the track list. It is replaced when the playlist manager
     * broadcasts a loaded or expanded list. onAudioServiceConnected swaps in the service's
     * instance when isSameAs matches, and after that both sides share one object.
     */
    private Playlist playlist;

    /**
     * needRefreshAction decides whether the refresh menu entry is kept. startProgress records a
     * spinner request that arrived before the options menu existed. Both are saved in the instance
     * state bundle and read back in onCreate.
     */
    private boolean needRefreshAction;
    private boolean startProgress;

    /**
     * Set in onCreateOptionsMenu when the refresh entry is kept and null otherwise.
     * showRefreshProgress and hideRefreshProgress put a ProgressBar on it as its action view or
     * take it off.
     */
    private MenuItem refreshItem;

    private int toolbarColor;
    /**
     * -1 until onCreate resolves it through AppDefaults.getDefaultTitleId; it feeds the fallback
     * share text when no track can be described.
     */
    int defaultTitleId = -1;
    /**
     * The sound-setting request that is waiting on a system screen or a permission prompt, held as
     * a REQUEST_SET_* code and the playlist index of the chosen track. A value of -1 in either
     * field means nothing is pending, and onActivityResult needs both to be set before it resumes.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Copy of the text last given to setTrackTitleText. It survives recreation through the bundle,
     * and the receiver compares it with the no_track placeholder to decide whether to blank the
     * title.
     */
    private String statusText;
    private TextView trackTitleView;
    private CacheLoadTask cacheLoadTask;

    /**
     * Read again from PodcastPreferences in every onStart, so a preference change takes effect the
     * next time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Looked up lazily and cached. onCreate and updatePlayPauseVisibility fill these fields if
     * they are still null.
     */
    private ImageButton playButton, pauseButton;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the old one instead
     * of queuing a second toast.
     */
    private Toast toast = null;
    /**
     * Colors for the player controls, replaced by applyThemeColors from the toolbar theme or the
     * palette swatch. Primary tints the buttons, title and times, and accent tints the shuffle and
     * repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor  = 0xdfffffff;

    /**
     * Set from the binder in onAudioServiceConnected and cleared only in onDestroy. After onStop
     * unbinds, it can still point at the service until the next connection replaces it, and
     * playTrackAt relies on that to rebind.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound tracks a live connection to AudioService. bindRequested stops onStart from
     * binding again while a connection is pending. onStop resets both after unbinding.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries, actions and share item appear. Nothing in
     * this class changes their initial true values.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * True while the track info dialog is open. Its OK button and its cancel clear it, and it is
     * saved so that onCreate can tell a dialog was showing and load the playlist with a max age of
     * 0.
     */
    boolean showingTrackInfo;
    /**
     * When true, the next refreshTrackList or service connection starts playback from track 0 and
     * clears the flag. onCreate resets it to false on every creation.
     */
    private boolean refreshPending;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    private static boolean useDefaults = true;
    /**
     * One helper is shared by every instance of the activity and is used only for the parent
     * reachability check.
     */
    private static NavigationHelper parentChecker = new NavigationHelper();

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio280386_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * A titleColor of -1 leaves the controls' background as it is; any other value becomes the
     * music_controls background. backgroundColor is always passed on, and applyThemeColors treats
     * -1 as a request to read the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int backgroundColor)
    {
        if(titleColor != -1)
        {
            toolbarColor = titleColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(backgroundColor);
    }

    /**
     * Negative positions are ignored. Any other position goes to playTrackAt, which makes it the
     * playlist's current index and sends a play intent for it to the service.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if(position >= 0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry carries the row position as its item id
     * and the action as its group id, and onContextItemSelected reads both back. Nothing is added
     * for an invalid position or a missing playlist. A null item loses only the track info entry
     * and gets the generic header. The sound and share entries are still offered according to
     * their flags, and the ringtone entry also needs hasTelephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(
                    MENU_GROUP_TRACK_INFO,
                    position,
                    0,
                    R.string.audio_context_menu_track_info
                );
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled && hasTelephony())
            {
                menu.add(
                    MENU_GROUP_SET_RINGTONE,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone
                );
            }

            if(notificationEnabled)
            {
                menu.add(
                    MENU_GROUP_SET_NOTIFICATION_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound
                );
            }

            if(alarmEnabled)
            {
                menu.add(
                    MENU_GROUP_SET_ALARM_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound
                );
            }

            if(shareContextEnabled)
            {
                menu.add(
                    MENU_GROUP_SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Known groups end at the final return(true) even when their guard fails and nothing happens.
     * Only unknown groups reach the superclass from inside the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateTrackContextMenu stores the row position as the item id and the action as the group id,
        // so both are read back here. An id of -1 means no position was attached, and the item
        // goes to the superclass.
        int position = item.getItemId();

        if(position != -1)
        {
            int groupId = item.getGroupId();
            switch(groupId)
            {
                // The three sound cases follow one pattern. If the app lacks the system
                // write-settings right, the user is first sent to grant it and the choice is kept
                // in the pending fields. If it has the right, setSoundWithPermission goes on to
                // check storage permission.
                case MENU_GROUP_SET_RINGTONE: {
                    if(ringtoneEnabled)
                    {
                        if(canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_SET_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_SET_RINGTONE, position);
                        }

                        return(true);
                    }
                } break;

                case MENU_GROUP_SET_NOTIFICATION_SOUND: {
                    if(notificationEnabled)
                    {
                        if(canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
                        }

                        return(true);
                    }
                } break;

                case MENU_GROUP_SET_ALARM_SOUND: {
                    if(alarmEnabled)
                    {
                        if(canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_SET_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_SET_ALARM, position);
                        }

                        return(true);
                    }
                } break;

                case MENU_GROUP_SHARE: {
                    if(shareContextEnabled)
                    {
                        // intent stays null when the playlist or the item is missing. The user
                        // then sees a toast, and the case falls through to break and the final
                        // return(true).
                        Intent intent = null;
                        int promptId;
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if(audioItem != null)
                            {
                                String shareText = describeTrack(audioItem);
                                // An empty description is replaced by the listening_to text built
                                // from the app title.
                                if(shareText.length() == 0)
                                {
                                    shareText = getString(
                                        R.string.listening_to,
                                        AppDefaults.getTitle(this, defaultTitleId)
                                    );
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                promptId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, promptId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            promptId = R.string.error_no_playlist;
                            Toast.makeText(this, promptId, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null)
                        {
                            startActivity(intent);
                            return(true);
                        }
                    }
                } break;

                case MENU_GROUP_TRACK_INFO: {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            // pendingItem carries the item to onPrepareDialog, which starts the
                            // matching info lookup when the wait dialog is shown.
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                } break;

                case MENU_GROUP_CACHE_AND_PLAY: {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and items that are not cacheable are not downloaded, and
                        // the case then falls through with nothing done.
                        if((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // A bound cache service is called directly. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same uri, and AUTOPLAY true matches the direct call's third
                            // argument.
                            if(cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                } break;

                case MENU_GROUP_CACHE: {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Same as cache-and-play, but the direct call's third argument and the
                            // AUTOPLAY extra are both false.
                            if(cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                                return(true);
                            }

                            Intent serviceIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                            return(true);
                        }
                    }
                } break;

                case MENU_GROUP_CANCEL_CACHE: {
                    // Cancelling needs the bound cache service. Unlike caching and deleting, there
                    // is no intent fallback here.
                    if((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                            return(true);
                        }
                    }
                } break;

                // Play and restart both go through playTrackAt with the chosen row.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESTART: {
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                } break;

                // Pause and stop act only when the service holds this activity's list and the
                // chosen row is its current track, so a long press on another row leaves playback
                // alone. startIndex and autoplay are reset before the intent is sent.
                case MENU_GROUP_PAUSE: {
                    if((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(pauseIntent);
                        return(true);
                    }
                } break;

                case MENU_GROUP_STOP: {
                    if((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(stopIntent);
                        return(true);
                    }
                } break;

                // If the row is the service's current track in this list, playback seeks to 0 and
                // its cached progress is zeroed. For any other row only the cached progress is
                // zeroed, which needs the cache service. The adapter then redraws every row so the
                // progress display updates.
                case MENU_GROUP_SEEK_TO_BEGINNING: {
                    if((audioService != null) && (playlist != null))
                    {
                        boolean updateAdapter = false;
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updateAdapter = true;
                        }
                        else if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updateAdapter = true;
                        }

                        if(updateAdapter)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return(true);
                            }
                        }
                    }
                } break;

                // Deleting works like caching: a direct call when the cache service is bound,
                // otherwise a DELETE intent with the item's uri.
                case MENU_GROUP_DELETE_CACHE: {
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            if(cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return(true);
                            }

                            Intent serviceIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                            return(true);
                        }
                    }
                } break;

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return(true);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds share text from the item's tags. With a title, the non-empty values among album,
     * artist and year are joined in that order inside parentheses, and the uri follows after a
     * space. Without a title only the uri is used. Example: title Song, album A, empty artist,
     * year 1999 and uri u give Song (A, 1999) u. The result is always passed through the
     * listening_to format string, even when desc is empty.
     */
    private String describeTrack(AudioItem item)
    {
        String desc = "";
        if(item != null)
        {
            String title = item.title;
            if((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if(hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if(hasAlbum)
                    {
                        title += album;
                        if(hasArtist)
                        {
                            title += ", ";
                            title += artist;
                        }
                        if(hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if(hasArtist)
                    {
                        title += artist;
                        if(hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if(hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if(item.hasUri())
                {
                    // title is non-empty on this branch, so the separating space is added whenever
                    // a uri follows.
                    if(title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                desc = title;
            }
            else
            {
                String uri = item.uri;
                if((uri != null) && (uri.length() > 0))
                {
                    desc = item.uri;
                }
            }
        }

        String shareText = getString(R.string.listening_to, desc);

        return(shareText);
    }

    /**
     * On first use, creates the adapter, passing this activity for each of its first three
     * arguments. Later calls hand the current playlist to the existing adapter. Either way it then
     * scrolls to the row saved by savePlaybackState and, when a refresh is pending, may restart
     * playback.
     */
    private void refreshTrackList()
    {
        if(recyclerView == null) return;

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new TrackListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio280386
                )
            );
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState. It defaults to 0 when nothing was saved, so a
        // first start shows the top of the list.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if(settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(refreshPending && (playlist != null) && (audioService != null))
        {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() ||
                (audioService.isPaused() && !isSamePlaylist))
            {
                //
                // Playlist has been refreshed. Start playing items from beginning
                // if stopped, or if paused with different track list.
                //
                playTrackAt(0);
            }

            // The flag is cleared whether or not playback was restarted, so one refresh restarts
            // playback at most once.
            refreshPending = false;
        }
    }

    /**
     * Returns audio_event, the lower-cased type name with an _event suffix.
     */
    private static String getEventName()
    {
        return("Audio".toLowerCase() + "_event");
    }

    /**
     * Shuffle and repeat modes live in this named file. List position and playback state go to
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getAudioPreferences()
    {
        return(getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity", MODE_PRIVATE));
    }

    /**
     * Reads the repeat mode saved by setRepeatMode and defaults to OFF when none is stored. The
     * stored text must be a RepeatMode constant name, since valueOf accepts nothing else. The
     * fallback chain below runs only when the preferences object is null; it prefers the
     * playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences settings = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if(settings != null)
        {
            String savedMode = settings.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()
            );
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }

        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return(repeatMode);
    }

    /**
     * Same lookup as loadRepeatMode, for the PLAYLIST_MODE key that setShuffleMode writes. It
     * gives SEQUENTIAL when nothing is stored, and the saved text must be a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences settings = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if(settings != null)
        {
            String savedMode = settings.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return(shuffleMode);
    }

    /**
    * Save first visible list item and current playback state.
    */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            // A value of -1 means no row is completely visible, for instance on an empty list. It
            // is stored as 0 so the scroll on restore stays in range.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstItem == -1) firstItem = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if(settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstItem);

                    //
                    // Save playlist state and current track.
                    //
                    if(playlist != null)
                    {
                        // The playback state name and current index are saved next to the list
                        // position in the activity's private preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh action continues.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying()
    {
        // True only when the service holds a playlist that isSameAs this activity's. The seek
        // listener, the prev and next buttons and the service receiver all depend on it.
        return((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shuffle on tints the indicator with primaryColor. Sequential, or any other mode, restores
     * the plain shuffle drawable and tints it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
        {
            int indicatorColor;
            switch(shuffleMode)
            {
                case SHUFFLE: {
                    indicatorColor = primaryColor;
                } break;

                case SEQUENTIAL:
                default: {
                    imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = accentColor;
                } break;
            }

            imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this activity's list and on the service's list, saves it under
     * PLAYLIST_MODE, which loadShuffleMode and the options menu read, and updates the indicator. A
     * non-empty message is shown as a toast, so menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's list is only reshuffled when there is no activity playlist or when
        // hasSameOrder reports false. Otherwise the shuffle applied to the activity's playlist
        // above is relied on.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getAudioPreferences();
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable, while ALL_TRACKS and OFF use the plain repeat
     * drawable. The final setColorFilter applies the tint: primaryColor for either repeat mode and
     * accentColor for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            int indicatorColor;
            switch(repeatMode)
            {
                case ALL_TRACKS: {
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorColor = primaryColor;
                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = primaryColor;
                    break;
                }

                case OFF:
                default: {
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = accentColor;
                    break;
                }
            }

            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and is set directly on the
     * activity's list. It is then saved under REPEAT_MODE, which loadRepeatMode reads back. Menu
     * callers check for a playlist first, but the indicator button calls this without that check.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getAudioPreferences();
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * A null or empty message shows nothing and does not create the toast.
     */
    private void showToast(String message)
    {
        if((message != null) && (message.length() > 0))
        {
            // Reuse one toast so repeated messages replace each other.
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * When both views exist, exactly one of play and pause is visible. The caller's flag counts
     * only if isPlaylistPlaying also holds, so playback of another screen's list shows the play
     * button here.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        //
        // Only show the pause button if the audio service is playing
        // this activity's playlist.
        //
        isPlaying = (isPlaying && isPlaylistPlaying());
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //
    // Run in the main thread. For posting runnables from audioplayer
    // callbacks.
    //
    private final Handler handler = new Handler();

    /**
     * Each run flips currentTimeView's visibility. blinkVisible starts false, so the first run
     * hides the text, the second shows it, and so on; BlinkController decides when the runs
     * happen.
     */
    private BlinkController blinkHelper =
        new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if(currentTimeView != null)
                    {
                        if(blinkVisible)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        blinkVisible = !blinkVisible;
                    }
                }
            }
        );

    /**
     * Declared after blinkHelper but read only when the runnable runs, so the order of the field
     * initializers does not matter.
     */
    private boolean blinkVisible = false;

    /**
     * Updates the bar and the time from the service. While the service reports playing, it posts
     * itself again through seekBar after 1000 ms. The loop ends once playback is no longer playing
     * or the seekBar field is null, and a position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The time is made visible right after starting, so it shows at once whatever state an earlier
     * blink left behind.
     */
    private void startBlink()
    {
        if((blinkHelper != null) && (currentTimeView != null))
        {
            blinkHelper.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stopping leaves the time view in whatever visibility the last toggle set.
     */
    private void stopBlink()
    {
        if(blinkHelper != null)
        {
            blinkHelper.stop();
        }
    }

    /**
     * Looks the bar up again if onStop cleared the field, then zeroes the bar and the time text.
     */
    private void resetSeekBar()
    {
        if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Finds the view again if the cached field is null. onStop and playTrackAt clear some of these
     * cached view fields, so each setter re-finds its view when needed.
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the bundle still gets the
     * latest text.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if(trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Refreshes the bar from the service when it plays this list, setting max and position, the
     * time texts and a progress loop if it is playing. The seekBar field is looked up anew on
     * every call, since onStop clears it. When the service holds another list or is absent, the
     * bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if((audioService != null) && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after playTrackAt or onStop clears it, so this is
                    // where a new track's title first appears. Once setTrackTitleText has found
                    // the view again, later calls leave the title alone.
                    if(trackTitleView == null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    //
                    // Force position update even if paused.
                    //
                    String currentTime = "";
                    // A value of -1 from getPosition or getDuration is shown as 0:00 and leaves
                    // the bar at 0.
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    String totalTime = "";
                    int duration = audioService.getDuration();
                    if(duration != -1)
                    {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else
                    {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Not prepared yet: the bar stays at 0 until a later call or a position
                    // broadcast moves it.
                    seekBar.setProgress(0);
                }

                // Each call replaces the previous listener. User drags seek the service only while
                // it still plays this list; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null))
                        {
                            if(isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseVisibility(isPlaying);
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Used both as pendingRequestCode values and as permission request codes, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Context menu group ids carry the action, while each item's id carries the row position. They
     * share a number space with the request codes only by value and never meet them in one switch.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESTART = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_SEEK_TO_BEGINNING = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * Inflated in onCreateDialog for the info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description text. It is saved with the bundle, restored by a post in
     * onPrepareDialog and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Filled by fillTrackInfo, shown by onPrepareDialog and saved in the bundle so the dialog
     * content can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set from the context menu and read by
     * onPrepareDialog. It is cleared when info is shown, when the asset cannot be opened and when
     * the wait dialog is cancelled.
     */
    AudioItem pendingItem;

    /**
     * The running lookup. It is cancelled when the wait dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared in hasNewHtml against a stream url and carried through the bundle. As a volatile
     * field, a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource track list can be expanded by the playlist manager. onCreate, onRestart
     * and onStop use it to decide whether the manager is involved at all.
     */
    private boolean playlistExpandable;
    private boolean refreshPendingUnused;
    private boolean retainingInstance;

    /**
     * Records the request first, because the permission prompt answers through
     * onRequestPermissionsResult, which reads pendingItemIndex rather than these arguments.
     * Without storage permission, either a rationale dialog or a direct prompt is shown. With it,
     * the ringtone service starts at once and the record is cleared.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex)
    {
        //
        // First, save the request in case we need to reenter
        // this method.
        //
        pendingRequestCode = requestCode;
        pendingItemIndex   = itemIndex;

        // shouldShowRequestPermissionRationale reports whether the platform advises explaining the
        // request first, so the rationale dialog is shown before asking again.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Reads pendingRequestCode at click time, so the code recorded
                                    // above is the one that comes back in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio280386.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                } break;

                                // Cancel, another button, or dismissing the dialog drops the
                                // pending record.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = -1;
                                    pendingItemIndex   = -1;
                                } break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex   = -1;
                        }
                    }
                );
            }
            else
            {
                //
                // No explanation needed, we can request the permission.
                //
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else
        {
            //
            // Permission already granted
            //
            switch(requestCode)
            {
                // Only the three REQUEST_SET_* codes map to a sound type. Any other code starts
                // nothing but still clears the record below.
                case REQUEST_SET_RINGTONE:
                {
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                } break;

                case REQUEST_SET_NOTIFICATION:
                {
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                } break;

                case REQUEST_SET_ALARM:
                {
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                } break;
            }

            //
            // We are done processing this request, so reset the pending
            // record.
            //
            pendingRequestCode = -1;
            pendingItemIndex   = -1;
        }
    }

    /**
     * Records the request and asks the user to open the system page where the app may be allowed
     * to change system settings. The return arrives in onActivityResult with
     * ANDROID_M_WRITE_SETTINGS_REQUEST, and declining or cancelling the prompt clears the record.
     */
    private void requestWriteSettings(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex   = itemIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                    int which
                )
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri scopes the settings page to this application's
                            // package.
                            intent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));
                            startActivityForResult(intent, ANDROID_M_WRITE_SETTINGS_REQUEST);
                        } break;

                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingItemIndex   = -1;
                        } break;

                        default: {
                            pendingRequestCode = -1;
                            pendingItemIndex   = -1;
                        } break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex   = -1;
                }
            }
        );
    }

    /**
     * Before Android M there is no separate write-settings right, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE, and a missing
     * manager also counts as a phone. A false result hides the ringtone menu entry and makes
     * startSetRingtoneService refuse ringtones.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Registered in onStart when null, then unregistered and set to null in onStop, so each
     * visible period registers them once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Inflates the controls, wires the buttons and the list, and restores saved UI state. It then
     * gets a playlist in one of three ways. If the manager is idle and the list is expandable, it
     * asks the manager to load the saved list. If the list is not expandable, it builds the list
     * from resource arrays at once. If the manager is busy, it waits for the manager's broadcast.
     * Theme colors are applied last, once all control views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio280386_activity_title);

        // The stub is replaced by the music_controls layout; if inflation returns nothing, the
        // stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);

            View inflatedView = viewStub.inflate();
            if(inflatedView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Every control routes to onClick; missing buttons are skipped.
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) nextButton.setOnClickListener(this);
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        final ImageButton repeatIndicator  = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // The layout must contain the recycler, since the next line dereferences it without a
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once, so a value already set before onCreate is kept.
        if(defaultTitleId == -1)
        {
            defaultTitleId = AppDefaults.getDefaultTitleId(this);
        }

        boolean savedState = false;
        if(savedInstanceState != null)
        {
            //
            // Get persistent UI state.
            //
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // savedState is true when the info dialog was open or a lookup was pending. The
            // playlist load below then uses a max age of 0 instead of one day.
            savedState       = showingTrackInfo;
            lastBadHtml      = savedInstanceState.getString("LastBad7Html");
            pendingItem      = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) savedState = true;

            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitleText(statusText);
            }

            startProgress  = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset on each creation, so only later code can ask for a restart from track 0.
        refreshPending = false;
        // When isLoading is false the manager is idle and this activity picks the source;
        // otherwise the list arrives later through PlaylistManagerReceiver.
        if(!Audio280386_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio280386_track_types,
                R.array.Audio280386_track_files);
            if(playlistExpandable)
            {
                //
                // Additional items are available for download, so
                // display the link in options menu.
                //
                needRefreshAction = true;

                long maxAge;
                if(!showingTrackInfo && !savedState)
                {
                    // 86400000 ms is one day.
                    maxAge = 86400000L;
                }
                else
                {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                //
                // Use the basic playlist.
                //
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is used when expandPlaylist seeds the manager.
                builder.id = "Audio280386/playlist_762122_643747_280386";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                    this,
                    R.array.Audio280386_track_files,
                    R.array.Audio280386_track_titles,
                    R.array.Audio280386_track_descriptions,
                    R.array.Audio280386_track_types);
                // Modes come from the saved preferences, so a freshly built list keeps the user's
                // shuffle and repeat choice.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                refreshTrackList();
            }
        }
        else
        {
            // On a first start while the manager is busy, expandability is still computed so the
            // refresh entry can be shown. After recreation the values restored from the bundle
            // stand.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio280386_track_types,
                    R.array.Audio280386_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the manager is expanding, the spinner is requested; before the menu exists
            // this only sets startProgress.
            if(Audio280386_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(3);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the toolbar theme, since no palette swatch is known yet.
        applyThemeColors(-1);
    }

    /**
     * Set from the default display's rotation in onCreate, and stays -1 if no display was
     * returned.
     */
    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Tints play, pause, prev and next, the title and both time texts with primaryColor, and the
     * shuffle and repeat indicators with accentColor. Views that do not exist are skipped.
     */
    private void applyThemeColors(int backgroundColor)
    {
        // -1 means: take the color from the toolbar theme.
        if(backgroundColor == -1)
        {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeRes != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeRes));
            }
        }
        else
        {
            primaryColor = backgroundColor;
        }

        // Accent equals primary unless a toolbar theme resolves. In that case getSecondaryColor
        // derives it from that theme and primaryColor.
        accentColor = primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeRes != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeRes), primaryColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if(icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if(icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if(text != null)
        {
            text.setTextColor(primaryColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if(text != null)
        {
            text.setTextColor(primaryColor);
        }

        icon = (ImageView)findViewById(R.id.prev);
        if(icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if(icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if(icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if(icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if(text != null)
        {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Binds to the player service once, registers the three broadcast receivers and refreshes the
     * seek bar. onStop reverses each step, so the two methods must stay balanced.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        //
        // Media player preference.
        //
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed, and the connection result arrives in
            // onAudioServiceConnected through playerConnection.
            Intent bindIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START", null,
                this, AudioService.class);
            bindIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The player receiver hears state, now playing text, position, track change and error
        // broadcasts, and AudioServiceReceiver ignores them unless this list is the one playing.
        if(audioReceiver == null)
        {
            final IntentFilter broadcastFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                registerReceiver(audioReceiver, broadcastFilter);
            }
        }

        // Ringtone results come back as RINGTONE_SET and ERROR broadcasts to SetRingtoneReceiver.
        if(ringtoneReceiver == null)
        {
            IntentFilter rFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET");
            rFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR");
            rFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, rFilter);
            }
        }

        // The playlist manager answers with loaded, not loaded, saved, expanded and error
        // broadcasts.
        if(playlistReceiver == null)
        {
            IntentFilter pFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.broadcast.ERROR");
            pFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, pFilter);
            }
        }

        // This only has an effect if audioService is already set, as after a restart; otherwise
        // onAudioServiceConnected refreshes the bar once bound.
        updateSeekBar();
    }

    /**
     * Managed dialogs are created once per id and prepared on every showDialog. The info dialog's
     * view is kept in trackInfoView so onPrepareDialog can fill it each time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            case DIALOG_TRACK_INFO_WAIT: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait aborts the lookup and forgets the item. removeDialog
                // discards the dialog, so the next request builds a fresh one and starts a new
                // lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields. For the wait dialog,
     * starts the lookup that fits pendingItem: a stream request, an asset read or an item read.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == DIALOG_TRACK_INFO)
        {
            if(showingTrackInfo && (trackInfoView != null))
            {
                //
                // Update dialog text.
                //
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null)
                {
                    if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, shoutcast and description follow one pattern: a non-empty
                // value shows its heading, divider and text, and null or empty hides all three.
                // fillTrackInfo sets artist, album and year to empty, so those sections stay
                // hidden after one of its lookups.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        //
                        // Restore the saved scroll position.
                        //
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text, when scrollTo can reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }

            return;
        }

        if(id == DIALOG_TRACK_INFO_WAIT)
        {
            AudioItem item = pendingItem;

            if(item != null)
            {
                // Live streams get a network lookup only when hasNewHtml reports that the url
                // differs from lastBadHtml. Otherwise the dialog opens at once with empty
                // metadata, which fillTrackInfo turns into the plain title.
                if(item.type.isLiveStream())
                {
                    //
                    // If we have a new station for which no request has been made, initiate
                    // the stream information request on another thread.
                    //
                    boolean requestNeeded = hasNewHtml(item.uri);
                    if(requestNeeded)
                    {
                        pendingItem = item;
                        AudioItemListener listener = new AudioItemListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        // infoTask is stored so that cancelling the wait dialog, or onDestroy, can
                        // stop the lookup.
                        infoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    // Assets are opened as file descriptors and handed to AssetInfoTask, while
                    // other items pass their uri to ItemInfoTask. Both report to a
                    // TrackInfoCallback built for this activity and item.
                    if(item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;

                        try
                        {
                            //
                            // requestPath is an asset path to a raw audio item.
                            //
                            String requestPath = item.uri;
                            // Assets of a playlist with a folder sit below that folder, so folder
                            // tracks and uri a.mp3 give tracks/a.mp3. A null or empty folder
                            // leaves the uri as it is.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if((folder != null) && !"".equals(folder))
                            {
                                requestPath = folder + "/" + requestPath;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The catch clears the task and pending item, then posts
                            // Audio280386_TrackInfoFallback to the handler.
                            AssetFileDescriptor descriptor = getAssets().openFd(requestPath);
                            task.execute(descriptor);
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if(handler != null)
                            {
                                Audio280386_TrackInfoFallback fallback =
                                    new Audio280386_TrackInfoFallback(this, item);
                                handler.post(fallback);
                            }
                        }
                    }
                    else
                    {
                        ItemInfoTask task = new ItemInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                //
                // This is an internal error and should never happen.
                //
                if(handler != null)
                {
                    // The error task goes through the handler, so it runs after onPrepareDialog
                    // has returned.
                    Audio280386_TrackInfoErrorTask errorTask =
                        new Audio280386_TrackInfoErrorTask(this);
                    handler.post(errorTask);
                }
            }
        }
    }

    /**
     * True for any non-null url other than lastBadHtml. A null url always gives false, so a live
     * item without a uri opens the dialog without a lookup.
     */
    private boolean hasNewHtml(String streamUrl)
    {
        boolean isNew = ((streamUrl != null) && !streamUrl.equals(lastBadHtml));
        return(isNew);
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
        pendingItem = null;
    }

    /**
     * Clears the task and item at once, then posts the UI steps so they run in order on the
     * handler's thread: drop the wait dialog, fill the fields, reset the scroll and show the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metaData)
    {
        infoTask = null;
        pendingItem = null;

        //
        // This may be called from a background callback, so the dialog
        // is shown from the main thread.
        //
        if(handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    fillTrackInfo(item, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata, the title gets the current song after a blank line and the shoutcast
     * section is filled. Example: item title Radio and song Tune give Radio, an empty line, then
     * Tune. Artist, album and year are always set to empty, and the description comes from the
     * item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metaData)
    {
        String shoutcastText;
        if((metaData != null) && (metaData != StreamMetadata.empty()))
        {
            // Lines are joined with the platform line separator.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (metaData.getSongTitle().length() > 0)
                ? item.title + lineSeparator + lineSeparator + metaData.getSongTitle()
                : item.title;
            // A status of 0 reads as offline and any other value as online. The listener,
            // peak, maximum and bitrate lines follow, one per line separator.
            shoutcastText = new StringBuilder()
                .append(getString((metaData.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    metaData.currentListeners, metaData.uniqueListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, metaData.peakListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, metaData.maxListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, metaData.bitrate))
                .toString();
        }
        else
        {
            // Without metadata the shoutcast text is empty, so onPrepareDialog hides that section.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum  = "";
        trackInfoYear   = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancelling the
     * dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener buttonListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Keeps the share action on the app bar or removes it, and keeps the refresh entry only when
     * needRefreshAction is set. A spinner requested before the menu existed, and recorded in
     * startProgress, is shown as soon as refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareActionEnabled)
        {
            // The share item is forced onto the bar with its icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
            // refreshItem is kept for the spinner. Without the entry it is null, and later spinner
            // requests only set startProgress.
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgress)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens, reading the
     * preferences rather than the playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the on entry.
                MenuItem checkedItem = subMenu.findItem((loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                // OFF, or any mode not listed below, checks the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch(loadRepeatMode())
                {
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
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here go to the superclass. The two shuffle items are processed and still
     * reported as unhandled, so the superclass sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;

            case R.id.refresh: {
                // The list position is saved before the playlist is expanded, so refreshTrackList
                // can scroll back once the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } break;

            case R.id.repeat_mode_all: {
                if(playlist != null)
                {
                    // The repeat items need a playlist; without one they go to the superclass.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
            } break;

            case R.id.repeat_mode_off: {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
            } break;

            case R.id.repeat_mode_single: {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
            } break;

            // Prefers what the service is playing: its now playing text unless it is the no_track
            // placeholder, followed by the current item's uri. Without a prepared service the
            // playlist's current item is described instead, and with nothing at all the app title
            // is used. Example: text Song and uri u give listening_to applied to Song, then a
            // space and u.
            case R.id.share: {
                String shareText = "";
                if((audioService != null) && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if((trackTitle != null) && (trackTitle.length() > 0)
                        && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && currentItem.hasUri())
                    {
                        if(shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                String text = (shareText.length() == 0)
                    ? getString(R.string.listening_to, AppDefaults.getTitle(this, defaultTitleId))
                    : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            } break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            } break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            } break;

            // Stop checks no playlist and stops whatever the service is playing.
            case R.id.stop: {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            } break;

            default: {
                handled = false;
            } break;
        }

        if(!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the activity's
     * playlist, keeps the saved modes and is synced with the service. A failed load triggers an
     * expansion, and an expansion error only removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();
            if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction))
            {
                // samePlaylist is judged against the old list before it is replaced. It is true
                // when the service exists and holds either no list or one that isSameAs the old
                // one.
                boolean samePlaylist = true;
                if((audioService == null)
                    || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    samePlaylist = false;
                }

                //
                // Preserve current settings.
                //
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                //
                // Get the playlist from the manager.
                //
                Playlist newPlaylist = Audio280386_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    // The modes read above are set on the new list, so it keeps the user's choice
                    // rather than the manager's values.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncWithService runs before refreshTrackList, so the current index taken
                    // from the service is in place when the adapter draws.
                    syncWithService(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // The loaded list is saved back through the manager. The expanded branch below
                    // instead asks for a save through SAVE_AFTER_EXPANDING when the expansion
                    // starts.
                    savePlaylist();

                    if(samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    //
                    // This might be the initial load (e.g. activity first appears).
                    //
                    if((audioService != null) && isPlaylistPlaying()
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        // A paused service on this list gets a steady time display, so the blink
                        // is stopped.
                        stopBlink();
                    }
                }
            }
            else if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction))
            {
                // A list that could not be loaded is rebuilt from the resource arrays by
                // expansion.
                expandPlaylist();
            }
            else if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction))
            {
                boolean samePlaylist = true;
                if((audioService == null)
                    || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    samePlaylist = false;
                }

                //
                // Preserve current settings.
                //
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                //
                // Get the playlist from the manager.
                //
                Playlist newPlaylist = Audio280386_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if(samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no list.
                hideRefreshProgress();
            }
            else if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction))
            {
                //
                // Do nothing.
                //
            }
            else if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.broadcast.ERROR".equals(broadcastAction))
            {
                // The status extra must name a PlaylistStatus constant for valueOf.
                String status = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                        } break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the selected
     * item in step with the item the service is playing.
     */
    private void syncWithService(Playlist newPlaylist)
    {
        // The field playlist and newPlaylist are the same object at both receiver call sites,
        // because the field is assigned just before the call. The isEqualTo check below
        // therefore compares the service's list with the new one.
        if((audioService != null) && (newPlaylist != null))
        {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null)
            {
                Playlist.checkConsistency();
                // When the service holds a different instance, it is only replaced if isSameAs
                // holds. A playlist that belongs to something else stays with the service
                // untouched, and the method returns before setPlaylist.
                if(!serviceList.isEqualTo(playlist))
                {
                    if(!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // When the service's index still points at the item it plays, that index is
                    // reused for the new list. Otherwise the item is searched for in the new list,
                    // first as the same item and then by uri. Example: the service plays uri u,
                    // its list index no longer matches, and the new list has u at 5, so 5 becomes
                    // current.
                    int currentIndex = serviceList.getCurrentIndex();
                    if((currentIndex == -1) || !AudioItem.areSame(
                            serviceList.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if(currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied to the new list whether or not its index
                // changed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Redraws both indicators from the saved preferences rather than from the playlist.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();
            if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET".equals(broadcastAction))
            {
            }
            else if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR".equals(broadcastAction))
            {
            }
        }
    }

    /**
     * Keeps the controls in step with the player. State changes adjust the buttons, the blink and
     * the title and redraw the list. Positions move the bar, text changes set the title, and
     * errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            if(!isPlaylistPlaying())
            {
                //
                // Ignore events that are not for the activity's playlist.
                //
                return;
            }

            if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED".equals(broadcastAction))
            {
                String state = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");
                // The STATE extra must be a PlaybackState constant name.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the pause button, starts the blink and zeroes the bar before
                    // any position arrives.
                    case Preparing: {
                        if(audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        startBlink();

                        //
                        // Set the initial position to zero.
                        //
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    } break;

                    // Stopped zeroes the bar, shows play and blanks the title unless it already
                    // shows the no_track placeholder.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        startBlink();

                        if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                    } break;

                    // Playing reloads duration and position through updateSeekBar, which also
                    // starts the progress loop.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        startBlink();
                    } break;

                    // Paused shows play and stops the blink.
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        stopBlink();
                    } break;

                    default:
                        break;
                }

                //
                // Inform adapter of state change.
                //
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED".equals(broadcastAction))
            {
                //
                // Update the seekbar and current time displays.
                //
                if(seekBar != null)
                {
                    // A missing SEEK_POSITION reads as 0.
                    int seekPosition =
                        intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction))
            {
                //
                // Update the now playing text.
                //
                String nowPlayingText =
                    intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. A real text that
                // arrives after a stop is blanked instead, unless the placeholder is already
                // showing.
                if((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track)))
                    {
                        //
                        // Playback has stopped, so clear the text.
                        //
                        nowPlayingText = "";
                    }
                }

                setTrackTitleText(nowPlayingText);
            }
            else if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED".equals(broadcastAction))
            {
                //
                // Nothing to do; the UI follows the state and now playing
                // text broadcasts.
                //
            }
            else if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR".equals(broadcastAction))
            {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Takes the service from the binder and selects this screen's cache file before any other
     * cache call runs.
     */
    private void onCacheServiceConnected(ServiceBinder serviceBinder)
    {
        cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
        cacheBound = true;
        cacheService.selectCache("Audio280386_cache.dat");
    }

    /**
     * Forwards cache connection events to the two handlers below.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            onCacheServiceConnected((ServiceBinder)serviceBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            onCacheServiceDisconnected();
        }
    };

    /**
     * Created and registered in onStart, then unregistered and set to null in onStop.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Used by bindService in onStart and playTrackAt, and by unbindService in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            onAudioServiceConnected((ServiceBinder)serviceBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            onAudioServiceDisconnected();
        }
    };

    /**
     * Stores the service, refreshes the bar, then settles which playlist the service uses. An
     * empty service gets this list. A service already on an isSameAs list keeps its instance, and
     * the activity and adapter adopt it. A service on another list is left alone. Autoplay is
     * turned off in the first two cases.
     */
    private void onAudioServiceConnected(ServiceBinder serviceBinder)
    {
        audioService = (AudioService)serviceBinder.serviceRef.get();
        serviceBound = true;

        updateSeekBar();

        if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        {
            stopBlink();
        }

        if((playlist != null) && (audioService != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if((currentPlaylist == null) || (currentPlaylist.size() == 0))
            {
                // A service list of size 0 is treated the same as no list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
            }
            else if(playlist.isSameAs(currentPlaylist))
            {
                //
                // Service is already playing the same playlist.
                //
                playlist = currentPlaylist;
                // Adopting the service's instance means later index changes on either side are
                // seen by both.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            // A pending refresh starts the first track once the service is available.
            if(refreshPending)
            {
                playTrackAt(0);
                refreshPending = false;
            }
        }

        //
        // Update the playlist status icons.
        //
        updateModeIcons();
    }

    /**
     * Only the bound flag is cleared; audioService keeps its reference until onDestroy.
     */
    private void onAudioServiceDisconnected()
    {
        serviceBound = false;
    }

    /**
     * Losing the connection also forgets any cache load task.
     */
    private void onCacheServiceDisconnected()
    {
        cacheBound = false;
        cacheLoadTask = null;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for ringtones, that the device has telephony. The
     * first failed check shows a toast and returns. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the sound type.
     */
    private void startSetRingtoneService(int itemIndex, int soundType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        String errorText =
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)
                            );
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        String errorText =
            getString(
                R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)
            );
        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String soundTypeName;
        switch(soundType)
        {
            case RingtoneManager.TYPE_RINGTONE: {
                soundTypeName = getString(R.string.ringtone);
            } break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                soundTypeName = getString(R.string.notification_sound);
            } break;

            case RingtoneManager.TYPE_ALARM: {
                soundTypeName = getString(R.string.alarm_sound);
            } break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return(soundTypeName);
    }

    /**
     * Marks the row as current, takes its item from the adapter and, when the service is known,
     * hands it this playlist with autoplay off. It then sends a play intent with the row as
     * TRACK_INDEX. Nothing is sent if the adapter has no item at that row or audioService is not
     * set.
     */
    private void playTrackAt(int position)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

        if((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );
            playIntent.putExtra(
                "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
                position
            );
            startService(playIntent);

            // Clearing the cached title view makes the next updateSeekBar write the new now
            // playing text.
            trackTitleView = null;

            // If onStop dropped the connection, the play intent is also used to bind again.
            // onAudioServiceConnected then refreshes the bar, so this returns early.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    /**
     * Play sends this list and its current index, or 0 without a list. Prev and next steer the
     * service when it plays this list; otherwise they only move this list's current row and redraw
     * it. Shuffle toggles, and repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int viewId = view.getId();
            if(viewId == R.id.play)
            {
                // Play needs the service; without it the press does nothing.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(viewId == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(viewId == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(viewId == R.id.prev)
            {
                if(isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(viewId == R.id.next)
            {
                if(isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(viewId == R.id.indicator_shuffle)
            {
                // The saved mode, not the playlist's field, decides which way the toggle goes.
                if(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(viewId == R.id.indicator_repeat)
            {
                // Example: a saved OFF becomes ONE_TRACK and the repeating_current_song toast is
                // shown.
                switch(loadRepeatMode())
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

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
    * Load the saved playlist, refreshing it if it is older than the given age.
    */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.action.LOAD",
            null,
            this,
            Audio280386_PlaylistManager.class
        );
        // loadPlaylist, savePlaylist and expandPlaylist all pass the same file name.
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280386_playlist.json");
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
    * Store the current track list.
    */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.action.SAVE",
            null,
            this,
            Audio280386_PlaylistManager.class
        );
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280386_playlist.json");
        // The list is handed over through the manager's static current playlist before the SAVE
        // intent is sent.
        Audio280386_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280386.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio280386_PlaylistManager.class
        );
        // Seeds the manager with a list built without track resources but with this screen's id,
        // class name and saved modes. The resource array ids below tell the manager which tracks
        // to add.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio280386/playlist_762122_643747_280386";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Audio280386_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280386_track_files);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280386_track_titles);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio280386_track_descriptions);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280386_track_types);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280386_playlist.json");
        // SAVE_AFTER_EXPANDING is set, so the expanded branch of PlaylistManagerReceiver does not
        // call savePlaylist itself.
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Without a menu item yet, startProgress records the request, and onCreateOptionsMenu calls
     * back here once refreshItem exists.
     */
    private void showRefreshProgress()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgress = false;
        }
        else
        {
            // Start the progress once the menu item exists.
            startProgress = true;
        }
    }

    /**
     * Also clears startProgress, so a pending spinner is not shown later.
     */
    private void hideRefreshProgress()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgress = false;
    }

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int ANDROID_M_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Handles the return from the write-settings screen. If the right was granted and a request is
     * pending, setSoundWithPermission resumes it and moves on to storage permission; if not, the
     * request is dropped. Other codes go only to the superclass.
     */
    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data )
    {
        if(requestCode == ANDROID_M_WRITE_SETTINGS_REQUEST)
        {
            if(canWriteSettings())
            {
                //
                // We've returned from the settings panel.
                //
                if((pendingRequestCode != -1) && (pendingItemIndex != -1))
                {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex   = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The pending item index recorded before the prompt picks the track, and the request code
     * picks the sound type. A denial or an empty result starts nothing, and the record is cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case REQUEST_SET_NOTIFICATION: {
                if((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case REQUEST_SET_ALARM: {
                if((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        //
        // We are finished with this request so reset the pending
        // record.
        //
        pendingRequestCode = -1;
        pendingItemIndex   = -1;
    }

    /**
     * Saves the info lookup item, the info dialog contents and scroll offset, the spinner and
     * refresh flags and the title text. onCreate reads the same keys back, so key names must match
     * there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // offset is saved, and onCreate falls back to 0.
        if(showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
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

        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returning from the background with an expandable list: if the manager last expanded, the
     * list is expanded again; if it last saved, the list is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus saveStatus =
                Audio280386_PlaylistManager.readStatus(this);
            if(saveStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(saveStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Sets retainingInstance before handing on to the superclass; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        //
        // Save list index, playback state and current track.
        //
        savePlaybackState();

        this.retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds the player and unregisters the receivers that onStart registered.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable)
        {
            if(!Audio280386_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        // Cancelling with true lets the task's loop stop at its next isCancelled check.
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only when bound, and resets bindRequested so the next onStart binds again.
        if(serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        //
        // Release references to UI classes.
        //
        trackTitleView = null;
        // Cleared so the next lookup finds the views of the current layout, and so updateSeekBar
        // rewrites the title after a restart.
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any info lookup and drops the item and service references.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
    * Sync cache status with the audio service item and download
    * queued items, if the queue is being used.
    */
    private CacheSyncTask cacheTask;

    /**
     * True only with a bound cache service, a non-empty uri and a file at the path the service
     * maps it to.
     */
    private boolean cachedFileExists(String uri)
    {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
            && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Reconciles cache records with the files on disk and with the player, off the main thread.
     * The activity field must be set before execute, since doInBackground reads it without a
     * check. The result tells onPostExecute whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {
        Audio280386 activity;

        @Override
        protected Object doInBackground(Object ... params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean isDirty = false;

            if((currentPlaylist != null) && (activity.cacheService != null))
            {
                boolean keepCached = CacheSettings.isCacheEnabled();
                // Both settings are read once per run.
                boolean downloadQueuedItems = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    // Player state is written only when the service plays this activity's list;
                    // otherwise serviceItem is the empty item, so no row counts as current.
                    boolean updateProgress = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem serviceItem = updateProgress ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for(int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(serviceItem);
                            if(activity.cacheService.contains(uri))
                            {
                                // A downloaded record is reset when caching is off or its file is
                                // gone. Example: downloaded with caching on and the file present
                                // is kept; downloaded with caching off is reset whether or not the
                                // file exists.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                //
                                // If the file has been dropped out from under us, reset
                                // the cache item.
                                //
                                if(cacheItem.downloaded && !(keepCached && activity.cachedFileExists(uri)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    isDirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded when auto download is on, skipping
                                // live streams and items that are not cacheable.
                                if(downloadQueuedItems && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if(item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if(((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!updateProgress || !sameItem))
                                {
                                    // A record still marked playing or streaming that is not the
                                    // service's current item of this list is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    isDirty = true;
                                }
                            }

                            // The current item takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if(updateProgress && sameItem)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState newState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(uri, newState);
                                    isDirty = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are checked.
                    int size = activity.playlist.size();
                    for(int i = 0; (i < size) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(activity.cacheService.contains(uri)
                                && activity.cacheService.getItem(uri).downloaded
                                && !(keepCached && activity.cachedFileExists(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                isDirty = true;
                            }
                        }
                    }
                }
            }

            // isDirty is boxed so it fits the Object result type.
            return(new Boolean(isDirty));
        }

        /**
         * Redraws the list only when something changed, the task was not cancelled and the
         * recycler still exists.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean success = (Boolean)result;
            if(!isCancelled() && success && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
