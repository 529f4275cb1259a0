/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService with play, pause,
 * previous, next, shuffle, repeat and seek controls. onCreate either builds the playlist straight
 * from resource arrays or, when it is expandable, asks Audio280396_PlaylistManager to load or
 * expand it; PlaylistManagerReceiver takes the result and passes it to the service through
 * syncServicePlaylist. onStart binds the audio service and registers three broadcast receivers,
 * and onStop unbinds and unregisters them; service broadcasts keep the seek bar, times and title
 * up to date. Long-press menus lead to ringtone setting behind write-settings and storage
 * permission checks, sharing, cache actions and a track-info dialog filled by background tasks.
 * Shuffle and repeat choices are kept in shared preferences and read back wherever the current
 * mode is needed.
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

// Activity untuk daftar putar audio beserta kontrol pemutarnya
public class Audio280396 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener,
		TrackListAdapter.TrackMenuListener
{
	// Konstanta
	private static final String PLAYLIST_FILENAME = "Audio280396_playlist.json";
	/**
	 * Cache file name that cacheConnection passes to AudioCacheService.selectCache as soon as the
	 * cache service connects, so every cache call afterwards works on this activity's cache.
	 */
	private static final String CACHE_FILENAME = "Audio280396_cache.dat";
	/**
	 * Id set on the playlist builders in both onCreate and expandPlaylist, so lists built from
	 * resources and lists built for expansion carry the same id.
	 */
	private static final String PLAYLIST_KEY = "Audio280396/playlist_762122_643747_280396";
	/**
	 * Keys in getAppPreferences that hold the enum name() of the shuffle and repeat modes; the
	 * readers turn the stored string back into the enum with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * 24 × 60 × 60 × 1000 ms, the max age passed to requestPlaylistLoad on a normal start and in
	 * onRestart; onCreate passes 0 instead while track info is shown or being fetched.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showing
	 * the waiting dialog is what starts a track-info fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

	/** Request code when we request permission to write system settings. */
	private static final int REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONES = 50;

	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	// Variabel
	private int swatchColor;
	/**
	 * Last text put into the track title. onSaveInstanceState keeps it, and the Stopped and
	 * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string before blanking the
	 * title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared only by cacheConnection's callbacks.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop so a background pass does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset while the dialog is showing.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info text; saved with the instance state and applied by
	 * a posted scrollTo when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track-info dialog. A null or empty field hides its heading, divider line
	 * and text in onPrepareDialog. All of them are saved and restored with the instance state so
	 * the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the waiting dialog is up. It is saved as
	 * GettingTrackInfo, and a restored value makes onCreate treat track info as pending.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch task; cancelled when the waiting dialog is cancelled or the activity is
	 * destroyed, and cleared when showTrackInfo runs.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri that canQueryShoutcast refuses to query again; saved as LastBad7Html. Declared volatile,
	 * so a write from another thread is visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from the
	 * resource arrays; decides whether onStop saves the list and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next chance to sync with the service (onServiceConnected or refreshTrackList)
	 * starts track 0; onCreate resets it to false.
	 */
	private boolean reloadPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	/**
	 * Refresh action item, or null before the menu exists or when needRefreshAction removed it;
	 * startRefreshSpin uses the null case to defer the spinner.
	 */
	private MenuItem menuRefresh;
	/**
	 * Records that the refresh spinner should start once the menu is created; saved with the
	 * instance state so a spin in progress survives recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the result dialog is requested until its OK button or cancel clears it;
	 * onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown by the list. It may be swapped for the service's own instance in
	 * onServiceConnected, or for the manager's list when PLAYLIST_LOADED or PLAYLIST_EXPANDED
	 * arrives.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoadTask cacheLoadTask;
	/**
	 * Views looked up lazily and cached; onStop nulls seekBar and trackTitleView so they are found
	 * again after the activity comes back.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves the default title.
	 */
	int defaultTitleId = -1;
	/**
	 * Pending ringtone request: the context-menu group (1, 2 or 3) and the track index. Both are
	 * -1 when nothing is pending, are set before a permission dialog or the settings screen, and
	 * are reset whichever way that ends.
	 */
	private int ringtoneRequestCode = -1;
	private int ringtonePosition = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once and reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Colors applied by applyColorTheme: themeColor tints the transport buttons, times and title,
	 * and the active state of the shuffle and repeat indicators; tintColor tints their inactive
	 * state.
	 */
	private int themeColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks; serviceBindRequested stops onStart and
	 * playTrack from binding a second time before the connection arrives. onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Switches that gate the ringtone, notification, alarm and share entries both when the context
	 * menu is built and when an entry is handled.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blink tick to alternate the current-time text between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Handler used to run UI operations on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display read in onCreate; stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Connection to AudioService, bound from onStart or playTrack and released in onStop.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is cast to ServiceBinder and the service object is taken from its
			// serviceRef; another binder type would throw ClassCastException.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBarState();
			// A service that is already paused makes the current time blink at once, matching what
			// the Paused broadcast does later.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				// A service holding a non-empty list keeps it; the activity adopts that instance
				// only when isSameAs matches. A service with no list, or an empty one, receives
				// the activity's list instead.
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.isSameAs(serviceList))
					{
						// After this assignment the activity and the service hold the same object,
						// so shuffle and index changes made here act on the list the service
						// plays.
						playlist = serviceList;
						// startIndex 0 and autoplay off hand the list over without starting
						// playback.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A reload that was waiting for the service starts from the first track now that
				// the service is connected.
				if (reloadPending)
				{
					playTrack(0);
					reloadPending = false;
				}
			}

			// Indicators are refreshed from the stored preferences, not from the service's list.
			updateModeButtons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Selecting the cache file right after connecting makes every later cacheService call
			// work on this activity's cache.
			cacheService.selectCache(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheLoadTask = null;
		}
	};

	// Makes the current time blink while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Each tick shows the text if it was hidden and hides it if it was shown;
				// stopBlinking forces it back to visible.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Re-posts itself every second through seekBar.postDelayed while the service reports playing,
	 * so the ticking stops by itself once playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					// A position of -1 means no position is known; the time text then shows 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. Title "Song" with artist "A", no album and year "1999"
	 * gives "Song (A, 1999)", then a space and the uri when hasUri is true. With no title, only
	 * the uri is used. The result is always wrapped in the listening_to string, even when empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String result = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Only the fields that are present go inside the brackets, joined by ", "; with
				// none present no brackets are added at all.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;
					title += ")";
				}

				result = title;

				if (audioItem.hasUri())
				{
					if (result.length() > 0)
						result += " ";
					result += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					result = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, result);
	}

	// Sets the ringtone once storage permission is available; the request code doubles as the menu group
	private void setRingtoneWithPermission(int requestCode, int position)
	{
		ringtoneRequestCode = requestCode;
		ringtonePosition = position;
		// Without storage permission nothing is set yet: the request either goes through an
		// explanation dialog first or is asked for directly, and the answer comes to
		// onRequestPermissionsResult with the same code and the saved ringtonePosition.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showDialogWithCallbacks(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Negative, any other button and cancel all clear the pending
								// request; only OK asks for the permission, passing the saved
								// code.
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										ringtoneRequestCode = -1;
										ringtonePosition = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio280396.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												ringtoneRequestCode);
										return;
									default:
										ringtoneRequestCode = -1;
										ringtonePosition = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								ringtoneRequestCode = -1;
								ringtonePosition = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}
		// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, so the alarm type is 4 while
		// its menu group is 3.
		switch (requestCode)
		{
			case 1:
				setRingtone(position, 1);
				break;
			case 2:
				setRingtone(position, 2);
				break;
			case 3:
				setRingtone(position, 4);
				break;
			default:
				break;
		}
		ringtoneRequestCode = -1;
		ringtonePosition = -1;
	}

	private void requestPlaylistLoad(long maxAgeMillis)
	{
		// Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the
		// MAX_AGE_MILLISECS extra; the outcome comes back to PlaylistManagerReceiver as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent loadIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.action.LOAD",
				null, this, Audio280396_PlaylistManager.class);
		loadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		loadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	// Fills the track info fields from the stream's Shoutcast metadata
	private void fillShoutcastTrackInfo(AudioItem audioItem, StreamMetadata info)
	{
		String shoutcastText;
		// StreamMetadata.empty() is compared by reference, so the shared empty marker used on
		// failure takes the plain branch.
		if (info != null && info != StreamMetadata.empty())
		{
			// With song title "X", the title becomes the item title, two line separators, then
			// "X"; an empty song title leaves the item title alone. A non-zero status reads as
			// online, zero as offline, followed by the listener, peak, max and bitrate lines.
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? audioItem.title + newline + newline + info.getSongTitle() : audioItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared so fields from an earlier item don't appear;
		// onPrepareDialog hides the empty sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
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
		pendingTrackInfoItem = null;
	}

	void showTrackInfo(final AudioItem audioItem, final StreamMetadata info)
	{
		// Called with the fetched metadata, or with StreamMetadata.empty when a stream is not
		// queried. The task and pending item are cleared at once, and the dialog work is posted
		// through handler, which was created with the activity, so it runs on that thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// removeDialog drops the waiting dialog's managed instance, so it is neither
					// shown again nor restored after recreation.
					removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
					fillShoutcastTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					canQueryShoutcast(audioItem.uri);
				}
			});
		}
	}

	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
	{
		// SEQUENTIAL resets the icon and uses tintColor; SHUFFLE keeps the current icon and uses
		// themeColor.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = themeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// The mode is set on both the activity's list and the service's list. The service list is
		// shuffled only when its order differs from the freshly shuffled activity list, so a
		// shared instance is not shuffled twice.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist outPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (outPlaylist != null)
		{
			outPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !outPlaylist.hasSameOrder(playlist) : true))
				outPlaylist.shuffle();
		}
		updateShuffleButton(shuffleMode);

		// Save the shuffle setting
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so the value is on disk before the next read by
				// getShuffleModeSetting.
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private void updateRepeatButton(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color;
			// OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in
			// themeColor, ALL_TRACKS the plain icon in themeColor.
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = themeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = themeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// The service gets the mode through its setter, while the activity's list has its field
		// set directly; the preference write below is what later reads depend on.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatButton(repeatMode);

		// Save the repeat setting
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private void showDialogWithCallbacks(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share clickListener, which tells them apart by the which argument;
		// cancelListener covers back presses and touches outside the dialog.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseVisibility(boolean playing)
	{
		// Play shows unless this activity's list is the one playing; pause shows in exactly the
		// opposite case, so when both buttons exist only one of them is visible.
		boolean playingThis = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playingThis)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playingThis)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	boolean isCachedFileAvailable(String uri)
	{
		// True only with a connected cache service, a non-empty uri and a file present at the path
		// the cache service reports for it.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	// A stream is only queried again if it didn't fail last time
	private boolean canQueryShoutcast(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		ringtoneRequestCode = requestCode;
		ringtonePosition = position;
		// Leads the user to the system write-settings screen for this package; the answer comes
		// back in onActivityResult, which retries setRingtoneWithPermission with the saved code
		// and position.
		showDialogWithCallbacks(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								ringtoneRequestCode = -1;
								ringtonePosition = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONES);
								return;
							default:
								ringtoneRequestCode = -1;
								ringtonePosition = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						ringtoneRequestCode = -1;
						ringtonePosition = -1;
					}
				});
	}

	// Hands a newly loaded playlist to the audio service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.checkConsistency();
				// If the service is not playing the activity's current list but plays one that
				// isSameAs the new list, the new list's index is moved to the service's current
				// track. A service playing an unrelated list is left untouched, not even given the
				// new list.
				if (!serviceList.isEqualTo(playlist))
				{
					if (!serviceList.isSameAs(newList))
						return;
					int cursor = serviceList.getCurrentIndex();
					// The service list's cursor is used only if its item matches the service's
					// current item; otherwise the current item is searched in the new list, first
					// with indexOf and then by uri.
					if (cursor == -1 || !AudioItem.areSame(serviceList.getItem(cursor), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							cursor = newList.indexOf(serviceItem);
							if (cursor == -1)
								cursor = newList.indexOfUri(serviceItem.uri);
						}
						else
							cursor = -1;
					}
					// A cursor of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newList.isValidIndex(cursor))
						newList.setCurrentIndex(cursor);
				}
				// The new list takes the service's playback state before being handed over.
				newList.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no list, in which case the new list is handed over
			// directly.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Lazily created with empty text; later calls only change the text and show it again.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyColorTheme(int textColor)
	{
		// -1 means no text color was supplied: the primary color of the toolbar theme is used, and
		// if that theme does not resolve, themeColor keeps its previous value.
		if (textColor == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
				themeColor = textColor;
			}
		}
		else
		{
			themeColor = textColor;
		}

		// tintColor starts as themeColor and becomes the theme's secondary color whenever a
		// toolbar theme resolves.
		tintColor = themeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(themeColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(themeColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(themeColor);
	}

	// ringtoneType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
	private void setRingtone(int position, int ringtoneType)
	{
		// Checks run in order: external storage mounted, playlist present, a valid item, not a
		// live stream, and for type 1 a phone radio. Each failure shows a long toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// Start the set ringtone service to set the ringtone in the background.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	private void playTrack(int index)
	{
		// Moves the activity's cursor, hands the list to the service and starts it with the play
		// action and TRACK_INDEX. Without a connection it also binds, and onServiceConnected then
		// runs updateSeekBarState in place of the call below.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
		// Nothing is sent unless the adapter has an item at index and a service reference exists;
		// the cursor move above happens regardless.
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
					index);
			startService(intent);

			// Invalidate the cached reference to the track title field
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBarState();
		}
	}

	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	private static String buildEventName()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int labelResId;
		// Only 1, 2 and 4 are accepted; any other value, including the menu group 3, throws
		// IllegalArgumentException.
		if (ringtoneType != 4)
		{
			switch (ringtoneType)
			{
				case 1:
					labelResId = R.string.ringtone;
					break;
				case 2:
					labelResId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
		{
			labelResId = R.string.alarm_sound;
		}
		return getString(labelResId);
	}

	private void setTrackTitle(String trackTitle)
	{
		// statusText is set even when the view can't be found, so the text still survives in the
		// saved state.
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private void expandPlaylist()
	{
		// Registers a playlist built with only id, source, modes and class name as the manager's
		// current playlist, then asks the manager to fill it from the four resource arrays and
		// save it to PLAYLIST_FILENAME. The result arrives as PLAYLIST_EXPANDED.
		Intent expandIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio280396_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleModeSetting();
		builder.repeatMode = getRepeatModeSetting();
		builder.className = getClass().getName();
		Audio280396_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio280396_track_files);
		expandIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio280396_track_titles);
		expandIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio280396_track_descriptions);
		expandIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio280396_track_types);
		expandIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		expandIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);

		// Show the refresh spinner while the playlist is being expanded
		startRefreshSpin();
	}

	private void refreshTrackList()
	{
		// Creates the adapter on first use and otherwise swaps the playlist into it, then scrolls
		// to the listIndex that savePlaybackPosition stored.
		if (trackList == null)
			return;
		if (trackList.getAdapter() == null)
			trackList.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio280396));
		else
		{
			TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (trackLayoutManager != null)
				trackLayoutManager.scrollToPosition(listIndex);
		}
		// A pending reload restarts at track 0 when the service is stopped, or when it is paused
		// on a different list; either way the flag is cleared.
		if (reloadPending && playlist != null && audioService != null)
		{
			boolean matches = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !matches)
			{
				playTrack(0);
			}
			reloadPending = false;
		}
	}

	private SharedPreferences getAppPreferences()
	{
		// Preferences file for the shuffle and repeat modes, separate from the per-activity file
		// used by getPreferences.
		return getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity",
				MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatModeSetting()
	{
		// The stored name is mapped back with valueOf; a missing key gives OFF. The fallback chain
		// runs only when prefs is null. A stored string that is no enum name makes valueOf throw
		// IllegalArgumentException.
		Playlist.RepeatMode resultRepeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
			resultRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));

		if (resultRepeatMode == null)
		{
			if (playlist != null)
				resultRepeatMode = playlist.repeatMode;
			else if (audioService != null)
				resultRepeatMode = audioService.getRepeatMode();
			else
				resultRepeatMode = Playlist.RepeatMode.OFF;
		}
		return resultRepeatMode;
	}

	private Playlist.ShuffleMode getShuffleModeSetting()
	{
		// Same scheme as the repeat setting: a missing key gives SEQUENTIAL, and the list, the
		// service and the default are consulted only when prefs is null.
		Playlist.ShuffleMode resultShuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
			resultShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (resultShuffleMode == null)
		{
			if (playlist != null)
				resultShuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				resultShuffleMode = audioService.getShuffleMode();
			else
				resultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return resultShuffleMode;
	}

	private void savePlaybackPosition()
	{
		if (trackLayoutManager == null) return;

		// Stores the first fully visible row (0 when none is) as listIndex for refreshTrackList,
		// plus the playback state and current index, in the activity's own preferences file.
		int position = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) position = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putInt("listIndex", position);
				if (playlist != null)
				{
					prefsEditor.putString("playerState", playlist.playbackState.name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// Gate used by the transport buttons, the seek bar and every service broadcast.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void stopBlinking()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSystemSettings()
	{
		// Before Android 6.0 no runtime grant is needed to write system settings, so the check
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
		// false.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshSpin()
	{
		boolean startWhenReady;
		// Puts a ProgressBar in the refresh item's place; before the menu exists it only records
		// the wish, and onCreateOptionsMenu calls back here once menuRefresh is found.
		if (menuRefresh != null)
		{
			MenuItemCompat.setActionView(menuRefresh, new ProgressBar(this));
			startWhenReady = false;
		}
		else
		{
			// The menu isn't there yet; start spinning once it is created
			startWhenReady = true;
		}
		startProgressWhenActionReady = startWhenReady;
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void stopRefreshSpin()
	{
		// Clears the pending flag too, so a menu created later does not start spinning.
		if (menuRefresh != null)
			MenuItemCompat.setActionView(menuRefresh, null);
		startProgressWhenActionReady = false;
	}

	private void updateSeekBarState()
	{
		// The bar is enabled only while the service plays this activity's list; then a prepared
		// service supplies max, position, times and title, and progressUpdater keeps ticking while
		// it plays.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is pulled from the service only when trackTitleView is null, which
					// playTrack and onStop use to mark the shown title as stale.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getPosition();
					String posString;
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						posString = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						posString = "0:00";
					}
					setCurrentTime(posString);
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total.
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// SeekBar listener - called when the user manually moves the seek bar position
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// If another list is playing, the time text still follows the drag but
							// no seek is sent.
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
		}
	}

	private void savePlaylistToFile()
	{
		Intent saveIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.action.SAVE",
				null, this, Audio280396_PlaylistManager.class);
		saveIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// The manager reads the list to save from its current playlist, so it must be set before
		// the service starts.
		Audio280396_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlinking()
	{
		if (blinkController != null)
			blinkController.start();
	}

	private void updateModeButtons()
	{
		updateShuffleButton(getShuffleModeSetting());
		updateRepeatButton(getRepeatModeSetting());
	}

	//
	// Called when the user single-taps on a track in the list.
	//

	@Override
	public final void onTrackSelected(int index)
	{
		// Negative indices are ignored.
		if (index < 0) return;
		playTrack(index);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	//
	// Sets up the context menu popped up when you long-press on a given track.
	//

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// Each entry's group id selects the action and its item id carries the track index, which
		// onContextItemSelected reads back. Groups: 6 info, 1 ringtone, 2 notification sound, 3
		// alarm, 4 share; the ringtone entry also needs a phone radio.
		if (playlist == null || !playlist.isValidIndex(index)) return;
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (allowRingtone && hasPhoneService())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		if (allowNotificationSound)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		if (allowAlarmSound)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		if (allowShare)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio280396_activity_title);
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
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		// Only the write-settings request is handled here. On a grant the saved ringtone request
		// resumes through setRingtoneWithPermission, which may still ask for storage permission;
		// otherwise the request is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONES)
		{
			if (canWriteSystemSettings())
			{
				if (ringtoneRequestCode != -1 && ringtonePosition != -1)
					setRingtoneWithPermission(ringtoneRequestCode, ringtonePosition);
			}
			else
			{
				ringtoneRequestCode = -1;
				ringtonePosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				// Play hands the activity's list to the service and starts it at the list's
				// current index, or 0 with no list.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
							0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.prev)
			{
				// When another list is playing, previous and next only move the activity's own
				// cursor and redraw the rows, leaving playback alone.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Shuffle toggles between two states; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
				// back to OFF.
				if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				switch (getRepeatModeSetting())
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

	//
	// Handles the context menu items for a particular track.
	//

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Item id -1 carries no track index and goes to the superclass.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Storing the item and then showing the waiting dialog is what starts the fetch, since
		// onPrepareDialog picks the task from pendingTrackInfoItem.
		if (groupId == 6) // Track info
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingTrackInfoItem = audioItem;
					showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case 1: // Ringtone
				if (allowRingtone)
				{
					// On Android 6.0 and later, a missing write-settings grant sends the user to
					// settings first; the group number travels as the request code and is mapped
					// to the ringtone type later.
					if (canWriteSystemSettings())
						setRingtoneWithPermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2: // Notification sound
				if (allowNotificationSound)
				{
					if (canWriteSystemSettings())
						setRingtoneWithPermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3: // Alarm sound
				if (allowAlarmSound)
				{
					if (canWriteSystemSettings())
						setRingtoneWithPermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				break;
			case 4: // Share
				if (allowShare)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppDefaults.getTitle(this, defaultTitleId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Groups 11 to 19 are cache and playback actions, each taking the item id as the track
			// index.
			case 11: // Download & Play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// With a connected cache service the call is direct; otherwise an intent
						// starts AudioCacheService with the uri and the AUTOPLAY flag, true here
						// and false for a plain download.
						if (cacheService != null)
							cacheService.download(audioItem.uri, false, true);
						else
						{
							Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY",
									true);
							startService(intent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12: // Download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
							cacheService.download(audioItem.uri, false, false);
						else
						{
							Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // Cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrack(itemId);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				// Pause and stop act only when the chosen row is the current track of the list the
				// service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18: // Rewind
				if (audioService != null && playlist != null)
				{
					// Rewind seeks the service to 0 only for the current track of the playing
					// list; for any other track only its stored cache progress is reset, which
					// needs the cache service. The rows are redrawn only if something changed.
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // Delete file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						// As with downloads, a missing cache service connection falls back to a
						// DELETE intent.
						if (cacheService != null)
							cacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports true; unknown groups went to the superclass above.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio280396_activity_title);

		// With an inflated id of -1 the inflated root keeps the id from its own layout; if
		// inflation returns nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Set up the list view
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		if (defaultTitleId == -1)
			defaultTitleId = AppDefaults.getDefaultTitleId(this);

		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item also counts as track info pending, which changes the load
			// age below.
			if (pendingTrackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		reloadPending = false;
		// If the manager is not already busy, an expandable playlist is requested from the saved
		// file; otherwise the list is built straight from the resource arrays and shown at once.
		if (!Audio280396_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio280396_track_types,
					R.array.Audio280396_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The max age is one day normally, but 0 while track info is shown or pending.
				requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? ONE_DAY_MILLIS : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_KEY;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio280396_track_files,
						R.array.Audio280396_track_titles, R.array.Audio280396_track_descriptions,
						R.array.Audio280396_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleModeSetting();
				resourceBuilder.repeatMode = getRepeatModeSetting();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		}
		else
		{
			// While the manager is busy, a fresh start recomputes expandability, a recreated
			// activity keeps the restored flags, and the spinner resumes if an expand is running.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio280396_track_types,
						R.array.Audio280396_track_files);
			if (Audio280396_PlaylistManager.isExpanding(this))
				startRefreshSpin();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyColorTheme take its colors from the toolbar theme.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			case DIALOG_WAITING_FOR_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the waiting dialog cancels the running task, clears the pending item
				// and removes the dialog; with no task running nothing happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown as an always-visible action with the share icon, or removed
		// entirely.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item is kept only when needed, and a spin that was requested before the menu
		// existed starts now.
		if (needRefreshAction)
		{
			menuRefresh = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
				startRefreshSpin();
		}
		else
		{
			menuRefresh = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels an unfinished fetch and drops the service reference; the binding itself is
		// released in onStop.
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Refresh first saves the scroll position so refreshTrackList can restore it once the
			// expanded list arrives.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
			{
				// Prefers the service's now-playing text unless it is empty or the no_track
				// placeholder, plus the current uri; with no prepared service, the activity's
				// current item is described instead.
				String nowPlayingText = "";
				if (audioService != null && audioService.isPrepared())
				{
					String serviceText = audioService.getNowPlayingText();
					if (serviceText != null && serviceText.length() > 0
							&& !serviceText.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, serviceText);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUri())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				// With nothing to describe, the listening_to text is filled with
				// AppDefaults.getTitle of the accent color.
				String shareText = nowPlayingText.length() == 0
						? getString(R.string.listening_to, AppDefaults.getTitle(this, defaultTitleId))
						: nowPlayingText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// These leave handled false, so the superclass also sees the item and its answer
			// becomes the return value.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			default:
				break;
		}
		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
				return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving here means the list position and state are stored every time the activity leaves
		// the foreground.
		savePlaybackPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_INFO)
		{
			// Each section (artist, album, year, stream info, description) shows its heading,
			// divider and text only when its field is non-empty.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position of the info dialog
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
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
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (dialogId == DIALOG_WAITING_FOR_TRACK_INFO)
		{
			// Picks the fetch by item type: live streams use StreamInfoTask unless
			// canQueryShoutcast refuses, in which case empty metadata is shown; assets use
			// AssetInfoTask on an opened file descriptor; other items use ItemInfoTask on the uri.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					if (canQueryShoutcast(audioItem.uri))
					{
						pendingTrackInfoItem = audioItem;
						StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio280396_StreamInfoListener(this, audioItem));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}
				pendingTrackInfoItem = audioItem;
				TrackInfoListener listener = new Audio280396_TrackInfoListener(this, audioItem);
				if (audioItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try
					{
						String uri = audioItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or empty
						// folder opens the uri as it is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If the asset can't be opened, the task and pending item are cleared and
						// a fallback is posted to run after preparation returns.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Audio280396_TrackInfoFallback(this, audioItem));
						}
						return;
					}
				}
				ItemInfoTask remoteTask = new ItemInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no pending item, the waiting dialog is removed and the failure is told in a toast.
			// Posting defers this until after preparation returns.
			if (handler != null)
			{
				handler.post(new Audio280396_TrackInfoErrorRunnable(this));
			}
		}
	}

	// onPrepareOptionsMenu called whenever menu is displayed.  Checks the current shuffle and repeat modes.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			SubMenu shuffleMenu = modeItem.getSubMenu();
			if (shuffleMenu != null)
			{
				MenuItem shuffleItem = shuffleMenu.findItem(getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatMenu = repeatModeItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatModeSetting();
				// OFF is the default choice, so any mode other than ONE_TRACK or ALL_TRACKS checks
				// the off item.
				int menuItemId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = repeatMenu.findItem(menuItemId);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the ringtone menu groups; a grant sets the ringtone at the saved
		// position with the mapped type, and a denial sets nothing. The pending request is cleared
		// in every case.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(ringtonePosition, 1);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(ringtonePosition, 2);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(ringtonePosition, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		ringtoneRequestCode = -1;
		ringtonePosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react: EXPANDED re-expands, SAVED reloads with the one-day max
		// age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio280396_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(ONE_DAY_MILLIS);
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
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is captured only while the dialog shows; otherwise no offset is
		// saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// The START intent is only used for binding; nothing is started here, and BIND_AUTO_CREATE
		// creates the service if needed.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent startIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
					0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up the broadcast receiver for all the intents we care about from the audio service

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Each receiver is registered only once per start and set to null in onStop, so a
			// repeated onStart does not register twice.
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Set up the broadcast receiver for the set ringtone service messages

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}

		// Set up the broadcast receiver for the playlist manager messages

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}

		// Brings the seek bar in line with a service that may have changed while the activity was
		// stopped.
		updateSeekBarState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio280396_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToFile();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			// Unbinding only when bound; both flags are reset so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		// Cleared references are looked up again, and a null trackTitleView makes
		// updateSeekBarState refresh the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor)
	{
		// A primary color of -1 means no swatch; the control bar background is left as it is.
		if (primaryColor != -1)
		{
			swatchColor = primaryColor;
			LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlView != null)
				controlView.setBackgroundColor(swatchColor);
		}
		applyColorTheme(textColor);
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

	//
	// SetRingtoneReceiver is the receiver to handle messages from the service that sets
	// the device ringtone.
	//

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET"
					.equals(action))
			{
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	//
	// PlaylistManagerReceiver is the broadcast receiver used to receive messages from the
	// playlist manager service when it has completed an operation.
	//

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The audio service only takes the new playlist if it has none or is playing this one
			boolean refresh = true;

			// The playlist has finished loading and can be taken from the playlist manager
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// refresh stays true unless the service is missing or already plays a list that
				// isn't the current one; this is decided before playlist is replaced.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					refresh = false;
				// The stored preference modes overwrite whatever modes the loaded list carries.
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				Playlist loadedList = Audio280396_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeButtons();

					// The playlist is saved any time a new one comes back from the playlist manager.
					savePlaylistToFile();

					// refresh is true only with a non-null audioService, so the service is present
					// whenever this branch runs.
					if (refresh)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBarState();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
				return;
			}

			// The playlist file does not exist yet, so it needs to be expanded
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				expandPlaylist();
				return;
			}

			// The playlist was expanded from the resource arrays
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Same handover as for a loaded list, but without saving to file, since the expand
				// request already asks the manager to save.
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					refresh = false;
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				Playlist loadedList = Audio280396_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateModeButtons();

					if (refresh)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh is done once the playlist has been expanded
				stopRefreshSpin();
				return;
			}

			// Only ERROR broadcasts get here: ERROR_EXPANDING stops the spinner, while save and
			// load errors are ignored.
			if (!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280396.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String statusString = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException if the status extra is no
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpin();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	//
	// AudioCacheServiceReceiver is the receiver to handle messages from the audio cache service.
	//

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	//
	// AudioServiceReceiver handles messages from the audio service when the state changes
	// or the current track changes for other reasons.
	//

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts from other audio playlists
			if (!isPlayingThisPlaylist()) return;

			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED"
					.equals(action))
			{
				String stateString = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");
				intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
						0);
				// A missing STATE extra makes valueOf throw NullPointerException.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					// Preparing refreshes the title and resets the time; Stopped clears the title
					// unless it shows no_track; Playing resyncs the seek bar; Paused starts the
					// blinking time.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseVisibility(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updateSeekBarState();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so they show the new state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}

			// POSITION_CHANGED messages are sent by the audio service so that we can update the seek bar
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED"
					.equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}

			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action))
			{
				String nowPlayingText = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows no_track; a non-empty text arriving while the
				// service is stopped blanks the title unless the title already shows no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				else
					nowPlayingText = getString(R.string.no_track);
				setTrackTitle(nowPlayingText);
				return;
			}

			// Only ERROR broadcasts enter this block; a non-null message replaces the title.
			if (!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED"
					.equals(action)
					&& "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR"
					.equals(action))
			{
				String errorMessage = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground reads the playlist and services through
		 * it.
		 */
		Audio280396 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			// Runs on a background thread and reads the activity's playlist and service fields
			// from there.
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				boolean autoDelete = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another list playing, items are compared against AudioItem.empty()
					// instead of the service's current item.
					AudioItem cur = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCur = item.isSameAs(cur);
							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// The downloaded flag is cleared unless autoDelete is true and the
								// cached file exists.
								if (cacheItem.downloaded && !(autoDelete && activity.isCachedFileAvailable(uri)))
								{
									activity.cacheService.setDownloaded(uri, false);
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded when autoDownload is on; entries
								// marked PLAYING or STREAMING that are not the current item of the
								// playing list are set to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.cacheService.download(item.uri, false, false);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playing || !isCur))
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused; a stopped service leaves it untouched through
							// continue.
							if (playing && isCur)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(uri, newState);
								updated = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the downloaded flags are checked.
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(autoDelete && activity.isCachedFileAvailable(uri)))
							{
								activity.cacheService.setDownloaded(uri, false);
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			// Reports whether any cache entry was changed.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean) result;
			// Rows are redrawn only if the task wasn't cancelled and something changed.
			if (!isCancelled() && updated && activity.trackList != null)
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
