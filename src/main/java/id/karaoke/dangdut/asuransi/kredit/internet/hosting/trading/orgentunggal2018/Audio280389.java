/*
 * Runs a screen that lists a fixed set of audio tracks and plays them through a bound
 * AudioService, with per-track actions for setting a ringtone, notification or alarm sound,
 * sharing, showing track info and managing cached downloads. At creation the playlist is either
 * built directly from resource arrays or, when it is expandable, loaded or expanded by starting
 * Audio280389_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * onStart binds the player service and registers three receivers, and onStop unbinds and
 * unregisters them, so playerService and the receivers are live only between those calls. Player
 * broadcasts drive the seek bar, time labels, play/pause buttons and list redraws. Shuffle and
 * repeat modes are stored in a private preferences file and copied into both the local and the
 * service playlists.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's select and context-menu
 * listener, so taps and long presses on list rows call back into this activity.
 */
public class Audio280389 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener {

	/**
	 * Context-menu action codes. onCreateTrackContextMenu uses them as the menu group id and puts
	 * the track index in the item id; the first three also serve as permission request codes, so
	 * onRequestPermissionsResult can tell which sound type was requested.
	 */
	private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_AFTER_DOWNLOADING = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_CLEAR_PROGRESS = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

	/**
	 * Ids of the two managed dialogs built in onCreateDialog: the finished info view and the
	 * indeterminate progress dialog shown while info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Created while the activity is constructed, so runnables posted to it run on the UI thread;
	 * showTrackInfo and the error paths of onPrepareDialog post their view work through it.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable is its only
	 * use here.
	 */
	private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist currentPlaylist;
	/**
	 * True when the track list must be expanded through the playlist manager. It is restored from
	 * saved state and decides whether onStop saves the playlist file and whether onRestart reloads
	 * or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, setupRecyclerAdapter or onServiceConnected plays track 0 once both the playlist
	 * and the service are available, then clear it; onCreate resets it to false.
	 */
	private boolean pendingRefresh;

	private AudioService playerService;
	/**
	 * serviceStarting stops onStart and playTrackAt from calling bindService again while a bind is
	 * still in progress; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceStarting;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
	 * again in onPause.
	 */
	private boolean retainingConfig;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

	private TextView titleText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * Decides in onCreateOptionsMenu whether share shows as a toolbar action or is removed from
     * the menu.
     */
    private boolean shareAsAction = true;
	/**
	 * Records that the refresh spinner was requested. startRefreshAnimation leaves it true while
	 * the menu item does not exist yet, and onCreateOptionsMenu starts the spinner when it finds
	 * the flag set; it is also saved across recreation.
	 */
	private boolean refreshSpinning;
    /**
     * Whether the refresh item is kept in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean refreshNeeded;
	private MenuItem refreshItem;
	/**
	 * Last text written to the title view, saved in instance state and compared with the no_track
	 * string by the service receiver.
	 */
	private String statusText;
	private int toolbarColor;

    /**
     * -1 means the default title id has not been looked up yet; onCreate fills it once and the
     * share paths pass it to AppDefaults.getTitle.
     */
    int defaultTitleId = -1;
    /**
     * Cache service state: cacheService is set only through cacheConnection, and every cache
     * action first checks it for null and otherwise falls back to starting AudioCacheService with
     * an intent.
     */
    private CacheLoadTask cacheQuery;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;

    /**
     * Carry the requested action code and track index across the asynchronous permission dialogs
     * and callbacks; -1 in either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, created lazily on the first non-empty message.
     */
    private android.widget.Toast toastObject = null;

    /**
     * Runs a set-as-sound action for itemIndex once WRITE_EXTERNAL_STORAGE is held. With the
     * permission already granted the action runs immediately; otherwise the system prompt is
     * requested, first behind an explanation dialog when the platform asks for a rationale, and
     * the answer arrives in onRequestPermissionsResult under requestCode.
     */
    private void requestStoragePermission(int requestCode, final int itemIndex) {
        // Stored before anything else because the rationale dialog and the permission callback
        // read these fields rather than the parameters.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // One listener serves both dialog buttons; only the positive button goes on to the
                // system prompt, and any other button drops the pending request.
                showPermissionDialog(getString(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                // Passes the stored code, which equals requestCode here, so
                                // onRequestPermissionsResult can dispatch on it.
                                ActivityCompat.requestPermissions(Audio280389.this,
                                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        // Closing the dialog with back or an outside touch drops the pending
                        // request the same way Cancel does.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Permission not granted.
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch(requestCode) {
                // Only the three sound codes map to an action; any other code does nothing here
                // and the pending fields are cleared right after, since no callback will arrive
                // for a permission already granted.
                case CONTEXT_MENU_SET_AS_RINGTONE:
                    setAsRingtone(itemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_AS_NOTIFICATION:
                    setAsRingtone(itemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_AS_ALARM:
                    setAsRingtone(itemIndex, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset pending request data
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

	/**
	 * Starts the manager's LOAD action for the playlist JSON file, passing maxAgeMillis in the
	 * max-age extra. onCreate passes 0 or one day and onRestart one day; the outcome comes back as
	 * a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.action.LOAD",
				null, this, Audio280389_PlaylistManager.class);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280389_playlist.json");
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Replaces the refresh action view with an indeterminate ProgressBar. When the menu item does
	 * not exist yet, refreshSpinning stays true so onCreateOptionsMenu can start the spinner once
	 * the item is found; when the view is applied, the flag is cleared.
	 */
	private void startRefreshAnimation() {
		refreshSpinning = true;
		if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			refreshSpinning = false;
		}
	}

	/**
	 * Restores the normal refresh icon if the item exists and always clears the pending flag, so a
	 * later onCreateOptionsMenu will not restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshSpinning = false;
	}

    /**
     * Builds share text: the title, then album, artist and year in parentheses joined by ", " with
     * empty parts skipped, then a space and the URI when the item has one; with no title only the
     * URI is used. For title "Song", no album, artist "A", year "Y" and URI "u" it gives "Song (A,
     * Y) u". The result is formatted into the listening_to string, and a null item formats an
     * empty argument.
     */
    private String getNowPlayingLabel(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            // Add track information
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;

                String album = item.album;
                String artist = item.artist;
                String releaseDate = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasReleaseDate = (releaseDate != null && releaseDate.length() > 0);

                // The parenthesis is opened only if at least one of the three parts exists, so a
                // bare title never gets "()".
                if (hasAlbum || hasArtist || hasReleaseDate) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasReleaseDate) {
                            nowPlayingText += ", " + releaseDate;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasReleaseDate) {
                            nowPlayingText += ", " + releaseDate;
                        }
                    } else if (hasReleaseDate) {
                        nowPlayingText += releaseDate;
                    }

                    nowPlayingText += ")";
                }

                // Add URI if playable
                if (item.hasUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }

            } else {
                // Without a title the label is just the URI, or empty when there is no URI either.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.string.listening_to, nowPlayingText);
    }

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current-time
     * label. It reschedules itself on the seek bar only while isPlaying is true, so the loop ends
     * on its own after a pause or stop. A position of -1 is written to the bar unchanged while the
     * label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (playerService != null) {
                if (seekBar != null) {
                    int currentPosition;

                    currentPosition = playerService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    private boolean blinkOn = false;
	/**
	 * Each run of the controller's runnable flips the current-time label between visible and
	 * invisible; blinkOn holds the visibility to apply next, and nothing changes while the label
	 * has not been looked up.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

  ///////////
 // Track Info Dialog
///////////

    private View trackInfoView;
    /**
     * Contents of the track info dialog, kept in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can carry them across recreation; trackInfoScrollY restores the scroll
     * position of the text.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched. It is saved as a parcelable so a recreated activity forces
     * a fresh playlist load, and infoTask holds the running fetch so the cancel listener and
     * onDestroy can stop it.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Saved to and restored from instance state; isNewHtml treats a URI equal to it as not new, so
     * a live stream with that URI goes straight to the info dialog without a metadata fetch.
     */
    volatile String lastBadHtml;

    /**
     * Decide which context-menu entries are added and whether the chosen action runs; all four are
     * set to true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // clear the track info task
    void resetTrackInfo() {
        infoTask = null;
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
     * Completion point of info fetches. It clears the fetch state at once, then on the UI thread
     * removes the progress dialog, fills the info fields and shows the info dialog. With real
     * stream metadata the stream's song title is appended after a blank line and a statistics
     * block is built; otherwise only the item's title and description are used. Artist, album and
     * year are set to empty strings in both cases, so their rows stay hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog entirely, so it is not
                    // restored with the activity state and the next showDialog builds a new one.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String shoutcast = "";
                    // Compared by reference with StreamMetadata.empty(), so only a metadata object
                    // other than that one produces the statistics block.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle += newline + newline + metadata.getSongTitle();
                        }

                        // A non-zero status reads as online. Each line ends with the platform line
                        // separator except the last, the bitrate line, so the block has no
                        // trailing newline.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always opens at the top of its text.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Dialogs
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI is never new, so a live
     * stream without a URI skips the fetch and shows the empty-metadata dialog.
     */
    private boolean isNewHtml(String html) {
        return (html != null && html.equals(lastBadHtml) == false);
    }

	/**
	 * Sets the mode on the local playlist and on the service's playlist, stores it and optionally
	 * shows a toast. SHUFFLE reshuffles the local list, and the service list is reshuffled only
	 * when there is no local list or the two are not already in the same order; SEQUENTIAL only
	 * changes the mode fields and reorders nothing here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
		Playlist playlist = playerService != null ? playerService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist == null || playlist.hasSameOrder(currentPlaylist) == false)) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // Save playlist state to preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so only the toolbar button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
	}

	/**
	 * Same flow as setShuffleMode for the repeat mode: the service gets it through its own setter,
	 * then the local playlist, the icon and the REPEAT_MODE preference are updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Save playlist state to preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
	}

    /**
     * Tints the shuffle button: SEQUENTIAL sets the shuffle icon and activeColor, SHUFFLE keeps
     * the current icon with the field normalColor, and any other value sets the icon in
     * activeColor and returns early. The local normalColor hides the field and holds the chosen
     * tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int normalColor = this.normalColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.drawable.ic_shuffle_black_24dp));
                    normalColor = activeColor;
                    break;
                case SHUFFLE:
                    normalColor = this.normalColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Picks the repeat icon and tint: OFF shows the repeat icon in activeColor, ONE_TRACK the
     * repeat-one icon in normalColor, and ALL_TRACKS the repeat icon, finally tinted normalColor
     * because the filter set after the switch is applied last.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.indicator_repeat);
        if (repeatButton != null) {
            int normalColor = this.normalColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.drawable.ic_repeat_black_24dp));
                    normalColor = activeColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.drawable.ic_repeat_one_black_24dp));
                    normalColor = this.normalColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.attr.colorPrimary));
                    normalColor = this.normalColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Builds a playlist with the fixed id and the current modes, but unlike onCreate without
	 * calling fromResources, and hands it to the manager through the static setter. It then starts
	 * the EXPAND action with the resource array ids; PLAYLIST_EXPANDED or ERROR comes back to
	 * PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio280389_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio280389/playlist_762122_643747_280389";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist newPlaylist = builder.build();

        // Save the new playlist to PlaylistManager and start the EXPAND action
        Audio280389_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // The manager receives the four parallel resource arrays, the same file name that
        // startPlaylistLoad and savePlaylistToFile pass, and a request to save after expanding.
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280389_track_files);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280389_track_titles);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio280389_track_descriptions);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280389_track_types);
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280389_playlist.json");
        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

	/**
	 * The intent carries only the file name, so currentPlaylist is published through the manager's
	 * static setter before SAVE starts.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.action.SAVE",
				null, this, Audio280389_PlaylistManager.class);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280389_playlist.json");
		Audio280389_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Returns the lowercase type name followed by "_event", that is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; setupRecyclerAdapter and
	 * savePlaylistState use the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF when the key is absent. A stored string that is not a
	 * constant name makes valueOf throw IllegalArgumentException. The fallbacks to the local
	 * playlist, then the service, then OFF are reached only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPlayerPreferences();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				return currentPlaylist.repeatMode;
			}
			if (playerService != null) {
				return playerService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored
	 * name throws IllegalArgumentException from valueOf.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPlayerPreferences();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				return currentPlaylist.shuffleMode;
			}
			if (playerService != null) {
				return playerService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a
     * device without telephony; any other phone type, or no manager, counts as able to take a
     * ringtone.
     */
    private boolean isGsmPhone() {
        boolean isGsm = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isGsm = false;
            }
        }
        return isGsm;
    }

    /**
     * Tints used by applyThemeColors and the shuffle and repeat updates; both start with the same
     * value until the theme or the toolbar swatch sets them.
     */
    private int normalColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;

    /**
     * With -1 the primary colour of the toolbar theme becomes normalColor, which is left unchanged
     * when that attribute does not resolve; any other value is used directly. activeColor is the
     * theme's secondary colour derived from normalColor, or normalColor itself without a toolbar
     * theme. Play, pause, prev, next and the text views get normalColor; shuffle and repeat get
     * activeColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRef = ThemeUtils.resolveResourceId(this, id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.attr.toolbar_theme);
            if (themeRef != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeRef));
                normalColor = color;
            }
        } else {
            normalColor = color;
        }

        // activeColor starts equal to normalColor so the indicators still get a tint when no
        // toolbar theme resolves.
        activeColor = normalColor;
        int themeRef = ThemeUtils.resolveResourceId(this, id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.attr.toolbar_theme);
        if (themeRef != 0) {
            activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeRef), normalColor);
        }

        ImageView playButton = (ImageView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        TextView currentTime = (TextView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }

        ImageView prevButton = (ImageView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // Update button colors
        ImageView shuffleButton = (ImageView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument;
     * cancelListener covers closing the dialog without a button.
     */
    private void showPermissionDialog(final String message, final android.content.DialogInterface.OnClickListener listener,
                                      final android.content.DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio280389.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Reuses one Toast object, updating its text before each show; null or empty messages show
     * nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toastObject == null) {
                toastObject = android.widget.Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toastObject != null) {
                toastObject.setText(message);
                toastObject.show();
            }
        }
    }

	/**
	 * Checks then delegates. It needs mounted external storage, a playlist, a valid index and a
	 * non-live item, and for TYPE_RINGTONE a device with telephony; each failure shows a long
	 * toast and returns. On success SetRingtoneService is started with the item, the playlist
	 * folder and the type, and its broadcasts go to SetRingtoneReceiver.
	 */
	private void setAsRingtone(final int index, final int ringtoneType) {
		// Make sure external storage is available
		String state = Environment.getExternalStorageState();
		// The storage check comes first, so even a bad index reports missing storage while the
		// card is unmounted.
		if (Environment.MEDIA_MOUNTED.equals(state) == false) {
			android.widget.Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), android.widget.Toast.LENGTH_LONG).show();
			return;
		}

		// Attempt to set as ringtone
		final Playlist playlist = currentPlaylist;
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					android.widget.Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), android.widget.Toast.LENGTH_LONG).show();
					return;

				} else if (isGsmPhone() == false && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
					android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				// Could not get selected item
				android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
			}

		} else {
			// The playlist is null
			android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to string resources for the toasts; any other type
	 * throws IllegalArgumentException, so callers must pass one of these three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case android.media.RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case android.media.RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case android.media.RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Layout hook supplied to the base activity; audio_main must hold the music_controls stub and
	 * the recycler used in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}	

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio280389_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Passes this activity and the "material" key to the shared static helper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
	}

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Builds the screen: inflates the controls stub, wires the buttons, sets up the list, restores
	 * saved state, then either builds the playlist from resources or starts a load, and finally
	 * loads the ad and applies the theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call AndromoActivity.onCreate()
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio280389_activity_title);

		// Setup the music controls
		ViewStub musicControls = (ViewStub) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.music_controls);
		// setInflatedId(-1) leaves the inflated controls with the id from their own layout; if
		// inflation yields no view the stub is hidden.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(-1);
			View controlsView = musicControls.inflate();
			if (controlsView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// Find buttons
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
		ImageButton prevButton = (ImageButton) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
        ImageButton shuffleButton = (ImageButton) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Playlist
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the recycler's own size, so it can skip relayout of itself when the
		// adapter changes.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = AppDefaults.getDefaultTitleId(this);
        }

        // A local hides the field here: it is also true when a fetch was pending, while the field
        // keeps only the saved dialog flag, and either one forces a fresh load below.
        boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The saved title text is shown again at once, before the service is bound.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Setup the playlist
		pendingRefresh = false;
		// When the manager is not already working, the playlist source is decided here; otherwise
		// a load started earlier is still running and its broadcast will deliver the playlist.
		if (Audio280389_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio280389_track_types, R.array.Audio280389_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A max age of 0 is passed while track info is showing or was being fetched;
                // otherwise 86,400,000 ms, which is 24 × 3600 × 1000, one day.
                long cacheExpirationMillis = (this.showingTrackInfo || showingTrackInfo) ? 0L : 86400000L;
                startPlaylistLoad(cacheExpirationMillis);
            } else {
                // A non-expandable list is built directly from the four resource arrays with the
                // stored modes, and the adapter is attached at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio280389/playlist_762122_643747_280389";
                builder = builder.fromResources(this, R.array.Audio280389_track_files, R.array.Audio280389_track_titles,  R.array.Audio280389_track_descriptions, R.array.Audio280389_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                currentPlaylist = builder.build();

                setupRecyclerAdapter();
            }

        } else {
			// First start while the playlist is being loaded
			if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio280389_track_types, R.array.Audio280389_track_files);
                refreshNeeded = playlistExpandable;
			}

			// If we are expanding it
			if (Audio280389_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

        // Hardware volume keys control the music stream
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		// Load the banner ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the rotation in displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

		// Apply theme colors
		applyThemeColors(-1);
	}

    /**
     * Loads the content ad again into the same layout once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Binds AudioService with BIND_AUTO_CREATE and registers the service, ringtone and playlist
	 * receivers. Each receiver is registered only when its field is null, and onStop unregisters
	 * it and nulls the field again, so start and stop stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service
		if (serviceBound == false && serviceStarting == false) {
			serviceStarting = true;
            Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START", null, this, AudioService.class);
			intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Register the service receiver
        if (serviceReceiver == null) {
			// Register to receive service events
			IntentFilter intentFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, intentFilter);
            }
		}
        if (ringtoneReceiver == null) {
        	// Register to receive ringtone events
			IntentFilter intentFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
			// Register to receive playlist manager events
			IntentFilter intentFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
		}
		// Runs before the service connects, so the seek bar is normally disabled here;
		// onServiceConnected calls it again once playerService is set.
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list position and the player state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

        savePlaylistState();
        retainingConfig = false;
	}

	/**
	 * Marks a configuration change; the flag lasts until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Indicate we are retaining our non-config instance
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog, refresh and title state; every key must match a read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is shown;
        // otherwise the last stored value stays out of the bundle.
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

        // Save the refresh animation state and refresh needed flag
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * After returning from the stopped state, expandable playlists follow the manager's stored
	 * status: EXPANDED starts a new expansion and SAVED reloads the file with the one-day max age.
	 */
	@Override
	protected void onRestart() {
		// We are being re-activated 
        super.onRestart();

		// Expand/load the playlist if needed
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio280389_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// The playlist needs to be re-expanded
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // The playlist needs to be reloaded
                startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Tears down in this order: save the playlist, cancel the cache sync, unbind the service,
	 * unregister the receivers, clear view references, stop the spinner.
	 */
	@Override
	protected void onStop() {
		// Call AndromoActivity.onStop()
		super.onStop();

		// Save playlist to file if it needs expanding on refresh or startup
		if (playlistExpandable && Audio280389_PlaylistManager.isSaving(this) == false) {
            savePlaylistToFile();
        }

        // Cancel the cache sync
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
			// serviceStarting is cleared too so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// Unregister from receiving service events
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
		// Unregister from receiving set ringtone events
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
		// Unregister from receiving playlist manager events
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// Clear view references
		titleText = null;
		// A null titleText makes the next updateSeekBar write the service's now-playing text into
		// the title.
		seekBar = null;

		// Stop spinning the progress icon
		stopRefreshAnimation();
	}

    /**
     * Cancels a running info fetch and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        playerService = null;
    }

	/**
	 * A colour of -1 leaves the controls background unchanged; the action bar colour goes to
	 * applyThemeColors, where -1 means the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int actionbarColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(actionbarColor);
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

    private int displayRotation = -1;



	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the position saved by savePlaylistState, 0 when none is stored.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}

		// Setup recycler view
		if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_audio280389));
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// A pending refresh plays track 0 when the service is stopped, or paused on a different
		// playlist; it is cleared once both playlist and service existed, whether or not playback
		// started.
		if (pendingRefresh && currentPlaylist != null && playerService != null) {
			boolean isSamePlaylist = currentPlaylist.isSameAs(playerService.getPlaylist());
			if (playerService.isStopped()||(playerService.isPaused() && isSamePlaylist == false)) {
				playTrackAt(0);
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Each entry uses its action code as the group id and the track index as the item id, which
	 * onContextItemSelected reads back. Only the track info entry needs a non-null item; the sound
	 * and share entries are added for any valid index.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int selectedIndex) {
		Playlist playlist = currentPlaylist;
		if (playlist != null && playlist.isValidIndex(selectedIndex)) {
			AudioItem selectedItem = playlist.getItem(selectedIndex);
			if (selectedItem != null) {
				// Header is track title
				menu.setHeaderTitle(selectedItem.title);

				// Track info
                menu.add(CONTEXT_MENU_TRACK_INFO, selectedIndex, 0, R.string.audio_context_menu_track_info);

            } else {
				// Header is track
				menu.setHeaderTitle(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.string.audio_context_menu_title);
			}

			// Ringtone menu
            if (ringtoneEnabled && isGsmPhone()) {
                menu.add(CONTEXT_MENU_SET_AS_RINGTONE, selectedIndex, 0, R.string.audio_context_menu_ringtone);
            }

			// Notification menu
			if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
            }

			// Alarm menu
			if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_AS_ALARM, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

			// Share
			if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, selectedIndex, 0, R.string.audio_context_menu_share);
            }
		}
	}

	/**
	 * Marks index as current, hands the local playlist to the service and starts the play action
	 * with TRACK_INDEX. If the service is not bound yet, the same intent also binds it so
	 * onServiceConnected refreshes the UI; otherwise the seek bar is updated at once.
	 */
	private void playTrackAt(final int index) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}

        // The track is read from the adapter, so nothing plays when the adapter or the service is
        // missing, although the local current index has already moved.
        final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && playerService != null) {
            playerService.setPlaylist(currentPlaylist);
            // startIndex 0 and autoPlay off are set before every service command in this file.
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next updateSeekBar writes the new now-playing text.
            titleText = null;

            if (serviceBound == false) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Long press displays a context menu
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	
    	// Item id carries the track index and group id carries the action, as set up in
    	// onCreateTrackContextMenu. An id of -1 goes straight to the base class.
    	boolean handled = false;
        Intent intent = null;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Each sound action first needs the system write-settings grant on API 23 and up,
                // then storage permission; requestWriteSettings resumes through onActivityResult
                // into requestStoragePermission.
                case CONTEXT_MENU_SET_AS_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermission(CONTEXT_MENU_SET_AS_RINGTONE, index);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_SET_AS_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_SET_AS_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermission(CONTEXT_MENU_SET_AS_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_SET_AS_NOTIFICATION, index);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_SET_AS_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermission(CONTEXT_MENU_SET_AS_ALARM, index);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_SET_AS_ALARM, index);
                        }
                    }
                    handled = true;
                    break;

                // Shares the label of the long-pressed track as plain text; missing item or
                // playlist gives an error toast and no share sheet.
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        if (currentPlaylist != null) {
                            AudioItem selectedItem = currentPlaylist.getItem(index);
                            if (selectedItem != null) {
                                String nowPlayingText = getNowPlayingLabel(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppDefaults.getTitle(this, defaultTitleId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                // Could not get selected item
                                android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // The playlist is null
                            android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog then starts
                // the fetch for pendingItem.
                case CONTEXT_MENU_TRACK_INFO:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null) {
                            // The track info is fetched when the progress dialog is prepared
                            pendingItem = selectedItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    handled = true;
                    break;

                // Downloads through the bound cache service when present, or starts
                // AudioCacheService with AUTOPLAY true; live or non-cacheable items are ignored
                // but still reported as handled.
                case CONTEXT_MENU_PLAY_AFTER_DOWNLOADING:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable() && selectedItem.type.isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);

                            } else {
                                intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                // Same checks as play-after-download, with autoplay false on both paths.
                case CONTEXT_MENU_DOWNLOAD:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable() && selectedItem.type.isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);

                            } else {
                                intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // If the item is the one loaded in the service, the player seeks to 0 and the
                // cache progress is reset when the cache service exists; otherwise only the cache
                // record is reset, which needs the cache service. The list is redrawn only when
                // something was cleared.
                case CONTEXT_MENU_CLEAR_PROGRESS:
                {
                    final Playlist playlist = currentPlaylist;
                    if (playlist != null && playerService != null) {
                        boolean clearProgress = false;
                        if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            clearProgress = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            clearProgress = true;
                        }
                        if (clearProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Deletes through the bound cache service, or starts its DELETE action with the
                // URI when unbound.
                case CONTEXT_MENU_DELETE_DOWNLOAD:
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);

                            } else {
                                intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Code 15 is handled the same as play.
                case CONTEXT_MENU_PLAY:
                case 15:
                    // Start the service player
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause and stop act only when the service holds this playlist and index is its
                // current track.
                case CONTEXT_MENU_PAUSE:
                {
                    final Playlist playlist = currentPlaylist;
                    if (playerService != null && playlist != null
                            && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);

                        // Pause the service player
                        intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }

                case CONTEXT_MENU_STOP:
                {
                    final Playlist playlist = currentPlaylist;
                    if (playerService != null && playlist != null
                            && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);

                        // Stop the service player
                        intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }

                // Codes not listed here go to the base class.
                default:
                    // Unknown menu item
                    handled = super.onContextItemSelected(item);

            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(final int position) {

        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


	/**
	 * Updates the seek bar and position indicator
	 */
	private void updateSeekBar() {
		// Looks up the seek bar again on each call since onStop clears it. It stays disabled
		// unless the service holds this activity's playlist. When the service is prepared, max
		// becomes the duration, position, times and title are refreshed, and the one-second
		// updater starts while playing. Each call installs a fresh change listener.
		seekBar = (SeekBar) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.seekbar);
		if (seekBar != null) {
			if (playerService == null || isPlayingCurrentPlaylist() == false) {
				seekBar.setEnabled(false);

			} else {
				seekBar.setEnabled(true);
				if (playerService.isPrepared()) {
					seekBar.setMax(playerService.getDuration());
					if (titleText == null) {
						setTrackTitleText(playerService.getNowPlayingText());
					}
					int position = playerService.getPosition();
					// -1 means no position, so the bar resets to 0 and the label shows 0:00; a -1
					// duration likewise shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = playerService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// setProgress calls from the updater arrive with fromUser false, so only
						// drags seek and the polling never feeds back into seekTo.
						if (fromUser) {
							if (playerService != null) {
								// Set the playing position
								if (isPlayingCurrentPlaylist()) {
									playerService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar activity) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar activity) {
					}
				});
                // Play/pause visibility is synced only when the bar is enabled.
                updatePlayPauseButtons(playerService.isPlaying());
            }
		}
	}

    /**
     * True only when the service holds a playlist with the same tracks as the local one; most UI
     * updates and the service receiver check this first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return playerService != null && currentPlaylist != null && currentPlaylist.isSameAs(playerService.getPlaylist());
    }

	/**
	 * Exactly one of play and pause is visible. Pause shows only when asked for and the service
	 * holds this playlist, so while another list plays this screen shows play.
	 */
	private void updatePlayPauseButtons(boolean showingPause) {

        showingPause = showingPause && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.play);	
		}
		if (playButton != null) {
			if (showingPause) {
				playButton.setVisibility(View.GONE);
	    	} else {
	        	playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.pause);	
		}
		if (pauseButton != null) {
			if (showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
	    	} else {
	    		pauseButton.setVisibility(View.GONE);
			}
		}
	} 

	/**
	 * statusText is updated even when the view is missing, so the text is still saved with the
	 * instance state.
	 */
	private void setTrackTitleText(String trackTitle) {
		statusText = trackTitle;
		if (titleText == null) {
			titleText = (TextView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.track_title);	
		}
		if (titleText != null) {
			titleText.setText(trackTitle);
		}
	} 

	private void setCurrentTimeText(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

    /**
     * Takes the service from the binder's reference, then reconciles playlists. A non-empty
     * service list with the same tracks replaces the local instance, keeping the service's
     * position and state; an empty or missing service list is replaced by the local one; a service
     * list with other tracks is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Get the service from the binder
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

            updateSeekBar();

            // A paused player stops the time label blinking.
            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.stop();
                }
            }

            if (currentPlaylist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        playerService.startIndex = 0;

                        // Keep current player state from service
                        playerService.setAutoPlay(false);

                        // Update the UI Adapter (including selected items)
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(currentPlaylist);
                    playerService.startIndex = 0;

                    // Keep current player state from service
                    playerService.setAutoPlay(false);
                }

                // Autoplay if refresh was pending
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }

            }

            // Update shuffle mode icon
            updateShuffleIcon(getShuffleMode());

            // Update repeat mode icon
            updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; playerService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

    /**
     * Selects the cache file for this playlist as soon as the service connects; a disconnect
     * clears the bound flag and the query task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("Audio280389_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheQuery = null;
		}
	};

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * service gives for it.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Below API 23 the write-settings permission is granted at install, so the check passes.
	 */
	private boolean canWriteSystemSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
		    return Settings.System.canWrite(this);
		} else {
			// Older devices grant write permission at installation
			return true;
		}
	}

	/**
	 * Kept apart from the context-menu codes so onActivityResult can recognise the settings
	 * screen.
	 */
	private final static int CHANGE_SYSTEM_SETTINGS_REQUEST_CODE = 50;

    /**
     * Shows an explanation dialog and on OK opens the system write-settings screen for this
     * package; the return lands in onActivityResult, which resumes with the stored code and index.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showPermissionDialog(getString(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                switch (which) {
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));
                        startActivityForResult(intent, CHANGE_SYSTEM_SETTINGS_REQUEST_CODE);
                        break;
                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Resumes the pending action only if the grant was given and both pending fields are set;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHANGE_SYSTEM_SETTINGS_REQUEST_CODE) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches on the request code and uses pendingItemIndex for the track; an empty
     * grantResults array, as for an interrupted request, runs nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pending request data
        pendingRequestCode = -1;
        // Cleared after every result, including codes handed to the base class.
        pendingItemIndex = -1;
    }

	/**
	 * Background pass that reconciles cache records with files and the player. A record marked
	 * downloaded is unmarked when caching is off or its file is missing, queued items start
	 * downloading when auto-download is on, stale PLAYING or STREAMING records become STOPPED, and
	 * the current track gets the live state. It returns whether any record changed, so
	 * onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, since doInBackground dereferences it at once.
         */
        Audio280389 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refreshTracks = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean cacheItems = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.playerService != null) {

                    // Get the state of the current track
                    boolean isCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.playerService.getPlaylist());
                    // When the service plays another list, the empty item is used for comparison
                    // so no row is taken as the current track.
                    AudioItem currentItem = isCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.currentPlaylist.size();
                    // Cancellation is checked on every iteration, so cancel(true) in onStop ends
                    // the loop early.
                    for (int index = 0; index < trackCount && isCancelled() == false; index++) {

                        // Get the track item
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            // Update stored cache items if needed
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // If item should not be kept, mark it as not downloaded
                                if (cacheItem.downloaded && (cacheItems && activity.isCachedFileAvailable(uri)) == false) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    refreshTracks = true;
                                }

                                // If auto-download is enabled and the item should be downloaded
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && item.type.isLiveStream() == false) {

                                        // Download the item
                                        activity.cacheService.download(item.uri, false, false);
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {

                                    // Not the current track
                                    if (isCurrentPlaylist == false || isCurrentTrack == false) {

                                        // Set the track state to stopped
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshTracks = true;
                                    }
                                }

                            }

                            // If this is the current track
                            if (isCurrentPlaylist && isCurrentTrack) {

                                // Update cache item with current state info if needed
                                CacheItem.CacheState state = null;
                                // Playing and streaming maps to STREAMING, playing otherwise to
                                // PLAYING, paused to PAUSED; any other state leaves the record
                                // unchanged.
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    activity.cacheService.setStatus(uri, state);
                                    refreshTracks = true;
                                }
                            }
                        }
                    }

                } else {

                    // Ensure all items that should be cached are cached
                    int trackCount = activity.currentPlaylist.size();
                    // Without a service only the downloaded flags are reconciled.
                    for (int index = 0; index < trackCount && isCancelled() == false; index++) {

                        // Get the track item
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            // If item should not be kept, mark it as not downloaded
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && (cacheItems && activity.isCachedFileAvailable(uri)) == false) {
                                activity.cacheService.setDownloaded(uri, false);
                                refreshTracks = true;
                            }
                        }
                    }
                }

            }
            return new Boolean(refreshTracks);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshTracks = (Boolean) result;
            // Redraws only when the task was not cancelled and some record changed.
            if (isCancelled() == false && refreshTracks && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the service. When the service already holds a different playlist
     * with the same tracks, the service's current track position is carried over first. Whenever
     * both the service and the playlist are non-null, the service ends up with this playlist and
     * startIndex 0, even when the service had no playlist.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (playerService != null && playlist != null) {

            // Get the playlist currently loaded in the player
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.checkConsistency();

                // Compared with currentPlaylist; both callers in this file pass currentPlaylist
                // itself.
                if (servicePlaylist.isEqualTo(currentPlaylist) == false) {

                    // Only sync playlists with the same tracks
                    if (servicePlaylist.isSameAs(playlist) == false) {
                        return;
                    }

                    // Get track currently playing in the player
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise that item is looked up in the new
                    // list, first as an item and then by URI. For example index 3 holds X while
                    // the service plays Y; Y found at 5 makes 5 current.
                    if (currentIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(currentIndex), playerService.getCurrentItem()) == false) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves its current track unchanged.
                    if (playlist.isValidIndex(currentIndex)) {

                        // Set the new playlist's current track to the existing track
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // Ensure the player states are in sync
                playlist.playbackState = playerService.getPlaybackState();
            }

            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
        }
    }

    /**
     * Receives the manager's results on the main thread and swaps in the new playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// syncPlaylists and the modes are read before currentPlaylist is replaced, since the
			// sync test compares the service list with the old local list.
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Check if we also need to sync the playlists (before changing current playlist)
				boolean syncPlaylists = (playerService != null && (playerService.getPlaylist() == null ||
						playerService.getPlaylist().isSameAs(currentPlaylist)));

				// Get the playback states to copy to new playlist (before changing current playlist)
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the PlaylistManager's playlist (may be new if loaded from file)
				Playlist newPlaylist = Audio280389_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					// The stored modes override whatever the loaded file held.
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

					setupRecyclerAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The freshly loaded list is written back at once, with the current modes.
					savePlaylistToFile();

                    // Update the service playlist if needed
                    if (syncPlaylists) {
                        playerService.setPlaylist(currentPlaylist);
                        playerService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused player of this list stops the time label blinking.
                    if (playerService != null && isPlayingCurrentPlaylist()
                            && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                    }
				}

            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// Load the playlist from the resources
				expandPlaylist();

            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Check if we also need to sync the playlists (before changing current playlist)
				boolean syncPlaylists = (playerService != null && (playerService.getPlaylist() == null ||
						playerService.getPlaylist().isSameAs(currentPlaylist)));

				// Get the playback states to copy to new playlist (before changing current playlist)
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the PlaylistManager's playlist
				Playlist newPlaylist = Audio280389_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					// Same handling as a load, but the file is not saved again here, since the
					// expand request already asked for saving.
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

					setupRecyclerAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

                    // Update the service playlist if needed
                    if (syncPlaylists) {
                        playerService.setPlaylist(currentPlaylist);
                        playerService.startIndex = 0;
                    }

				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();

            } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280389.PlaylistManager.broadcast.ERROR".equals(action)) {

				// Get the error type
				String statusString = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");
				// valueOf throws IllegalArgumentException on an unknown status name; only
				// ERROR_EXPANDING stops the spinner.
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
							
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Hands the local playlist to the service before every play, starting at its current
        // index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (playerService != null) {
                final Playlist playlist = currentPlaylist;
                playerService.setPlaylist(playlist);
                playerService.startIndex = 0;
                Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());

                playIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (playerService != null) {
                Intent pauseIntent = new Intent(playerService.getPauseAction(),
                        null, this, playerService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
            }
        } else if (id == R.id.prev) {
            // If the service is playing this playlist, go to the previous track
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
            } else {
                // Otherwise, go to the previous track in the list
                if (currentPlaylist != null) {
                    currentPlaylist.previous();

                    // Update the UI Adapter (including selected items)
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // If the service is playing this playlist, go to the next track
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
            } else {
                // Otherwise, go to the next track in the list
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    // Update the UI Adapter (including selected items)
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
            }
        }
    }

	/**
	 * Inflates the options, then either pins share as an icon action or removes it, and keeps the
	 * refresh item only when the playlist can be refreshed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.menu.audio_list_options_menu, menu);

        // Show the share item as an action
        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            // Remove it so it appears only as a sub-item of the overflow menu
            menu.removeItem(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.share);

        }

        // The refresh item is kept in refreshItem so the spinner methods can swap its action view.
        if (refreshNeeded) {
			refreshItem = menu.findItem(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
		} else {
            refreshItem = null;

			// The playlist cannot be refreshed
			menu.removeItem(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Shuffle items leave handled false and so also reach the base class; the result is true when
	 * either side handled the item.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		boolean handled = false;
		switch (item.getItemId()) { 

			case id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.shuffle_mode:
				// This menu doesn't do anything
				break;
				
			case id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.shuffle_mode_on:				
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.repeat_mode:
				// This menu doesn't do anything
				break;
        			
			// Repeat choices act only when a local playlist exists.
			case id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
				break;
				
			case id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.repeat_mode_off:
				if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
				}
				break;
				
			case id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.repeat_mode_single:
				if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
				}
				break;
				
			// This item always answers with the no_current_track toast.
			case id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.goto_current_track:
				android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			// Saves the list position, then starts a new expansion with the spinner.
			case id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.refresh:
        		savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
        		handled = true;
				break;

			case id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.stop:
				if (playerService != null) { 
					intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
		            startService(intent); 
	            }
	            handled = true;
			    break;

            // With a prepared service, the text is its now-playing text formatted into
            // listening_to, skipped when empty or equal to no_track, plus the current URI; without
            // one, the label of the local current item; as a last resort the default title.
            case id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.share:
            {
                String nowPlayingText = "";
                if (playerService != null && playerService.isPrepared() == true) {

                    // Get the now playing text
                    String serviceText = playerService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && serviceText.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }

                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {

                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }

                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingLabel(currentPlaylist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppDefaults.getTitle(this, defaultTitleId));
                }

                // Share the now-playing text
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
		}

        if (handled == false && super.onOptionsItemSelected(item) == false) {
			return false;
		}
		return true;
	} 
	
	/**
	 * Checks the submenu item that matches the stored modes, SEQUENTIAL for off and anything else
	 * for on, OFF, ONE_TRACK or ALL_TRACKS for repeat.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
			int menuItemId = id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.shuffle_mode_off;
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				menuItemId = id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.shuffle_mode_off;
				
			} else {
				menuItemId = id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.shuffle_mode_on;
			}
			
			if (shuffleSubmenu != null) {
				MenuItem menuItem = shuffleSubmenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();
			int menuItemId = id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.repeat_mode_off;
			Playlist.RepeatMode repeatMode = getRepeatMode();
			
			if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
				menuItemId = id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.repeat_mode_single;
				
			} else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
				menuItemId = id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.repeat_mode_all;
			}
			
			if (repeatSubmenu != null) {
				MenuItem menuItem = repeatSubmenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
	 * preferences where setupRecyclerAdapter reads it, plus playback state and current track when
	 * a playlist exists.
	 */
	private void savePlaylistState() {

        if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {					
					editor.putInt("listIndex", listIndex);
					if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
				}
			}
		}
	}

	/**
	 * Ignores every service broadcast unless the service holds this activity's playlist, so events
	 * for another list leave this screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {

				if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");
                    intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name makes valueOf throw.
                    AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stateName);
                    switch (serviceState) {
                        case Playing:
                            // Update the playing indicator
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            if (progressBlinker != null) {
                                if (currentTimeText != null) {
                                    progressBlinker.start();
                                    currentTimeText.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.stop();
                            }
                            break;

                        case Preparing:
                            if (playerService != null) {
                                setTrackTitleText(playerService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null) {
                                if (currentTimeText != null) {
                                    progressBlinker.start();
                                    currentTimeText.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // A stop resets the bar and time, shows play, and blanks the title unless
                        // it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);    // Reset seeker bar
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null) {
                                if (currentTimeText != null) {
                                    progressBlinker.start();
                                    currentTimeText.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitleText("");
                            }
                            break;

                        default:
                            // Ignore other states
                            break;
                    }
                    // Update the UI Adapter (including selected items)
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the list so row indicators follow the service.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track; while stopped, any other text blanks the title
                    // unless it already shows no_track.
                    String nowPlayingText = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);

                    } else if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitleText(nowPlayingText);

                } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR".equals(action)) {
                    // Playback errors replace the title with the service's message.
                    String errorMessage = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Builds each dialog once until removeDialog; the contents are filled in onPrepareDialog,
	 * which runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

            case DIALOG_TRACK_INFO:

                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio280389.this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // recording the scroll position and onPrepareDialog stops filling
                                // the view.
                                Audio280389.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio280389.this.showingTrackInfo = false;
                            }
                        });
                return builder.create();

            case DIALOG_TRACK_INFO_PROGRESS:
                // Cancelling stops the fetch only when a task exists, and then removes the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The view is filled only while the flag is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView itemText = (TextView) trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.title_text);
                    if (itemText != null) {
                        // An empty title falls back to track_has_no_title.
                        String itemTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        itemText.setText(itemTitle);
                    }
                    // Each field follows the same pattern: heading, divider and text show only for
                    // a non-empty value and are hidden otherwise. showTrackInfo sets artist, album
                    // and year to empty strings, so those rows stay hidden after a fetch.
                    View trackInfo = trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.artist_heading);
                    View trackInfo2 = trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                        if (trackInfo2 != null) {
                            trackInfo2.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }
                        if (trackInfo2 != null) {
                            trackInfo2.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    trackInfo = trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.album_heading);
                    trackInfo2 = trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                        if (trackInfo2 != null) {
                            trackInfo2.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }
                        if (trackInfo2 != null) {
                            trackInfo2.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    trackInfo = trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.year_heading);
                    trackInfo2 = trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                        if (trackInfo2 != null) {
                            trackInfo2.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }
                        if (trackInfo2 != null) {
                            trackInfo2.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    trackInfo = trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.shoutcast_heading);
                    trackInfo2 = trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.shoutcast_line);
                    TextView description2Text = (TextView) trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                        if (trackInfo2 != null) {
                            trackInfo2.setVisibility(View.VISIBLE);
                        }
                        if (description2Text != null) {
                            description2Text.setText(trackInfoShoutcast);
                            description2Text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }
                        if (trackInfo2 != null) {
                            trackInfo2.setVisibility(View.GONE);
                        }
                        if (description2Text != null) {
                            description2Text.setVisibility(View.GONE);
                        }
                    }
                    trackInfo = trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.description_heading);
                    trackInfo2 = trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                        if (trackInfo2 != null) {
                            trackInfo2.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out and
                                // the view has its full height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfo != null) {
                            trackInfo.setVisibility(View.GONE);
                        }
                        if (trackInfo2 != null) {
                            trackInfo2.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Preparing the progress dialog starts the fetch. Live streams use StreamInfoTask
            // unless isNewHtml rules the URI out, assets are opened from the playlist folder, and
            // other items use ItemInfoTask; each task is stored in infoTask so the cancel listener
            // can stop it.
            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Audio280389_StreamInfoDialogListener(this, item));
                            infoTask = task;
                            task.execute(new String[]{item.uri});

                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoResultListener callback = new TrackInfoResultListener(this, item);

                        // Check if it is a local file or Asset
                        if (item.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                // A non-empty folder is prefixed: folder "tracks" and URI "a.mp3"
                                // open "tracks/a.mp3".
                                String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leads to the catch below.
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{assetDescriptor});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is dropped and
                                // the info dialog shows the item's own title and description.
                                e.printStackTrace();

                                // Could not open the asset
                                infoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoResetTask(this, item));
                                }
                            }
                        } else {
                            ItemInfoTask task = new ItemInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    // Without a pending item there is nothing to fetch, so the dialog is removed
                    // right away with an error toast.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio280389_TrackInfoErrorTask(this));
                    }
                }
                break;

        }
    }

}
