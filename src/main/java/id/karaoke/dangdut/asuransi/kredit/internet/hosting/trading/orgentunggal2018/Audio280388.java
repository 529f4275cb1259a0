/*
 * Shows a list of audio tracks with player controls, and drives playback through a bound
 * AudioService instead of playing audio itself. On create it either builds the playlist directly
 * from resource arrays or, when the track types need expanding, asks the playlist manager service
 * to load a saved JSON file or expand the list, and learns the result from a broadcast receiver.
 * onStart binds the audio service and registers three receivers, and onStop unbinds and
 * unregisters them, so the seek bar, title and play/pause buttons follow service state and
 * broadcasts only while the activity is started. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the local playlist and the service's copy. Track context menu
 * actions set ringtones through a chain of permission steps, show a track info dialog, share text,
 * or drive the cache service.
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
 * The track list adapter calls back into this activity through the two listener interfaces for row
 * taps and row context menus, and the control buttons share the single onClick handler.
 */
public class Audio280388 extends AndromoActivity implements
		View.OnClickListener, TrackListAdapter.TrackSelectListener,
		TrackListAdapter.TrackMenuListener {
	private static boolean sFirstRun = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether the parent
	 * screen can be reached for the "material" style.
	 */
	private static NavigationHelper sParentChecker = new NavigationHelper();

	/**
	 * Replaced in onStart with the value read from PodcastPreferences, so this initial value holds
	 * only until the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Starting tint for the shuffle and repeat icons; applyThemeColors replaces it once the
	 * toolbar theme or swatch color is known.
	 */
	private int inactiveTintColor = -536870913;
	/**
	 * serviceBound is set only by the connection callback, while serviceBindRequested is set as
	 * soon as bindService is called, so onStart and playTrack do not issue a second bind while one
	 * is still pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;
	private int toolbarColor;
	private int themeColor = -536870913;
	private boolean blinkOn = false;
	/**
	 * Holds the sound type the user picked (1 ringtone, 2 notification, 3 alarm) while permission
	 * dialogs, the system settings screen and the permission callback run; -1 means nothing is
	 * pending. The same number is used as the permission request code.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist position of the track waiting to become a sound, kept beside
	 * pendingPermissionRequest and cleared to -1 with it.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Compared in isNewUrl: a live stream whose URL equals this value gets empty metadata instead
	 * of a new metadata request. It survives recreation under the "LastBad7Html" key.
	 */
	volatile String lastFailedUrl;
	private boolean retainingInstance;
	/**
	 * When true the playlist comes from the playlist manager service, is saved in onStop and is
	 * reloaded or re-expanded in onRestart; when false it is built from resources in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshTrackList or service connection starts playback at track 0 and
	 * clears the flag again.
	 */
	private boolean pendingRefresh;
	private boolean shareInOptionsMenu = true;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it is set for expandable
	 * playlists and restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can start the spinner once the item is available.
	 */
	private boolean refreshSpinning;
	private MenuItem refreshMenuItem;
	/**
	 * The trackInfo fields hold the content of the track info dialog (id 2); onPrepareDialog reads
	 * them and onSaveInstanceState stores them so the dialog shows the same text after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoTitle;
	int trackInfoScrollY;
	View trackInfoView;
	/**
	 * Track whose details are being fetched while the progress dialog (id 3) shows; it is saved as
	 * a parcelable so a fetch in progress is restarted after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info task, kept so it can be cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * These four switches decide which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean alarmSoundEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Resolved once in onCreate and used for share text when no track label can be built.
	 */
	private int fallbackTitleId = -1;
	/**
	 * The activity's playlist; onServiceConnected swaps it for the service's instance when both
	 * are the same playlist, and the playlist manager receiver replaces it after a load or expand.
	 */
	private Playlist playlist;
	/**
	 * Filled in by audioServiceConnection and set back to null in onDestroy; until the bind
	 * completes it is null, which is why most handlers check it first.
	 */
	private AudioService audioService;
	private CacheLoadTask playlistLoader;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the started state.
	 */
	private CacheStateTask cacheTask;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Last text put in the title view, kept even when the view is missing so onSaveInstanceState
	 * can store it under "StatusText".
	 */
	private String statusText;
	/**
	 * Created when the activity is constructed, so runnables posted to it run on the main thread;
	 * showTrackInfo and the info fallback paths post UI work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Recorded in onCreate from the default display.
	 */
	private int displayRotation = -1;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Builds the share label as the title, an optional parenthesised group of album, artist and
	 * year, then the URI. For example title "A", no album, artist "B", year "1999" gives "A (B,
	 * 1999)", followed by " " and the URI when hasUri is true. With no title but a URI, the label
	 * is the URI alone; with a null item or neither value, an empty label is passed into the
	 * listening_to string.
	 */
	private String formatTrackLabel(AudioItem audioItem) {
		String trackLabel = "";

		if (audioItem != null
				&& audioItem.title != null && audioItem.title.length() > 0) {
			String title = audioItem.title;
			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;

			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			trackLabel = title;

			// The parentheses are only added when at least one of the three parts is present, and
			// only the present parts are joined with ", ". For example album "X", artist "Y", no
			// year gives " (X, Y)".
			if (hasAlbum || hasArtist || hasYear) {
				trackLabel += " (";
				if (hasAlbum) {
					trackLabel += album;
					if (hasArtist) {
						trackLabel += ", " + artist;
					}
					if (hasYear) {
						trackLabel += ", " + year;
					}
				} else {
					if (hasArtist) {
						trackLabel += artist;
						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else {
						if (hasYear) {
							trackLabel += year;
						}
					}
				}
				trackLabel += ")";
			}

			if (audioItem.hasUri()) {
				if (trackLabel.length() > 0) {
					trackLabel += " ";
				}
				trackLabel += audioItem.uri;
			}
		} else if (audioItem != null && audioItem.uri != null
				&& audioItem.uri.length() > 0) {
			trackLabel = audioItem.uri;
		}

		// The label is always wrapped in the listening_to format string, so the result includes
		// that string's own text even for an empty label.
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Second step of the sound-setting chain, after the write-settings check. It records the type
	 * and position first so every later callback knows what to finish. Without storage permission
	 * it either shows a rationale dialog that requests the permission on OK, or requests it
	 * directly; the answer arrives in onRequestPermissionsResult. With permission it sets the
	 * sound at once and clears the pending values.
	 */
	private void setSoundWithPermission(final int type, final int position) {
		pendingPermissionRequest = type;
		pendingTrackIndex = position;

		// Check if we have write permission
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user, then request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// showConfirmDialog attaches this same listener to both buttons,
								// so the switch on which tells OK from cancel; cancel clears the
								// pending request.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The stored type is the request code, so
									// onRequestPermissionsResult maps codes 1, 2 and 3 back to the
									// right ringtone type.
									ActivityCompat
											.requestPermissions(
													Audio280388.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Maps the type codes to RingtoneManager types; the same mapping appears in
			// onRequestPermissionsResult and in context menu groups 1 to 3. Any other code does
			// nothing but still clears the pending values.
			switch (type) {
			case 1:
				setRingtoneFromTrack(position,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromTrack(position,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromTrack(position,
						RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the playlist saved in the JSON file, passing the
	 * maximum age in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the receiver answers PLAYLIST_NOT_LOADED by expanding the playlist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
		Intent intent = new Intent(
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.action.LOAD",
				null, this, Audio280388_PlaylistManager.class);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
				"Audio280388_playlist.json");
		intent.putExtra(
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(intent);
	}

	// clear the track info task
	void resetTrackInfo() {
		trackInfoLoader = null;
	}

	// show the track info text from its top
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	// clear the item whose track info was requested
	void clearTrackInfoItem() {
		pendingTrackInfoItem = null;
	}

	/**
	 * Runs the result of a metadata fetch on the handler's thread. It clears the loader and
	 * pending item at once, then in the posted runnable closes the progress dialog (id 3), fills
	 * the trackInfo fields and shows the info dialog (id 2), whose views are filled in
	 * onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem audioItem,
			final StreamMetadata metadata) {
		trackInfoLoader = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";
					// StreamMetadata.empty() is compared by reference, so only that exact object
					// counts as no metadata.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String lineSeparator = System
								.getProperty("line.separator");

						// When the stream reports a song title, it goes under the track title
						// after a blank line.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator
									+ lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// A status of 0 is shown as offline. Any other value is shown as
						// online.
						shoutcast = getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) +
								lineSeparator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so onPrepareDialog hides those rows for
					// this item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode on the local playlist and on the service's playlist, shuffling the
	 * local one when switching to SHUFFLE. It persists the mode under PLAYLIST_MODE, which is what
	 * loadShuffleMode, onClick and the options menu read back, and shows the toast only when text
	 * is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		// The service may hold its own playlist instance; update its shuffle mode as well.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// Reshuffle unless both playlists are already in the same order.
			boolean needReshuffle;
			// The service copy is shuffled only when switching to SHUFFLE and its order differs
			// from the local playlist, or when there is no local playlist to compare with; a copy
			// already in the local order is left as it is.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					needReshuffle = !servicePlaylist.hasSameOrder(playlist);
				} else {
					needReshuffle = true;
				}
			} else {
				needReshuffle = false;
			}
			if (needReshuffle) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a following loadShuffleMode sees the new value.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SEQUENTIAL and any other value reset the normal icon with the inactive tint; SHUFFLE keeps
	 * the drawable already set and only applies themeColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// Update the shuffle indicator
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					// Show regular icon and inactive color
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// Keep the icon and show the active color
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// Show regular icon and inactive color
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shows the repeat state: OFF uses the normal icon with the inactive tint, ONE_TRACK uses the
	 * "1" icon with themeColor, and ALL_TRACKS uses the normal icon with themeColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// Update the repeat indicator
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					// Show regular icon and inactive color
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// Show icon with "1" and active color
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					// Show regular icon and active color
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// Show regular icon and inactive color
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}

		}
	}

	/**
	 * The service is updated through its setter and the local playlist through its field, then the
	 * mode is persisted under REPEAT_MODE for loadRepeatMode, onClick and the options menu.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPlaylistPrefs();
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
	 * The same click listener is attached to both OK and cancel, so callers must switch on the
	 * button id; the cancel listener covers dismissals such as back or touching outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onPositiveClickListener)
				.setNegativeButton(android.R.string.cancel, onPositiveClickListener)
				.setOnCancelListener(onCancelListener);

		builder.create().show();
	}

	/**
	 * Pause is shown only while playing and while the service plays this activity's playlist; in
	 * every other case play is shown. The buttons are looked up lazily because they come from the
	 * stub inflated in onCreate.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean cur = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (cur) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (cur) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null URL counts as not new. onPrepareDialog uses this to skip a metadata request for a
	 * stream URL equal to lastFailedUrl and shows empty metadata instead.
	 */
	private boolean isNewUrl(String url) {
		if (url != null) {
			return !url.equals(lastFailedUrl);
		}
		return false;
	}

	/**
	 * First step of the sound-setting chain when canWriteSettings is false. OK opens the system
	 * write-settings screen for this package with request code 50; onActivityResult checks the
	 * permission again and resumes through setSoundWithPermission, while cancel or dismissal
	 * clears the pending values.
	 */
	private void requestWriteSettingsAndSet(final int type, final int position) {
		pendingPermissionRequest = type;
		pendingTrackIndex = position;

		// Show explanation as to why we need this permission
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Reuses one Toast instance and only changes its text, so empty or null messages show nothing.
	 */
	private void showToast(String message) {
		// Show the message as a toast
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
	private Toast toast = null;
	/**
	 * A color of -1 means no swatch is available, so themeColor is taken from the toolbar_theme's
	 * primary color; if that attribute resolves to 0, themeColor keeps its previous value. The
	 * inactive tint is derived from the same theme through getSecondaryColor and equals themeColor
	 * when there is no theme. It then tints the controls that exist. It is called with -1 from
	 * onCreate and with the title text color from onToolbarSwatchReady.
	 */
	private void applyThemeColors(int actionBarBackgroundColor) {
		// If no swatch color is available yet then get the color from
		// the text color in the toolbar_theme attribute.
		if (actionBarBackgroundColor == -1) {
			int menuThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (menuThemeResId != 0) {
				actionBarBackgroundColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.obtainTheme(this, menuThemeResId));
				themeColor = actionBarBackgroundColor;
			}
		} else {
			themeColor = actionBarBackgroundColor;
		}

		// Determine contrasting tint color for inactive controls such as the shuffle icon
		inactiveTintColor = themeColor;
		int menuThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (menuThemeResId != 0) {
			inactiveTintColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.obtainTheme(this, menuThemeResId), themeColor);
		}

		// Apply theme colors to controls

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(themeColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(themeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(themeColor);
		}
	}

	/**
	 * Validates each condition in turn and shows a toast at the first failure: external storage
	 * mounted, a playlist, a valid index, not a live stream, and telephony for the ringtone type.
	 * When all pass it starts SetRingtoneService with the item, the playlist folder and the type,
	 * and the service reports back with RINGTONE_SET or ERROR broadcasts.
	 */
	private void setRingtoneFromTrack(int position, int ringtoneType) {
		String sdCardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						// Setting the ringtone sound requires telephony.
						boolean hasPhoneService = hasPhoneService();
						// Notification and alarm sounds are allowed without telephony; only the
						// ringtone type requires it.
						if (hasPhoneService || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// SD card not available
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist to the position, hands the playlist to the service and starts its play
	 * action with TRACK_INDEX. It needs recyclerView from onCreate, and it does nothing beyond the
	 * index change when there is no adapter item or no bound service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// Get the audio item associated with the row
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) ((TrackListAdapter) adapter).getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
					position);
			startService(intent);

			// Clearing the cached title view makes setupSeekBar fetch it again and set the now
			// playing text, because setupSeekBar only sets the title when this view is null.
			trackTitleView = null;

			// If the service is not yet bound, the bind's connection callback calls setupSeekBar;
			// otherwise it is called here directly.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				setupSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio_event": the lower-cased prefix plus the suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gives the user-facing name of a RingtoneManager type for toast messages; any value other
	 * than the three sound types throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String soundTypeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds an empty playlist with this activity's id, stored modes and class name, and sets it
	 * as the manager's current playlist. It then sends the resource ids of the four track arrays
	 * with SAVE_AFTER_EXPANDING set. The spinner started here is stopped by the PLAYLIST_EXPANDED
	 * broadcast or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		// Start a service to expand the playlist
		Intent intent = new Intent(
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio280388_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(
				this);
		playlistBuilder.id = "Audio280388/playlist_762122_643747_280388";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = loadShuffleMode();
		playlistBuilder.repeatMode = loadRepeatMode();
		playlistBuilder.className = Audio280388.this
				.getClass().getName();
		Playlist expandablePlaylist = playlistBuilder
				.build();

		Audio280388_PlaylistManager
				.setCurrentPlaylist(expandablePlaylist);

		intent.putExtra(
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio280388_track_files);
		intent.putExtra(
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio280388_track_titles);
		intent.putExtra(
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio280388_track_descriptions);
		intent.putExtra(
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio280388_track_types);
		intent.putExtra(
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
				"Audio280388_playlist.json");
		intent.putExtra(
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use or gives the current playlist to the existing one, then
	 * scrolls to the row saved by savePlaybackState. If a refresh is pending, it starts track 0
	 * when the service is stopped, or paused on a different playlist, and then clears the flag.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		// Create the adapter, or hand the current playlist to the existing one
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new TrackListAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio280388);
			recyclerView.setAdapter(adapter);
		} else {
			((TrackListAdapter) adapter).setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (pendingRefresh && playlist != null && audioService != null) {
			boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
				playTrack(0);
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
	 * getPreferences, which holds the list position and playback state.
	 */
	private SharedPreferences getPlaylistPrefs() {
		return getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * With a non-null preferences object, valueOf either returns a constant or throws for a stored
	 * string that is not a constant name, so the fallbacks below run only when getPlaylistPrefs
	 * returns null. With nothing stored the default is OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				// Use most likely default (no repeat)
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as loadRepeatMode: the stored PLAYLIST_MODE name wins, SEQUENTIAL is the
	 * default when nothing is stored, and the fallbacks run only without a preferences object.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				// Use most likely default (sequential shuffle mode)
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), and the
	 * playlist's playback state and current index. It is called from onPause and before a refresh,
	 * and refreshTrackList scrolls back to the stored row.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleRow == RecyclerView.NO_POSITION) {
				firstVisibleRow = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleRow);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's playlist is the same playlist as this one. Identity is checked
	 * through isSameAs, not by reference.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;

		if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())) {
			playing = true;
		}
		return playing;
	}

	/**
	 * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so it returns
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean res = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			res = Settings.System.canWrite(this);
		}

		return res;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only a device reporting
	 * PHONE_TYPE_NONE is treated as without telephony.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Replaces the refresh item's action view with a ProgressBar. When the menu item does not
	 * exist yet, the request is kept in refreshSpinning, which onCreateOptionsMenu honours and
	 * onSaveInstanceState stores.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			refreshSpinning = false;
		} else {
			// Delay starting refresh spinner until it is available
			refreshSpinning = true;
		}
	}

	/**
	 * Restores the refresh icon by clearing the action view, and always clears the pending
	 * request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinning = false;
	}

	/**
	 * Enables the seek bar only while the service is bound and plays this playlist. When the
	 * service is prepared, the bar's maximum is the duration and its progress the position, with
	 * -1 shown as 0 and "0:00". While playing it schedules progressUpdater after 1000 ms, which
	 * then reschedules itself.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String polledText;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						polledText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						polledText = "0:00";
					}
					setCurrentTimeText(polledText);

					// The duration is read again for the total-time label; a value of -1 shows
					// "0:00".
					duration = audioService.getDuration();
					if (duration != -1) {
						polledText = TimeFormatter.format(duration);
					}
					else {
						polledText = "0:00";
					}
					setTotalTimeText(polledText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,
								1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only when the service is still playing this playlist;
				// the current-time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Sets the playlist as the manager's current playlist before sending SAVE with the file name,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.action.SAVE",
				null, this,
				Audio280388_PlaylistManager.class);

		intent.putExtra(
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",
				"Audio280388_playlist.json");

		Audio280388_PlaylistManager
				.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected in it
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service already holds the activity's playlist, no index search is needed;
				// if it holds some other playlist that is not the same as the new one, the method
				// returns without handing anything over.
				Playlist.checkConsistency();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's own index is kept when it still points at the service's
					// current item. Otherwise the current item is searched in the new playlist,
					// first with indexOf and then by URI, and the index is only applied when it is
					// valid in the new playlist.
					int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
					if (servicePlaylistTrackIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrackIndex), audioService.getCurrentItem())) {
						// Find the service's current track in the new playlist
						AudioItem servicePlaylistAudioItem = audioService
								.getCurrentItem();
						if (servicePlaylistAudioItem != null) {
							servicePlaylistTrackIndex = newPlaylist
									.indexOf(servicePlaylistAudioItem);
							if (servicePlaylistTrackIndex == -1) {
								// Fall back to finding the track by its uri
								servicePlaylistTrackIndex = newPlaylist
										.indexOfUri(servicePlaylistAudioItem.uri);
							}
						} else {
							servicePlaylistTrackIndex = -1;
						}
					}
					if (newPlaylist
							.isValidIndex(servicePlaylistTrackIndex)) {
						newPlaylist.setCurrentIndex(servicePlaylistTrackIndex);
					}
				}

				// Copy the playback state from the service
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Both receivers pass the activity's playlist here, so after this call the service
			// plays from that same object, with startIndex reset to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Adapter callback for a row tap; negative positions are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id encodes the action and its item id carries the track position;
	 * onContextItemSelected reads them back. Group 6 is track info, 1 ringtone (only with
	 * telephony), 2 notification sound, 3 alarm sound and 4 share. An out-of-range position adds
	 * nothing.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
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
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio280388_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsAndSet. If the grant is now there, the
	 * pending sound continues through the storage permission step; otherwise the pending values
	 * are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionRequest,
							pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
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
	 * Play hands the playlist to the service and starts the current index. Previous and next go to
	 * the service when it plays this playlist; otherwise they only move the local index and redraw
	 * the list. The shuffle button toggles the stored mode, and the repeat button cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					// If the playlist hasn't been initialized then start at the first track
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
							0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// Any stored mode other than SEQUENTIAL switches back to SEQUENTIAL.
				switch (shuffleMode) {
					case SEQUENTIAL:
						// Set shuffle mode to shuffle
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
						break;
					default:
						// Set shuffle mode to sequential
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
						break;
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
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

	/**
	 * The item id is the track position and the group id is the action, as set in
	 * onCreateTrackContextMenu. An item id of -1 and unknown groups go to the superclass; every
	 * handled group returns true, even when it did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			// Both branches only set the pending item and show the progress dialog;
			// onPrepareDialog then chooses the metadata task from the item type.
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist
							.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.type.isLiveStream()) {
							// Obtain stream metadata
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						} else {
							// Obtain file metadata
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;
			case 1:
				// Ringtone
				if (ringtoneEnabled) {
					// Without the write-settings grant the settings screen is shown first; with it
					// the flow goes to the storage permission step, and both paths end in
					// setRingtoneFromTrack.
					if (canWriteSettings()) {
						setSoundWithPermission(1, itemId);
					} else {
						requestWriteSettingsAndSet(1, itemId);
					}
				}
				break;
			case 2:
				// Notification sound
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, itemId);
					} else {
						requestWriteSettingsAndSet(2, itemId);
					}
				}
				break;
			case 3:
				// Alarm sound
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, itemId);
					} else {
						requestWriteSettingsAndSet(3, itemId);
					}
				}
				break;
			case 4:
				// Share
				if (shareEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null) {
							// A playlist item with neither title nor URI still gives the
							// listening_to text with an empty label; the fallback to the app title
							// applies only when the formatted result is empty.
							String shareText = formatTrackLabel(audioItem);

							if (shareText.length() == 0) {
								shareText = getString(
										R.string.listening_to,
										AppDefaults.getTitle(
												this,
												fallbackTitleId));
							}

							shareIntent = new Intent(
									Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Groups 11 and 12 both download a cacheable, non-live item and differ only in
			// autoplay (true for 11, false for 12). They call the bound cache service directly
			// when there is one, otherwise they send the DOWNLOAD action to AudioCacheService.
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri,
									false, true);
						} else {
							Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", audioItem.uri);
							intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download for later
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri,
									false, false);
						} else {
							Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", audioItem.uri);
							intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling works only through a bound cache service; without one the entry does
			// nothing.
			case 13:
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Play
				playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is the current index of the playlist the
			// service is playing, so entries on other rows are ignored.
			case 16:
				// Pause
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isPlayingThisTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemId);

					if (isPlayingThisTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isPlayingCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemId);

					if (isPlayingCurrentTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			// When the row is the track being played, it seeks to 0 and resets the cached
			// progress; otherwise it only resets the cached progress when the cache service is
			// bound. The list is redrawn only if one of these happened.
			case 18:
				// Rewind and clear the saved position
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isPlayingThisTrack = isCurrentPlaylist && playlist.isCurrentIndex(itemId);
					boolean rewound = false;

					if (isPlayingThisTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(itemId), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(itemId), 0);
						rewound = true;
					}
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes through the bound cache service when there is one, otherwise sends the
			// DELETE action with the item URI.
			case 19:
				// Delete the cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", audioItem.uri);
							startService(intent);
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

	/**
	 * Inflates the music controls, wires the buttons and list, restores dialog and refresh state
	 * from a saved bundle, then gets the playlist. If the manager is idle, an expandable playlist
	 * is requested from the manager and a plain one is built from resources at once; if the
	 * manager is busy, its result arrives through the receiver registered in onStart. Theme colors
	 * are applied last, so the tint reaches the inflated controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio280388_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id rather than giving it a new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackTitleId == -1) {
			fallbackTitleId = AppDefaults.getDefaultTitleId(this);
		}

		// Restore track info dialog if applicable
		boolean restoringTrackInfoDlg = false;
		// A pending info fetch counts as restoring the dialog even when the info dialog itself was
		// not showing, so the load below asks for a fresh file with max age 0.
		if (savedInstanceState != null) {
			restoringTrackInfoDlg = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfoDlg;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfoDlg = true;
			}
			// Restore track info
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

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfoDlg = false;
		}

		pendingRefresh = false;

		// Starting a second load or expand while the manager is still busy is avoided; the
		// broadcast from the running job supplies the playlist.
		if (!Audio280388_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine if this playlist type needs to be expanded
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio280388_track_types,
					R.array.Audio280388_track_files);
			if (playlistExpandable) {
				// Max age is 0 while a track info dialog is being restored, otherwise 24 * 60 * 60
				// * 1000 = 86,400,000 ms, one day.
				needRefreshAction = true;
				// Load the playlist from a file, or expand it if needed
				loadPlaylistWithMaxAge(showingTrackInfo || restoringTrackInfoDlg ? 0 : 24 * 60 * 60 * 1000);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio280388/playlist_762122_643747_280388";
				playlistBuilder = playlistBuilder.fromResources(this,
						R.array.Audio280388_track_files,
						R.array.Audio280388_track_titles,
						R.array.Audio280388_track_descriptions,
						R.array.Audio280388_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = loadShuffleMode();
				playlistBuilder.repeatMode = loadRepeatMode();
				playlistBuilder.className = Audio280388.this.getClass().getName();
				playlist = playlistBuilder.build();
				// Initialize the playlist track list ui
				refreshTrackList();
			}
		} else {
			// After recreation these flags were already restored from the bundle; on a fresh start
			// they are computed again, and the spinner is started if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio280388_track_types,
						R.array.Audio280388_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio280388_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Set hardware button volume controls to media volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply toolbar and theme highlight colors before the UI is visible
		applyThemeColors(-1);
	}

	/**
	 * Dialog 3 is the indeterminate progress shown while info is fetched; cancelling it cancels
	 * the running loader. Dialog 2 is the info dialog built around trackInfoView, and both of its
	 * exits clear showingTrackInfo. The contents of each are set in onPrepareDialog every time it
	 * is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 3:
				// Progress while getting track info
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			case 2:
				// Track info
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);

				dialog = (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info)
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
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the action bar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested earlier is started once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Configure the share menu item
		if (shareInOptionsMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Set share icon
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int shareIconId = R.drawable.ic_share_black_24dp;
					shareMenuItem.setIcon(shareIconId);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Configure the refresh menu item
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info task and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackInfoItem = null;

		// Release the reference to the service
		audioService = null;
	}

	/**
	 * Share sends the now playing text plus the track URI when the service is prepared, otherwise
	 * the current playlist item's label, and the app title as a last resort. Repeat items need a
	 * playlist. Refresh saves the list position before expanding. Items left unprocessed,
	 * including the shuffle items, are also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		Playlist.ShuffleMode shuffleMode = null;

		switch (item.getItemId()) {
		case R.id.share: {
			String shareText = "";

			// If audio is playing then share the current track, otherwise share
			// the current playlist item.
			if (audioService != null && audioService.isPrepared()) {
				// Get title of current item
				String nowPlayingText = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title; only the URI is kept in that
				// case.
				if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlayingText);
				}

				// Add the track location
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = formatTrackLabel(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(
						R.string.listening_to,
						AppDefaults.getTitle(this, fallbackTitleId));
			}

			Intent shareIntent = new Intent(
					Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			processed = true;
			break;
		}
		// Falls through to the next case with shuffleMode already set, so the null check there
		// only picks SEQUENTIAL for the off item.
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		case R.id.shuffle_mode_off:
			if (shuffleMode == null) {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}

			setShuffleMode(shuffleMode, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			processed = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(
					Audio280388.this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			processed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			processed = true;
			break;
		default:
			break;
		}

		if (processed) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			// No match
			return false;
		}
	}

	/**
	 * Saving here keeps the list position and current track in preferences for the next
	 * refreshTrackList.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * For dialog 2 it sets the title, with track_has_no_title when empty, and shows or hides the
	 * heading, divider and text of the artist, album, year, stream metadata and description
	 * sections depending on whether each text is non-empty. For dialog 3 it starts the fetch that
	 * matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String trackTitle = trackInfoTitle;
						if (trackTitle == null || trackTitle.length() <= 0) {
							trackTitle = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(trackTitle);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}


					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after this prepare pass, restoring
							// the offset saved in onSaveInstanceState.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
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
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// A live stream with a new URL gets a StreamInfoTask; a URL that is null or equals
				// lastFailedUrl shows the dialog at once with empty metadata.
				if (audioItem.type.isLiveStream()) {
					String metadataUrl = audioItem.uri;
					if (isNewUrl(metadataUrl)) {
						// Get the stream metadata from the server
						pendingTrackInfoItem = audioItem;
						StreamInfoTask task = new StreamInfoTask(new Audio280388_StreamInfoListener(this, audioItem));
						trackInfoLoader = task;
						task.execute(metadataUrl);
						return;
					}
					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}

				pendingTrackInfoItem = audioItem;
				final TrackInfoListener callback = new Audio280388_TrackInfoListener(this, audioItem);

				// Asset tracks are opened from the assets folder as the playlist folder plus "/"
				// plus the URI; for example folder "audio" and URI "a.mp3" give "audio/a.mp3", and
				// an empty folder gives "a.mp3". Other items are passed by URI to ItemInfoTask.
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoLoader = task;
					try {
						AssetFileDescriptor trackFd;
						String audioUri = audioItem.uri;
						StringBuilder assetPathBuilder = new StringBuilder();
						String audioFolder = (playlist != null) ? playlist.folder : null;
						if (audioFolder != null && !"".equals(audioFolder)) {
							assetPathBuilder.append(audioFolder).append("/");
						}
						assetPathBuilder.append(audioUri);
						trackFd = getAssets().openFd(assetPathBuilder.toString());
						task.execute(trackFd);
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoLoader = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio280388_TrackInfoFallback(this, audioItem));
						}
					}
				} else {
					ItemInfoTask task = new ItemInfoTask(callback);
					trackInfoLoader = task;
					task.execute(audioItem.uri);
				}
				return;
			}

			// Nothing to get info for, close the dialog and say so in a toast
			if (handler != null) {
				handler.post(new Audio280388_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the stored modes, so the menu follows changes made
	 * through the shuffle and repeat buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int shuffleModeItemId;
				switch (shuffleMode) {
				case SEQUENTIAL:
				default:
					shuffleModeItemId = R.id.shuffle_mode_off;
					break;
				case SHUFFLE:
					shuffleModeItemId = R.id.shuffle_mode_on;
					break;
				}
				MenuItem checkMenuItem = shuffleModeSubMenu.findItem(shuffleModeItemId);
				if (checkMenuItem != null) {
					checkMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int repeatModeItemId;
				switch (repeatMode) {
				default:
				case OFF:
					repeatModeItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatModeItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeItemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem checkMenuItem = repeatModeSubMenu.findItem(repeatModeItemId);
				if (checkMenuItem != null) {
					checkMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Request codes 1 to 3 are the sound types passed by setSoundWithPermission. The sound is set
	 * only when the first result is granted, and the pending values are cleared in every case,
	 * including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist it reads the manager's last status: EXPANDED triggers a new
	 * expand, SAVED reloads the file with a one-day max age (86,400,000 ms), and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Re-expand or reload an expandable playlist
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus lastStatus = Audio280388_PlaylistManager.readStatus(this);
			if (lastStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (lastStatus == PlaylistStatus.SAVED) {
				// If playlist was saved to file then reload it
				loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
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
	 * Set while the activity is kept for a configuration change; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror the ones read in onCreate. The scroll offset is read from the live view only
	 * when the info dialog is showing; otherwise the stored trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service with the START action unless a bind exists or is pending, and registers
	 * each receiver only if it is not already registered. setupSeekBar here only has an effect
	 * when the service is already bound; otherwise the connection callback runs it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			// Bind to the audio service, creating it if needed
			serviceBindRequested = true;
			Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
					0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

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
					"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		setupSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache task, unbinds, and unregisters the three receivers, so no broadcast
	 * updates the views while stopped. The cached title and seek bar are dropped so the next start
	 * looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio280388_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		trackTitleView = null;

		seekBar = null;

		// Stop the refresh spinner
		stopRefreshSpinner();
	}

	/**
	 * A background color of -1 leaves the controls' background as it is; the title text color
	 * always becomes the new theme color through applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
		// Set the music controls background color once the swatch is available
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The binder is expected to be a ServiceBinder whose serviceRef yields the AudioService; a
	 * binder of another type would fail the cast.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder serviceBinder) {
			audioService = (AudioService) ((ServiceBinder) serviceBinder)
					.serviceRef.get();
			serviceBound = true;

			// Set SeekBar progress and timer text based on current media player state for current playlist
			setupSeekBar();

			// A paused service makes the current time blink from the moment the activity connects.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				// Set the AudioService playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives the local playlist; a
				// non-empty one is adopted only when it is the same playlist as the local one.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// After this the activity and the service share one Playlist object, so
						// index changes made by the service show up in the list.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Tell the adapter about the new playlist if it has already been created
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

				// A refresh waiting for the service connection starts playback at track 0 here.
				if (pendingRefresh) {
					// Start playing the refreshed playlist
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * When connected it selects the cache file for this activity's tracks; the download, cancel
	 * and delete paths above use the bound instance when it exists.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
				IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder)
					.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectCache("Audio280388_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Toggles the current time between visible and invisible on each tick; it is started when
	 * playback pauses and stopped, with the time left visible, in every other state.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE
						: View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays; the loop ends when playback stops
	 * or when onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {

					String polledText;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						polledText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						polledText = "0:00";
					}
					setCurrentTimeText(polledText);

					if (audioService.isPlaying()) {
						// Update the progress bar after 1 second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Brings the cache entries of every track into line with playback and cache settings. Its
	 * activity field must be set before execute, since doInBackground reads the activity's
	 * playlist and services directly. The loops stop early when cancelled, and the Boolean result
	 * tells onPostExecute whether to redraw the list.
	 */
	final class CacheStateTask extends
			AsyncTask {
		Audio280388 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean keepDownloads = CacheSettings.isCacheEnabled();
				boolean shouldAutomaticallyDownload = CacheSettings.isAutoDownloadEnabled();

				// With a bound audio service it also sets playing, streaming, paused and stopped
				// states; without one it only unmarks downloads that should not be kept.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current;
					if (isCurrentPlaylist) {
						current = activity.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}

					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(current);

							if (activity.audioCacheService.contains(fromUri)) {
								CacheItem item = activity.audioCacheService.getItem(fromUri);
								// Unmark downloaded items whose file is not being kept
								if (item.downloaded) {
									// A download is kept only if caching is enabled, the URI is
									// non-empty and the cached file still exists at the service's
									// file path; otherwise the entry is unmarked.
									boolean keepFile = keepDownloads &&
											activity.audioCacheService != null &&
											fromUri != null &&
											fromUri.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(fromUri)).exists();
									if (!keepFile) {
										activity.audioCacheService.setDownloaded(fromUri, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = item.state;
								// Download queued items if downloading automatically
								if (shouldAutomaticallyDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isCurrentTrack)) {
									// Reset items that are no longer playing
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Update the status of the current item
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (activity.audioCacheService.contains(fromUri)
									&& activity.audioCacheService.getItem(fromUri).downloaded) {
								boolean keepFile = keepDownloads &&
										activity.audioCacheService != null &&
										fromUri != null &&
										fromUri.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(fromUri)).exists();
								if (!keepFile) {
									activity.audioCacheService.setDownloaded(fromUri, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored while the service plays a different playlist. STATE_CHANGED
	 * updates the buttons, blink, seek bar and title for each state and then redraws the list;
	 * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED".equals(action)) {
				String playStatusString = intent
						.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");
				intent.getIntExtra(
						"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE",
						0);

				// A missing or unknown STATE extra makes valueOf throw.
				switch (
						AudioService.PlaybackState.valueOf(playStatusString)) {
				case Preparing:
					// Tell user we are preparing to stream
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					// setupSeekBar reads the new duration and starts polling again for the track
					// now playing.
					setupSeekBar();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// After a stop the title is blanked, unless it already shows the no_track
					// text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Clear the status text
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// Update the list to show the current playback state of
				// each visible track item
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent
							.getIntExtra(
									"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, any other text is replaced with an
				// empty title, unless the current title is already no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Don't show now playing text while stopped
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// Nothing to update
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR"
					.equals(action)) {
				String errorText = intent
						.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the playlist with the manager's current
	 * one, keep the stored repeat and shuffle modes, sync the service and refresh the list and
	 * icons. LOADED also saves the playlist again and restores the seek bar and blink state, and
	 * EXPANDED stops the spinner. PLAYLIST_NOT_LOADED starts an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service playlist is checked before the activity's playlist is replaced, so
				// the comparison uses the old playlist.
				boolean playlistModified = false;
				// Is the service playing the same playlist as this one?
				if (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist))) {
					playlistModified = true;
				}

				// Preserve the current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio280388_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					// Update the adapter to use the new playlist
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					savePlaylist();

					// When the service had no playlist or this same one, it is handed the new
					// object after the sync above.
					if (playlistModified) {
						// Set the AudioService playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					setupSeekBar();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistModified = false;
				// Is the service playing the same playlist as this one?
				if (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist))) {
					playlistModified = true;
				}

				// Preserve the current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio280388_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					// Update the adapter to use the new playlist
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (playlistModified) {
						// Set the AudioService playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			} else if (!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280388.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name; only
					// ERROR_EXPANDING has an effect, which is stopping the spinner.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);

					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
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
			if (!"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
