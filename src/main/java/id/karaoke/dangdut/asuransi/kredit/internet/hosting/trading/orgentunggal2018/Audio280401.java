/*
 * Shows a list of audio tracks with playback controls and plays them through a bound AudioService,
 * which it drives by sending intents whose actions the service supplies. The playlist is either
 * built straight from resource arrays in onCreate or, when the resources mark it expandable,
 * loaded, expanded and saved by Audio280401_PlaylistManager; the results arrive through
 * PlaylistManagerReceiver and go to the list adapter and the service. AudioServiceReceiver turns
 * the service's state, position and text broadcasts into control updates, and a one-second
 * runnable moves the seek bar during playback. Shuffle and repeat modes are kept in shared
 * preferences and pushed into both the local and the service playlists. Long-press menus set a
 * track as ringtone, notification or alarm sound once the write-settings and storage permissions
 * are held, share a description, show track info in managed dialogs 2 and 3, or act on cached
 * downloads.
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

public class Audio280401 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener {
	/**
	 * Static, so every instance shares it; isParentReachable is the only method here that uses it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	// Cached views of the playback controls, so they don't have to be looked
	// up each time.
	private TextView trackTitleView;
	/**
	 * Filled lazily by setCurrentTime. The blink runnable and the state handlers toggle its
	 * visibility, so each of them checks it for null first.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. It is saved across
	 * recreation and compared with the no_track string to decide whether a stop should clear the
	 * title.
	 */
	private String statusText;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView trackList;

	/**
	 * -1 means not resolved yet; onCreate fills it from AppDefaults, and both share paths use it
	 * for the fallback app title.
	 */
	int defaultTitleId = -1;

	private int toolbarColor;
	/**
	 * -1 & ~0x20000000 clears bit 29 of an all-ones int, giving 0xDFFFFFFF: white with alpha 0xDF
	 * as an ARGB color. applyThemeColors later replaces both colors with theme or toolbar colors.
	 */
	private int activeColor = -1 & ~0x20000000;
	private int inactiveColor = -1 & ~0x20000000;

	// Context menu groups; the group ID also selects the action
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * The ringtone, notification and alarm group values also serve as permission request codes in
	 * setAsType and are matched again in onRequestPermissionsResult, so they must stay distinct
	 * from the other request codes this activity uses.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_STREAM = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE = 19;

	// Request code for the write settings screen
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening to long. It is passed
	 * as the maximum age to requestPlaylistLoad from onCreate and onRestart; onCreate passes 0
	 * instead when track info was showing or being fetched.
	 */
	private static final long offlineThresholdMilliSecs = 24 * 60 * 60 * 1000;	// 24 hours
	
	private static final String PLAYLIST_INTERNAL_ID = "playlist_762122_643747_280401";

	// Constants for Pref
	private static final String PlaylistPrefName = "PLAYLIST_MODE";
	/**
	 * Both mode keys store the enum's name() in getPrefs() and are read back with valueOf, so
	 * renaming an enum constant breaks an already stored value.
	 */
	private static final String RepeatModePrefName = "REPEAT_MODE";

	/**
	 * File name the playlist manager loads from and saves to; requestPlaylistLoad,
	 * requestPlaylistExpand and savePlaylist all send it.
	 */
	private static final String PlaylistFileName = "Audio280401_playlist.json";
	/**
	 * Assigned as the id of each playlist built in onCreate and requestPlaylistExpand.
	 */
	private static final String RemoteStorageRef = "Audio280401/" + PLAYLIST_INTERNAL_ID;
	/**
	 * These keys live in the activity-private getPreferences store, not in getPrefs().
	 * savePositionState writes all three, and setupAdapter reads the list index back to restore
	 * the scroll position.
	 */
	private static final String PlayerStatePrefName = "playerState";
	private static final String ListTrackedIndexPrefName = "listIndex";
	private static final String CurrentTrackIndexPrefName = "currentTrack";

	private static boolean defaultFlag = true;

	// Bound audio playback service
	private AudioService audioService;

	// The playlist shown by this activity
	private Playlist playlist;

	// Blinks the current time while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each run flips blinkToggle, so repeated runs alternate the current time between
			// visible and invisible while playback is paused.
			if (currentTimeView != null) {
				if (blinkToggle)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkToggle = !blinkToggle;
			}
		}
	});

	// Type and playlist position of a pending "set as ringtone, etc." request
	private int pendingType = -1;
	/**
	 * -1 in both fields means nothing is pending. They are set together and cleared together after
	 * the action runs, when a dialog is declined or cancelled, and after any permission result.
	 */
	private int pendingPosition = -1;

	// Toast used by showToast()
	private Toast toast = null;

	private CacheLoadTask cacheLoadTask;

	/**
	 * When set, the first of onServiceConnected or setupAdapter that finds both a playlist and the
	 * service starts track 0 and clears the flag. onCreate resets it to false.
	 */
	private boolean pendingRefresh;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBinding is set before bindService so onStart does not bind a second time while a
	 * connection is still pending. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * On connect, caches the service, refreshes the controls, starts blinking if paused,
	 * reconciles the service's playlist with the local one, then redraws the shuffle and repeat
	 * indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder whose serviceRef holds the
			// AudioService; any other binder fails the cast here.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update our UI to show the playback icon
			updatePlaybackUi();

			// Blink the current time while paused
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null)
					blinkController.start();
			}

			// The service playlist is read into a local that shadows the field;
			// Audio280401.this.playlist is the activity's own list. An empty or missing service
			// list gets the local one with auto-play off. A service list that isSameAs the local
			// one replaces the local instance and the adapter's, so the shown current index and
			// state follow the service.
			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(Audio280401.this.playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (Audio280401.this.playlist.isSameAs(playlist)) {
						Audio280401.this.playlist = playlist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				// A refresh requested before the service connected starts from the first track
				// here.
				if (pendingRefresh) {
					pendingRefresh = false;
					playTrack(0);
				}
			}
			
			// Redrawn after connecting, because the list and service state the indicators depend
			// on may have changed while unbound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
	 * null means it is not registered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheStatusTask cacheStatusTask;

	private boolean cacheBound;

	// Track Info dialog data
	private View trackInfoView;
	/**
	 * Saved in onSaveInstanceState only while the dialog shows. onPrepareDialog restores it by
	 * posting scrollTo, so it runs after the text is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info dialog 3 should fetch. It is saved as a Parcelable, so a fetch still pending
	 * at recreation starts again in onPrepareDialog.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask infoTask;
	/**
	 * Uri of a live stream whose info fetch failed. isNewTrackHtml compares against it to skip a
	 * repeat fetch. volatile makes a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays mark the playlist expandable. Then the manager loads and
	 * expands it, onStop saves it, onRestart refreshes it, and the refresh action is offered.
	 */
	private boolean playlistExpandable;

	// Refresh button in the action bar
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh starts before the options menu exists, so onCreateOptionsMenu starts the
	 * spinner once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the info dialog should be visible. It is cleared by the dialog's OK and cancel
	 * handlers and saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when configuration state is retained and cleared again in onPause.
	 */
	private boolean configRetained;

	/**
	 * These flags decide which long-press items are added and whether their actions run; each
	 * starts true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareItem = true;

	// Visibility state of the blinking current time
	private boolean blinkToggle = false;

	/**
	 * Set by cacheConnection. Each path that uses it checks for null, and the download and delete
	 * paths fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Each connection points the cache service at this activity's own cache file.
			audioCacheService.selectCache("Audio280401_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoadTask = null;
		}
	};

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity. showTrackInfo and onPrepareDialog use it to run dialog work there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/*
	 * Runnable for current position to be updated every second.
	 */
	private SeekBar seekBar;
	/**
	 * Reposts itself only while the service reports playing, so the loop ends on pause or stop.
	 * updatePlaybackUi and the Playing broadcast start it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Make sure not unloaded or unbound, it was queued
			if (audioService != null && seekBar != null) {
				int currentPos = audioService.getPosition();
				// -1 means the service has no position; the label then shows 0:00.
				if (currentPos != -1) {
					seekBar.setProgress(currentPos);
					setCurrentTime(TimeFormatter.format(currentPos));
				} else {
					seekBar.setProgress(currentPos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Queue up for next second
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/*
	 * Generate a simple description for the specified item.
	 */
	private String describeItem(AudioItem item) {
		// Builds "title (artist, album, year) uri", leaving out each empty part. Example: title
		// "Song", artist "Ann", no album, year "1999" and an item with a uri gives "Song (Ann,
		// 1999) " followed by the uri, which is then wrapped in the listening_to string.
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

				// The commas are placed by the branches, so any subset of the three fields joins
				// without a leading or trailing comma.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", ";
							title += album;
						}

						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasAlbum) {
						title += album;

						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.hasUri()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}

				text = title;
			} else {
				if (item.uri != null && item.uri.length() > 0)
					text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/*
	 * Set the audio selected by the user given the type (ringtone, etc.) and
	 * playlist position, asking for the storage permission first if needed.
	 */
	private void setAsType(int type, int position) {
		// Remember what we were doing (type, position), so that we can
		// complete the operation once the permission is granted.

		pendingType = type;
		pendingPosition = position;

		// Without storage permission, either explain first and then request, or request straight
		// away. The request code is the menu group, so onRequestPermissionsResult knows which kind
		// of sound to set.
		if (ContextCompat.checkSelfPermission(Audio280401.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't
				// block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				DialogInterface.OnClickListener submit = new DialogInterface.OnClickListener() {
					// showConfirmDialog attaches this listener to both buttons, so which tells OK
					// from Cancel; Cancel and any other button drop the pending request.
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Yes button clicked
							ActivityCompat
									.requestPermissions(
											Audio280401.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// No button clicked
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						submit, cancel);
			} else {
				// type is used as the request code here, matching the pendingType used in the
				// dialog path.
				ActivityCompat.requestPermissions(
						Audio280401.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Permission already held: dispatch at once. Other types, such as share, fall through
			// and only clear the pending state.
			switch (type) {
			case MENU_GROUP_RINGTONE:
				startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_GROUP_NOTIFICATION:
				startSetRingtone(position,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_GROUP_ALARM:
				startSetRingtone(position,
						RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/*
	 * Request playlist data to be loaded by the manager service
	 */
	private void requestPlaylistLoad(long max_age_milli_secs) {
		// The explicit component plus the action makes the manager load the named file, accepting
		// it only within the given maximum age. The outcome comes back as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
		Intent intent = new Intent(
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.action.LOAD",
				null, this,
				Audio280401_PlaylistManager.class);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
				PlaylistFileName);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
				max_age_milli_secs);
		startService(intent);
	}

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
		trackInfoItem = null;
	}

	/*
	 * Show track info once it's loaded
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata meta) {
		// The task and item are cleared first, so a new fetch can start. The UI work is posted to
		// handler, so dialogs are touched on the activity's thread whatever thread calls this.
		infoTask = null;
		trackInfoItem = null;

		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Waiting dialog 3 is removed, not dismissed, so the next showDialog(3)
					// creates it again and onPrepareDialog starts a fresh fetch.
					removeDialog(3); /* waiting */

					// Sections. If a section isn't present, don't show it as an
					// option.
					String shoutcast = "";

					// StreamMetadata.empty() is compared by reference, so only a real metadata
					// object builds the stream section.
					if (meta != null && meta != StreamMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						String desc = meta.getSongTitle();
						trackInfoTitle = item.title;
						// A non-empty song title is appended after a blank line. Example: item
						// title "Radio" and song "Tune" gives "Radio", two line separators, then
						// "Tune".
						if (desc.length() > 0) {
							trackInfoTitle = trackInfoTitle + newline + newline + desc;
						}

						// A nonzero status reads as online. The four following lines add listener
						// counts, peak, maximum and bitrate, one per line.
						shoutcast = getString(meta.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_current_listeners,
								meta.currentListeners, meta.uniqueListeners);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_peak_listeners, meta.peakListeners);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_max_listeners, meta.maxListeners);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_bitrate, meta.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections for info shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
				}
			});
	}

	/*
	 * Update the shuffle mode in the current playlist, preferences, audio
	 * service, and UI (shuffle button).
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		// The local list is reshuffled each time SHUFFLE is chosen, even if it was already
		// shuffling.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// The service copy is reshuffled only when its order differs from the local list, so a
		// service list that already matches the local order keeps that order.
		Playlist service_playlist = audioService != null ? audioService
				.getPlaylist() : null;
		if (service_playlist != null) {
			service_playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				if (playlist == null || !service_playlist.hasSameOrder(playlist))
					service_playlist.shuffle();
		}
		updateShuffleIndicator(mode);

		// commit() writes synchronously, so getShuffleMode, called right after in onClick and
		// onPrepareOptionsMenu, reads the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PlaylistPrefName, mode.name());
				prefsEditor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/*
	 * Update indicator (shuffle button in the middle of the play controls,
	 * etc.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton =
			(ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE keeps whatever drawable is set and only tints it active; the other cases
			// reset the plain shuffle icon and tint it inactive.
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain icon and
			// differ only in tint.
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		// The service, the local playlist, the indicator and the preference are updated in turn;
		// null service or playlist is skipped.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(RepeatModePrefName,
						mode.name());
				prefsEditor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/*
	 * Show dialog to confirm an action, requesting an explanation.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener submit,
			DialogInterface.OnCancelListener cancel) {
		// Both buttons share the submit listener, which tells them apart by which. Back or an
		// outside touch triggers the cancel listener instead.
		new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, submit).setNegativeButton(android.R.string.cancel, submit).setOnCancelListener(cancel).create().show();
	}

	/*
	 * Update visibility of play/pause button.
	 */
	private void updatePlayPause(boolean isAudioPlaying) {
		// Pause shows only when audio is playing and the service holds this activity's playlist;
		// otherwise play shows. So with both buttons present exactly one is visible.
		boolean active = isAudioPlaying && isPlaylistActive();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (active)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (active)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/*
	 * Return true if this is not the stream we failed to fetch info for
	 * previously.
	 */
	private boolean isNewTrackHtml(String html) {
		// A null uri counts as already failed, so no stream fetch starts for it.
		return html != null && !html.equals(lastBadHtml);
	}

	/*
	 * Return true if the given item has a downloaded file in the cache.
	 */
	private boolean isCachedFile(String uri) {
		// True only with a connected cache service, a non-empty uri, and an existing file at the
		// path the service maps that uri to.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/*
	 * Write settings permission has not been granted, ask the user for the
	 * permission. If the result comes back OK, the original caller type and
	 * position will be re-selected.
	 */
	private void requestWriteSettings(int type, int position) {
		// OK opens the system write-settings screen for this package with REQUEST_WRITE_SETTINGS;
		// onActivityResult then resumes the pending action through setAsType.
		pendingType = type;
		pendingPosition = position;

		DialogInterface.OnClickListener submit = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Yes button clicked
					Intent new_intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					new_intent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));
					startActivityForResult(new_intent,
							REQUEST_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// No button clicked
					pendingType = -1;
					pendingPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				submit, cancel);
	}

	/*
	 * Hand the playlist from the playlist manager to the audio service,
	 * keeping the service's current track where possible.
	 */
	private void setPlaylistFromManager(Playlist newValue) {

		// Hands newValue to the service while keeping the service's current track. In the
		// receivers the field playlist already equals newValue here, so the first test asks
		// whether the service still holds a different list object.
		if (audioService != null && newValue != null) {
			Playlist service_playlist = audioService.getPlaylist();
			if (service_playlist != null) {
				Playlist.checkConsistency();

				// A service list that differs and is not the same list as newValue is left alone;
				// the method returns without replacing it.
				if (!service_playlist.isEqualTo(Audio280401.this.playlist)) {
					if (!service_playlist.isSameAs(newValue))
						return;

					// The service list's index is trusted only if it points at the service's
					// current item; otherwise the item is looked up in newValue, by identity first
					// and then by uri.
					int id = service_playlist.getCurrentIndex();
					if (id == -1 || !AudioItem.areSame(service_playlist.getItem(id), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							id = newValue.indexOf(item);
							if (id == -1)
								id = newValue.indexOfUri(item.uri); // match uri instead
						} else
							id = -1;
					}

					// An index of -1, or one out of range, leaves newValue's current index
					// unchanged.
					if (newValue.isValidIndex(id))
						newValue.setCurrentIndex(id);
				}
				// The playback state is copied, so rows drawn from the new list show whether the
				// service is playing.
				newValue.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newValue);
			audioService.startIndex = 0;
		}
	}

	/*
	 * Show toast with the message indicated. Lazy instantiation.
	 */
	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the shown one instead of queueing behind
		// it.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/*
	 * Apply the specified color, or toolbar color as a base for the rest of the
	 * screen.
	 */
	private void applyThemeColors(int color) {
		// -1 means no explicit color: take the primary color of the toolbar theme. If no theme
		// resolves, activeColor keeps its previous value.
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this,
						themeResId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		// Without a toolbar theme the inactive color equals the active one; with one, the theme
		// derives a secondary color from the active color.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (themeResId != 0)
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils
					.obtainTheme(this, themeResId), activeColor);

		// Play, pause, title, time labels, previous and next use the active color; shuffle and
		// repeat start inactive until their indicators are redrawn.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(activeColor);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	/*
	 * Start set ringtone service at the given position (in the current
	 * playlist) with the given target (ringtone, notification sound, or alarm).
	 * Return the given text (via toast) if there is some problem.
	 */
	private void startSetRingtone(int position, int type) {
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// and phone capability for ringtones. The first failure shows a long toast and returns.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					Audio280401.this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(Audio280401.this,
					getString(R.string.error_no_playlist),
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(position))
			item = playlist.getItem(position);
		if (item == null) {
			Toast.makeText(
					Audio280401.this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		// A live stream has no finite file to copy, so none of the three sound types can be set
		// from it.
		if (item.type.isLiveStream()) {
			Toast.makeText(
					Audio280401.this,
					getString(R.string.unable_to_set_live_stream,
							getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// Notification and alarm sounds are still allowed on devices without voice calling; only
		// the ringtone is refused.
		if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(
					Audio280401.this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Start service to set the ringtone, etc.
		Intent intent = new Intent(Audio280401.this,
				SetRingtoneService.class);
		// item is Parcelable
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM",
				item);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE",
				type);
		startService(intent);
	}

	/*
	 * Set the total time string on the player.
	 */
	private void setTotalTime(String total_time_string) {
		// The view is cached after the first lookup; onStop does not clear this one.
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(total_time_string);
	}

	/*
	 * Point our playlist to the index item, and start playing that track in
	 * the audio service.
	 */
	private void playTrack(int index) {
		// The local index moves even when the adapter or service is missing, so the list
		// highlights the chosen row.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item is read from the adapter, not the playlist; with no adapter, nothing is played.
		TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter
				.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				// Since the user can switch playlists, we need to keep
				// resetting it in the service.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				
				// The play intent carries the index. Starting the service keeps it running after
				// the activity unbinds, and binding gets the connection callback.
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio280401.this, audioService.getClass());
				intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
						index);
				startService(intent);

				trackTitleView = null; // enables "setTrackTitle" to query
										// UI
				if (!serviceBound) {
					// When not yet bound, onServiceConnected will refresh the controls; when
					// bound, they are refreshed here.
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/*
	 * Set the current time.
	 */
	private void setCurrentTime(String current_time_string) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(current_time_string);
	}

	/*
	 * Return event name in a consistent way for Analytics tracking.
	 */
	private static String getEventName() {
		// Returns "audio_event": the lower-cased type name plus a suffix.
		return "Audio".toLowerCase() + "_event";
	}

	/*
	 * Return type name for aspect of device audio
	 */
	private String getTypeName(int type) {
		// Maps RingtoneManager types to display names. Only the three types used by
		// startSetRingtone are accepted; any other value throws IllegalArgumentException.
		int stringId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/*
	 * Set the track title, always.
	 */
	private void setTrackTitle(String title) {
		// statusText is stored before the view lookup, so the title survives in the saved state
		// even when the view is absent.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/*
	 * Request the PlaylistManager service to expand the playlist
	 */
	private void requestPlaylistExpand() {
		// Built with the application context, so the request does not hold on to this activity.
		final Intent intent = new Intent(
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio280401_PlaylistManager.class);
		// A playlist without resource tracks, carrying the current modes and this id and class,
		// becomes the manager's current playlist before the expand starts.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = RemoteStorageRef;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist default_playlist = builder.build();
		// The manager keeps this as its current playlist, so getCurrentPlaylist in the receivers
		// returns its expanded result.
		Audio280401_PlaylistManager.setCurrentPlaylist(default_playlist);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio280401_track_files);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio280401_track_titles);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio280401_track_descriptions);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio280401_track_types);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
				PlaylistFileName);
		// The resource ids tell the manager where the tracks come from; the manager saves to
		// PlaylistFileName when expanding finishes.
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// The spinner stops on PLAYLIST_EXPANDED or ERROR_EXPANDING, or in onStop.
		startRefreshProgress();
	}

	/*
	 * Set up the adapter for the recycler view, with current container, if it
	 * isn't already there.
	 */
	private void setupAdapter() {
		// Returns early when onCreate has not found the list view yet.
		if (trackList == null)
			return;

		// The adapter is created once; later playlists are swapped in with setPlaylist so the view
		// keeps its adapter.
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new TrackListAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_audio280401));
		} else {
			// Already instantiated, so just update its data
			TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restores the top row saved by savePositionState; 0 when none was saved.
		SharedPreferences useSharedPref = getPreferences(Context.MODE_PRIVATE);
		if (useSharedPref != null) {
			int lastTopItem = useSharedPref.getInt(ListTrackedIndexPrefName, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(lastTopItem);
		}
		
		// A pending refresh starts track 0 only when the service is stopped, or paused on a
		// different list, so playback of this list is not interrupted.
		if (pendingRefresh && playlist != null && audioService != null) {
			Playlist current_playlist = audioService.getPlaylist();
			boolean same_list = playlist.isSameAs(current_playlist);

			if (audioService.isStopped() || (audioService.isPaused() && !same_list)) {
				playTrack(0);
			}
			pendingRefresh = false;
		}
	}

	/*
	 * Return preferences shared by the audio activities.
	 */
	private SharedPreferences getPrefs() {
		// A named store shared by the audio activities, unlike getPreferences, which is private to
		// this activity.
		return getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity",
				MODE_PRIVATE);
	}

	/*
	 * Return shuffle mode from the preferences. If there is none, use the
	 * current playlist, then the service. Default to sequential.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Whenever prefs is non-null the default name makes valueOf return a value, so the
		// playlist and service fallbacks apply only when no preferences object is returned. An
		// unknown stored name makes valueOf throw.
		Playlist.ShuffleMode shuffle_mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffle_mode = Playlist.ShuffleMode.valueOf(prefs
					.getString(PlaylistPrefName,
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffle_mode == null) {
			if (playlist != null)
				shuffle_mode = playlist.shuffleMode;
			else if (audioService != null)
				shuffle_mode = audioService.getShuffleMode();
			else
				shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle_mode;
	}

	/*
	 * Return repeat mode from the preferences. If there is none, use the
	 * current playlist, then the service. Default to off.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup as getShuffleMode, with OFF as the stored default.
		Playlist.RepeatMode repeat_mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeat_mode = Playlist.RepeatMode
					.valueOf(prefs.getString(RepeatModePrefName,
							Playlist.RepeatMode.OFF.name()));
		}

		if (repeat_mode == null) {
			if (playlist != null)
				repeat_mode = playlist.repeatMode;
			else if (audioService != null)
				repeat_mode = audioService.getRepeatMode();
			else
				repeat_mode = Playlist.RepeatMode.OFF;
		}
		return repeat_mode;
	}

	/*
	 * Save the current list index and playback state
	 */
	private void savePositionState() {
		// Saves to the activity-private store, and only when a layout manager exists.
		int visible_index = 0;
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and is saved as 0.
			visible_index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visible_index == -1)
				visible_index = 0;

			// State and index are written only when a playlist exists; the list index is always
			// written.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {

					editor.putInt(ListTrackedIndexPrefName, visible_index);
					if (playlist != null) {
						editor.putString(PlayerStatePrefName,
								playlist.playbackState.name());
						editor.putInt(CurrentTrackIndexPrefName,
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/*
	 * Return if playlist is the current service playlist or not
	 */
	private boolean isPlaylistActive() {
		// Active means the service's playlist is the same list as the one shown here. Seeking, the
		// play and pause buttons and the broadcast handlers all depend on this.
		boolean active = audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService
						.getPlaylist());
		return active;
	}

	/*
	 * Below Marshmallow, return true. Otherwise, return the "can write"
	 * settings value.
	 */
	private boolean canWriteSettings() {
		// From API 23 (M) apps need the user to grant system-settings writes; on older levels the
		// manifest permission is enough.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		
		return true;
	}

	/*
	 * Return true of device has voice calling capabilities. If not return
	 * false, that means no settable ringtone.
	 */
	private boolean hasPhone() {
		// A missing telephony manager counts as a phone, so only a reported PHONE_TYPE_NONE blocks
		// setting a ringtone.
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/*
	 * If no refresh action, set start progress when ready.
	 * Otherwise, start the progress immediately.
	 */
	private void startRefreshProgress() {
		// With the refresh item present a spinner replaces its icon now; otherwise the flag defers
		// it to onCreateOptionsMenu.
		boolean setFlag = false;

		if (refreshMenuItem != null) {
		
			// A new ProgressBar shows as an indeterminate spinner in place of the refresh icon.
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
		} else {
			setFlag = true;
		}
		
		startProgressWhenReady = setFlag;
	}

	/*
	 * If there is an action, stop its progress, and clear the start when
	 * ready flag.
	 */
	private void stopRefreshProgress() {
		// Clearing the action view brings the refresh icon back.
		if (refreshMenuItem != null){
		
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	/*
	 * (Re)initialize the UI.
	 */
	private void updatePlaybackUi() {
		// The seek bar is looked up on every call, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is usable only while the service plays this list; otherwise it is disabled
			// and its listener is left as it was.
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// Max and progress use the units of getDuration and getPosition; the position
					// broadcast calls these milliseconds.
					seekBar.setMax(audioService.getDuration());
					
					// The title is taken from the service only when the title view cache is empty,
					// as after playTrack or onStop, so text set from broadcasts is not
					// overwritten.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int currentPos = audioService.getPosition();
					String current = "";
					// -1 means unknown; both the bar and the label start at zero.
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						current = TimeFormatter.format(currentPos);
					} else {
						seekBar.setProgress(0);
						current = "0:00";
					}
					setCurrentTime(current);

					int duration = audioService.getDuration();
					current = "";
					if (duration != -1) {
						current = TimeFormatter.format(duration);
					} else {
						current = "0:00";
					}
					setTotalTime(current);

					// Restarts the once-a-second update; the runnable stops itself when playback
					// ends.
					if (audioService.isPlaying()) {
						// Continue the cycle
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is set again on each call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Update playhead position
						if (fromUser && audioService != null) {
							// If playlist out of sync with service, don't
							// allow the seek
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Keeps the play and pause buttons in step with the state read above.
				updatePlayPause(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/*
	 * Request a save at the current moment.
	 */
	private void savePlaylist() {
		// The manager saves the playlist it holds as current, so that is set to the shown list
		// before the request.
		Intent intent = new Intent(
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.action.SAVE",
				null, this, Audio280401_PlaylistManager.class);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
				PlaylistFileName);
		// The playlist is handed over through the manager's static setter, not the intent.
		Audio280401_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/*
	 * A track in the list was selected; play it.
	 */
	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as an adapter position that no longer exists, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/*
	 * Build the long press menu for a track.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The menu item id carries the playlist position and the group carries the action, which
		// onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a readable item; the other items are added even
				// when the item is null.
				menu.add(MENU_GROUP_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone is offered only on devices with voice calling, matching the check in
			// startSetRingtone.
			if (ringtoneAllowed && hasPhone()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/*
	 * Analytics name of the activity
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio280401_activity_title);
	}

	/*
	 * Analytics type of the activity
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/*
	 * Return parent class names for navigation
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/*
	 * Return whether or not parent activity can be navigated to
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/*
	 * Return whether or not the toolbar is enabled
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/*
	 * Handle return codes from the write settings screen
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: continue the pending action only if the grant
		// now holds and both pending values are set.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// Did we get settings permission? If so, call setAsType again
			if (!canWriteSettings()) {
				pendingType = -1;
				pendingPosition = -1;
			} else {
				// setAsType then checks the storage permission, so setting a sound can pass
				// through two grants in turn.
				if (pendingType != -1 && pendingPosition != -1) {
					setAsType(pendingType, pendingPosition);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
	 * Handle clicking of various onscreen buttons.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int item = v.getId();

			// Play gives the service this activity's list and its current index, so play resumes
			// the highlighted track even when the service held another list.
			if (item == R.id.play) {
				if (audioService != null) {
					// startIndex is reset to 0 each time the playlist is handed to the service.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Audio280401.this, audioService.getClass());

					// Set last index in case it changes, or was never set
					int index = 0;
					if (playlist != null)
						index = playlist.getCurrentIndex();
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
							index);
					// The player type extra is always 0 from this button.
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
							0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (item == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio280401.this, audioService.getClass());
					startService(intent);
				}
			} else if (item == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio280401.this, audioService.getClass());
					startService(intent);
				}
			} else if (item == R.id.prev) {
				// If there is not an active playlist, move the internal pos back
				if (!isPlaylistActive()) {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio280401.this,
								getString(R.string.error_no_playlist),
								Toast.LENGTH_LONG).show();
					}
				} else {
					// When the service plays this list, previous and next go to the service;
					// without an active list only the local index moves and the rows are redrawn.
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Audio280401.this, audioService.getClass());
					startService(intent);
				}
			} else if (item == R.id.next) {
				// If there is not an active playlist, advance the internal pos
				if (!isPlaylistActive()) {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					} else {
						Toast.makeText(Audio280401.this,
								getString(R.string.error_no_playlist),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Audio280401.this, audioService.getClass());
					startService(intent);
				}
			} else if (item == R.id.indicator_shuffle) {
				// The stored mode is flipped: SEQUENTIAL goes to SHUFFLE and any other mode goes
				// to SEQUENTIAL, each with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (item == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF on each tap.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/*
	 * Handle long press menu selections on a track (ringtone, alarm sound,
	 * cache actions, etc.)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set by onCreateTrackContextMenu; -1 means the item did
		// not come from this list.
		final int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		// Each handled group returns true even when its checks fail, so the event is not passed
		// on.
		switch (item.getGroupId()) {
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem audio_item = playlist.getItem(position);
				if (audio_item != null) {
					trackInfoItem = audio_item;
					showDialog(3);
				}
			}
			return true;

		/*
		 * These all require that the permission to write settings is
		 * still there. If it is no longer there, then request it.
		 */
		case MENU_GROUP_RINGTONE:
			if (ringtoneAllowed) {
				// Without write-settings permission the request is parked and the system screen
				// opened; otherwise setAsType continues with the storage permission.
				if (!canWriteSettings()) {
					requestWriteSettings(MENU_GROUP_RINGTONE, position);
				} else {
					setAsType(MENU_GROUP_RINGTONE, position);
				}
			}
			return true;

		case MENU_GROUP_NOTIFICATION:
			if (notificationAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettings(MENU_GROUP_NOTIFICATION, position);
				} else {
					setAsType(MENU_GROUP_NOTIFICATION, position);
				}
			}
			return true;

		case MENU_GROUP_ALARM:
			if (alarmAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettings(MENU_GROUP_ALARM, position);
				} else {
					setAsType(MENU_GROUP_ALARM, position);
				}
			}
			return true;

		case MENU_GROUP_SHARE:
			if (shareAllowed) {
				// The share text comes from describeItem; a missing playlist or item shows a toast
				// instead and starts no share.
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String shareText = describeItem(selectedItem);
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to,
									AppDefaults.getTitle(this,
											defaultTitleId));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(
								Audio280401.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio280401.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
					startActivity(shareIntent);
			}
			return true;

		case MENU_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				// Downloads only cacheable, non-live items: directly when the cache service is
				// connected, otherwise by intent with AUTOPLAY true, so playback can start once
				// the file arrives.
				if (item2 != null && item2.isCacheable()
						&& !item2.type.isLiveStream()) {
					// The direct call passes the same auto-play intent as the AUTOPLAY extra in
					// the intent path.
					if (audioCacheService != null)
						audioCacheService.download(item2.uri, 
								false, true);
					else {
						Intent intent = new Intent(
								"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
								item2.uri);
						intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY",
								true);
						startService(intent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;

		case MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null && item2.isCacheable()
						&& !item2.type.isLiveStream()) {
					if (audioCacheService != null)
						audioCacheService.download(item2.uri, false, false);
					else {
						final Intent intent = new Intent(
								"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
								item2.uri);
						intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY",
								false);
						startService(intent);
					}
				}
			}
			return true;

		case MENU_GROUP_CANCEL_DOWNLOAD:
			// Cancelling needs the connected cache service; there is no intent fallback here.
			if (playlist != null && audioCacheService != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null)
					audioCacheService.cancelDownload(item2.uri);
			}
			return true;

		// Both play groups play the same way; playTrack does not tell streams from cached files.
		case MENU_GROUP_PLAY:
		case MENU_GROUP_PLAY_STREAM:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;

		/*
		 * Pause the service, if we are playing from that position in the
		 * list.
		 */
		case MENU_GROUP_PAUSE:
			// Pause and stop act only when the service plays this list at this position, so a long
			// press on another row does nothing.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
						audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			return true;

		/*
		 * Stop the service, if we are playing from that position in the
		 * list.
		 */
		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			return true;

		/*
		 * Go back to the beginning of a track. If the service is playing from
		 * that position, seek it to the start too.
		 */
		case MENU_GROUP_RESTART:
			if (audioService != null && playlist != null) {
				// Restart seeks the service back only when it is on this track; in either case the
				// cache service's saved progress for the uri goes to 0, and the rows are redrawn.
				boolean reset = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(position),
								0);
					}
					reset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(
							playlist.getUri(position),
							0);
					reset = true;
				}

				if (reset) {
					// Update UI
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		case MENU_GROUP_DELETE:
			if (playlist != null) {
				final AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					// Deletion goes to the cache service directly if connected, otherwise as a
					// DELETE intent with the uri.
					if (audioCacheService != null)
						audioCacheService.deleteCachedFile(item2.uri);
					else {
						Intent intent = new Intent(
								"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI",
								item2.uri);
						startService(intent);
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/*
	 * Configure the UI.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls stub must be inflated before the buttons are looked up, and the list view
		// set up before any playlist is attached.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio280401_activity_title);

		// Initialize playback controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// NO_ID keeps the inflated layout's own id, so the later music_controls lookup in
		// onToolbarSwatchReady finds the inflated layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// If inflation returns null, the stub is hidden.
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Capture clicks of the play button and others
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

		// Recycler view and adapter setup...
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler view; later code uses trackList without a null
		// check.
		trackList.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		
		// Resolved once; it survives as long as the instance does.
		if (defaultTitleId == -1)
			defaultTitleId = AppDefaults.getDefaultTitleId(this);

		// The local flag is true when the dialog was showing or a fetch was pending, and it
		// selects the load age below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch counts as showing for this decision.
			showingTrackInfo = showingTrackInfo || trackInfoItem != null;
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

		// A refresh request does not survive recreation; it is cleared here.
		pendingRefresh = false;

		// The playlist comes from the manager only when it is not already loading. An expandable
		// list is requested from the saved file; a fixed list is built from resources and attached
		// at once.
		if (!Audio280401_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio280401_track_types,
					R.array.Audio280401_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;

				// Passes 0 instead of the 24-hour age when track info was showing or being
				// fetched.
				requestPlaylistLoad(!showingTrackInfo ? offlineThresholdMilliSecs : 0);
			} else {
				// The fixed list gets the same id, source, modes and class name as the one built
				// for expanding.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = RemoteStorageRef;
				builder = builder.fromResources(
						this,
						R.array.Audio280401_track_files,
						R.array.Audio280401_track_titles,
						R.array.Audio280401_track_descriptions,
						R.array.Audio280401_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				setupAdapter();
			}
		} else {
			// While a load runs, the flags come from the saved state; without saved state they are
			// worked out from the resources again.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio280401_track_types,
								R.array.Audio280401_track_files);
			}
			
			// An expand already running gets its spinner back.
			if (Audio280401_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// The volume keys then change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save screen rotation state
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// The rotation is recorded when the display is available.
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 asks for the toolbar theme colors until onToolbarSwatchReady supplies real ones.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: 2 is the info dialog and 3 the waiting dialog. Both are built once here
		// and filled or started in onPrepareDialog each time they show.
		Dialog dialog = null;
		switch (id) {

		/*
		 * Track info
		 */
		case 2:
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
					null /* root */);

			// Fields are filled in "onPrepareDialog"
			dialog = new AlertDialog.Builder(
					this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear the flag, so neither a restore nor
							// onPrepareDialog shows the dialog again.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		// Indeterminate, because the fetch does not report progress.
		case 3: /* waiting */
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(this.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					// Cancelling stops the running task and removes the dialog, so the next
					// showDialog(3) creates it and starts a new fetch.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(3 /* waiting */);
					}
				}
			});
			dialog = progress;
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/*
	 * Create options menu (action bar).
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		// The share item is shown when showShareItem is set; the refresh item is kept only when
		// needRefreshAction is set.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When showShareItem is set, share is pinned to the action bar with its icon.
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept so the spinner can attach; a spinner deferred by
		// startRefreshProgress starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Passes the inflater and menu on to the base class's own menu handling.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager
				.loadContentAd(this,
						(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Any running info task is cancelled, and the references that task callbacks might use are
		// dropped.
		super.onDestroy();
	
		/* Clean up pending track info tasks */
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/*
	 * Handle options menu selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items left with response false go to the superclass as well.
		boolean response = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(Audio280401.this,
					getString(R.string.no_current_track),
					Toast.LENGTH_LONG).show();
			response = true;
			break;
		// Shuffle selections leave response false, so the superclass also receives them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				response = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				response = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				response = true;
			}
			break;
		case R.id.refresh: {
			// The scroll position is saved before expanding, so setupAdapter can restore it when
			// the expanded list arrives.
			savePositionState();
			requestPlaylistExpand();
			getEventName();
			getActivityTitleForAnalytics();
			response = true;
			break;
		}

		case R.id.share:
			String shareText = "";
			// The service's now-playing text is preferred unless it is the no_track text; the
			// current item's uri is appended when the item has one.
			if (audioService != null && audioService.isPrepared()) {
				String trackText = audioService.getNowPlayingText();
				
				if (trackText != null && trackText.length() > 0
						&& !trackText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to,
							trackText);
				}
				
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUri()) {
					if (shareText.length() > 0)
						shareText += " ";
					shareText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// With no prepared service, the current local item is described instead.
				AudioItem selectedItem = playlist.getCurrentItem();
				shareText = describeItem(selectedItem);
			}
			// An empty result falls back to "listening to" plus the app title.
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to,
						AppDefaults.getTitle(this,
								defaultTitleId));
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);

			response = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						Audio280401.this, audioService.getClass());
				startService(intent);
			}
			response = true;
			break;
		}

		// Only unhandled items are offered to the superclass, and its answer becomes the result.
		if (!response) {
			if (super.onOptionsItemSelected(item)) {
				response = true;
			}
		}

		return response;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Saved on each pause, so the list position survives even if the process is killed later.
		savePositionState();
		configRetained = false;
	}

	/*
	 * Update dialog fields and views prior to making it visible.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		/*
		 * Track info
		 */
		case 2:
			// Filled each time the dialog shows, from fields set by showTrackInfo or restored in
			// onCreate.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text.
					String title = trackInfoTitle == null ||
						trackInfoTitle.length() == 0 ?
							getString(R.string.track_has_no_title) :
							trackInfoTitle;
					
					titleText.setText(title);
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, rule and text show together when its value is non-empty
				// and hide together otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll position is restored only when a description is present.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									// Posted, so it runs after the dialog lays out its text; an
									// immediate scrollTo would be limited by the not yet measured
									// content.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}
			break;

		case 3: /* waiting for track info */
			// Starts the fetch for the waiting dialog. The listener and fallback classes are given
			// this activity and the item to report back.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams are queried for stream metadata; other items for file tags.
				if (item.type.isLiveStream()) {
					// A stream that failed before skips the network and shows its info with empty
					// metadata.
					if (isNewTrackHtml(item.uri)) {
						trackInfoItem = item;
	
						StreamInfoTask.DialogListener onTaskLoaded =
								new Audio280401_StreamInfoListener(this, item);
						
						StreamInfoTask stream_info_task = new StreamInfoTask(onTaskLoaded);
						infoTask = stream_info_task;
						stream_info_task.execute(new String[] { item.uri });
					} else {
						// showTrackInfo also removes the waiting dialog.
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoListener onTaskLoaded =
							new Audio280401_TrackInfoListener(this, item);
					
					// Asset items are opened from the app package, under the playlist folder when
					// one is set.
					if (item.isAsset()) {
						// Read the asset file info in the background.
						AssetInfoTask fetch_info_task = new AssetInfoTask(onTaskLoaded);
						infoTask = fetch_info_task;
						try {
							String filePath = item.uri;
							String folderPath = (playlist != null) ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" opens "music/a.mp3"; a null
							// or empty folder opens the uri as is.
							if (folderPath != null && !"".equals(folderPath)) {
								filePath = folderPath + "/" + filePath;
							}
							AssetFileDescriptor afd = getAssets().openFd(filePath);

							fetch_info_task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ioe) {
							ioe.printStackTrace();

							// On a failed open the task state is cleared and the fallback is
							// posted to run on the activity's thread.
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio280401_TrackInfoFallback(this, item)); /* failed */
							}
						}
					} else {
						// Items that are neither live streams nor assets are read from their uri
						// by ItemInfoTask.
						ItemInfoTask fetch_info_task = new ItemInfoTask(onTaskLoaded);
						infoTask = fetch_info_task;
						fetch_info_task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With nothing to fetch, the waiting dialog is removed and the user is told.
				if (handler != null) {
					// With no item, the error runnable is posted instead of starting a fetch.
					handler.post(new Audio280401_TrackInfoErrorRunnable(this));
				}
			}
			break;
			
		default:
			break;
		}
	}

	/*
	 * Check the current shuffle and repeat modes in the options menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Ticks the submenu entries that match the stored modes each time the menu opens.
		MenuItem shuffle_menu_item = menu.findItem(R.id.shuffle_mode);
		if (shuffle_menu_item != null) {
			SubMenu submenu = shuffle_menu_item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();

				// SEQUENTIAL ticks "off"; any other mode ticks "on".
				MenuItem item = submenu.findItem(
						mode == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off :
									R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeat_menu_item = menu.findItem(R.id.repeat_mode);
		if (repeat_menu_item != null) {
			SubMenu submenu = repeat_menu_item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();

				// OFF, and any mode not listed in the switch, ticks "off".
				int resId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = submenu.findItem(resId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/*
	 * Handler for permission requests
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[], int[] grantResults) {
		// The request code is the menu group sent by setAsType; the position comes from
		// pendingPosition, set before the request.
		switch (requestCode) {
		case MENU_GROUP_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// Permission is granted, set the ringtone now.
				startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);

			}
			break;
		}

		case MENU_GROUP_NOTIFICATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// Permission is granted, set the notification sound now.
				startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);

			}
			break;
		}

		case MENU_GROUP_ALARM: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// Permission is granted, set the alarm sound now.
				startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);

			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
		// Cleared whatever the result, including the codes passed to the superclass.
		pendingType = -1;
		pendingPosition = -1;
	}

	/*
	 * Reload or re-expand an expandable playlist when coming back.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable lists refresh on return: an expanded status expands again and a saved
		// status reloads within the 24-hour age; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			// The status comes from the manager, so a change made while stopped is seen here.
			PlaylistStatus status = Audio280401_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(offlineThresholdMilliSecs);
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
		// Indicate we are saving data (configuration instance state)
		configRetained = true;

		// Only records that a configuration change is retaining state; the superclass decides what
		// is retained.
		return super.onRetainCustomNonConfigurationInstance();
	}

	/*
	 * Save the track info dialog state and other live values.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The item is saved only while a fetch is pending; onCreate reads it back under the same
		// key.
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		// Keys must match the reads in onCreate exactly, including the spelling of "LastBad7Html".
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	
		/* Only do this if the dialog exists and is showing */
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is read from the live dialog only while it shows; otherwise
			// onCreate defaults it to 0.
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				/* Read the scroll position and save it */
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Saved even when null; the matching getString calls return null for them.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/*
	 * Bind to the audio service and register the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor binding, pairing with the unbind in onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// The START action and player type 0 go to AudioService; BIND_AUTO_CREATE creates it
			// if it is not running.
			Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START",
					null,
					Audio280401.this, AudioService.class);
			intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
					0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when null, and onStop unregisters and nulls it, so one
		// start and stop cycle registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update state, in case it changed before registering our listening of
		// changes for playback state UI
		updatePlaybackUi();
	}

	/*
	 * When going out of focus, unbind from service, but do not stop it from
	 * running (if playlist active). Unregister any listeners to playlist state
	 * changes.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable list is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio280401_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		// The cache status task is cancelled so it stops walking the playlist after the activity
		// stops.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		
		// Unbinds only when bound; the service, started through startService, can keep playing.
		if (serviceBound) {
			// Unbind
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		
		// Forget different variables we were caching for playback state UI
		trackTitleView = null;
		// The cached views are dropped so the next updatePlaybackUi and title update look them up
		// again.
		seekBar = null;

		// Clears the spinner and any deferred start.
		stopRefreshProgress();
	}

	/*
	 * Cache the toolbar color and apply it to the playback controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int bodyBackgroundColor,
			int bodyTextColor) {
		// -1 means no toolbar background was found, so the controls keep their background; the
		// text color is applied either way.
		if (bodyBackgroundColor != -1) {
			toolbarColor = bodyBackgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		// Passing -1 here falls back to the toolbar theme color.
		applyThemeColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/*
	 * Set the main layout of the activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	 * Updates the playback controls on state changes of the audio service.
	 */	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service plays this list, so another activity's
			// playback does not change these controls.
			String action = intent.getAction();

			/* No current playlist, no active player, don't care */
			if (!isPlaylistActive())
				return;
			
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED"
					.equals(action)) {
				
				String state_name = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");
				intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
						0);
				
				// The state travels as an enum name and is turned back with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_name);
				switch (state) {
				// Preparing shows pause, stops any blinking with the time visible, and resets the
				// bar and label to zero.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPause(true);
					if (blinkController != null) {
						if (currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
					
				// updatePlaybackUi restarts the progress loop; the pause button and a steady time
				// follow.
				case Playing:
					updatePlaybackUi(); // updates play/pause and progress runnable
					updatePlayPause(true);
					
					if (blinkController != null) {
						if (currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
					
				// Paused shows play and starts blinking the current time.
				case Paused:
					updatePlayPause(false);
					if (blinkController != null)
						blinkController.start();
					break;
					
				// The seek bar may not be looked up yet, so it is fetched here before resetting.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPause(false);
					if (blinkController != null) {
						if (currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					
					// Stopping clears a real title; a null title or the no_track text is left as
					// it is.
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				
				// The rows are redrawn, since they show the playback state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position extra defaults to 0 when missing.
				if (seekBar != null) {
					int position_msecs =
						intent.getIntExtra(
								"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION",
								0);
					seekBar.setProgress(position_msecs);
					setCurrentTime(TimeFormatter.format(position_msecs));
				}
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent.getStringExtra(
						"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while stopped with a real title shown, the new text
				// is blanked, so a stop keeps the title clear.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					/* Stopped playback clears the status */
					text = "";
				}
				
				setTrackTitle(text);
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// Nothing to do
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR"
					.equals(action)) {
				// A non-null error message replaces the track title.
				String error = intent.getStringExtra(
						"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}
	
	/**
	 * Receives load, expand, save and error results from the playlist manager and installs the new
	 * playlist in the activity, the adapter and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// same_list is computed before the field is replaced, so it compares the service
				// with the list shown until now. It is true when the service has no list or holds
				// that same list, and false with no service.
				boolean same_list = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				// Shuffle and repeat modes come from the preferences
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();

				// The manager's current playlist is the result; the stored modes are applied to
				// it, since preferences are the source of the modes.
				Playlist updated_playlist = Audio280401_PlaylistManager.getCurrentPlaylist();
				if (updated_playlist != null) {
					playlist = updated_playlist;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;

					// The service gets the new list first, keeping its current track; the adapter
					// is then hooked up, which may consume a pending refresh.
					setPlaylistFromManager(playlist);

					// Now hook up the new playlist to the list in the UI
					setupAdapter();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again with the modes just applied.
					savePlaylist();

					// If the service was using the same list, point it at
					// the newly received one.
					if (same_list) {
						// Runs only when same_list is true, which requires a non-null
						// audioService.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					
					// Blinking restarts if the service is paused on this list.
					if (audioService != null &&
							isPlaylistActive() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null)
							blinkController.start();
					}
				}

			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// No saved list within the allowed age: build it by expanding instead.
				requestPlaylistExpand();

			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same installation as for a load, without saving here, since the expand request
				// asked the manager to save; the spinner stops afterwards.
				boolean same_list = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();

				Playlist updated_playlist = Audio280401_PlaylistManager.getCurrentPlaylist();
				if (updated_playlist != null) {
					playlist = updated_playlist;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;

					setPlaylistFromManager(playlist);

					// Now hook up the new playlist to the list in the UI
					setupAdapter();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update playlist in service
					if (same_list) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Turn off the spinner (progress bar) in the action bar
				stopRefreshProgress();

			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do here
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280401.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status travels as an enum name; loading and saving errors are ignored
					// here.
					PlaylistStatus playlist_status = PlaylistStatus.valueOf(status);
					
					switch (playlist_status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
						
					// An expand error also stops the spinner, so it does not spin forever.
					case ERROR_EXPANDING:
						// Turn off the spinner (progress bar) in the action bar
						stopRefreshProgress();
						break;
					}
				}
			}
		}
	}
	
	/*
	 * Background task that brings the cache states of the playlist items in
	 * line with the downloaded files and the audio service.
	 */
	final class CacheStatusTask extends AsyncTask {
	
		/**
		 * The owning activity whose playlist, services and list this task reads and updates.
		 */
		Audio280401 activity;
	
		@Override
		protected final void onCancelled() {			
		}
		
		/* Update UI when done */
		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground is unboxed; the rows are redrawn only when something
			// changed and the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected final Object doInBackground(Object[] unused) {
			// Runs off the UI thread, checking isCancelled each iteration so onStop's cancel stops
			// it between items.
			boolean changed = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Read once per run, so a settings change applies on the next run.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					// When the service plays another list, no item here is current: the empty
					// placeholder and fromCurrentPlaylist both guard this.
					boolean fromCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem audioItem = fromCurrentPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem == null)
							continue;
						String uri = playlistItem.uri;
						// Matches each row against the service's current item to tell the playing
						// track from stale states.
						boolean isCurrentItem = playlistItem.isSameAs(audioItem);
						
						if (activity.audioCacheService.contains(uri)) {
							CacheItem item = activity.audioCacheService.getItem(uri);
							// A downloaded flag is dropped when caching is disabled or the file is
							// missing. Example: with caching off, every item marked downloaded
							// flips to not downloaded.
							if (item.downloaded
									&& !(cacheEnabled && activity.isCachedFile(uri))) {
								// The file is gone, so it is no longer downloaded
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
							
							CacheItem.CacheState status = item.state;
							// Queued items start downloading when auto-download is on; otherwise a
							// PLAYING or STREAMING state on a row the service is not playing
							// becomes STOPPED.
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
								if (playlistItem.isCacheable()
										&& !playlistItem.type.isLiveStream()) {
									activity.audioCacheService.download(playlistItem.uri, false, false);
								}
							} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
									&& (!fromCurrentPlaylist || !isCurrentItem)) {
								activity.audioCacheService.setStatus(
										uri,
										CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						
						// The current item's state is set from the service after the checks above,
						// so it wins over any STOPPED set for it.
						if (fromCurrentPlaylist && isCurrentItem) {
							// Update from current audio service
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// No service to query, only check the downloaded files
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem == null)
							continue;
						
						String uri = playlistItem.uri;
						if (activity.audioCacheService.contains(uri)
								&& activity.audioCacheService.getItem(uri).downloaded
								&& !(cacheEnabled && activity.isCachedFile(uri))) {
							activity.audioCacheService.setDownloaded(uri, false);
							changed = true;
						}
					}
				}
					
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService; 
			}

			// Returns whether any cache state changed, for onPostExecute.
			return new Boolean(changed);
		}
	}
}
