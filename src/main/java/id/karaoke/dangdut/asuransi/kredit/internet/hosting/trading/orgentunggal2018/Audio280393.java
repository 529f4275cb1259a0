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

import id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioService.PlaybackState;
import id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.CacheItem.CacheState;
import id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Playlist.RepeatMode;
import id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity acts as the click listener for its own control buttons, and as the selection and
 * context-menu listener that TrackListAdapter calls for each row.
 */
public class Audio280393 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener {

	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * navigated to.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	/**
	 * -1 means not yet resolved; onCreate replaces it with the app's default title id, which the
	 * share fallbacks pass to AppDefaults.getTitle.
	 */
	int fallbackStringId = -1;

    /**
     * Last text given to setTrackTitle; it is written to the saved state and shown again by
     * onCreate after recreation.
     */
    private String statusText;

	/**
	 * Together with pendingRequestId, this remembers which sound type (1 ringtone, 2 notification,
	 * 3 alarm) and which track index wait on a permission answer; -1 in either field means nothing
	 * is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestId = -1;
	
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;

	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Default colour for the music controls until applyThemeColors derives accentColor and
	 * tintColor from the toolbar theme or from the swatch.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
    private boolean cacheBound;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested stops onStart and
     * playTrack from issuing a second bind while the first is still connecting. onStop resets both
     * flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; the ringtone entry also needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Controls whether onCreateOptionsMenu keeps the share item as an always-visible action or
	 * removes it.
	 */
	private boolean showShareAction = true;

	/**
	 * The track info fields below are saved in onSaveInstanceState and read back in onCreate, so
	 * the info dialog can be rebuilt after rotation without querying the track again.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
		trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose info was asked for; onPrepareDialog reads it to start the right task, and it is
	 * saved as a Parcelable so a pending request survives recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task; cancelling the progress dialog or destroying the activity cancels it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a live stream's uri in isNewBadHtml; a match makes onPrepareDialog show empty
	 * metadata instead of querying the stream again.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Inflated by onCreateDialog for SHOW_TRACK_INFO_DIALOG and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	
	private Playlist playlist;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager instead of built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection starts track 0; onCreate sets it to
	 * false.
	 */
	private boolean needsAdapterRefresh;
	private boolean retainingInstance;
    /**
     * Set by showRefreshProgress when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can show the spinner once the menu is built.
     */
    private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept; it is true for expandable playlists and
	 * survives recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Phase of the time label blink; blinkTask flips it on each run.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity; showTrackInfo uses it to reach the UI from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int displayRotation = -1;

	private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * cacheStateTask is cancelled in onStop so it does not touch the list after the screen stops.
     */
    private CacheLoadTask cacheTask;
    private CacheStateTask cacheStateTask;

    /**
     * Returns the lower-cased type name plus "_event", that is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Builds the share text for one item: the title, followed by the non-empty artist, album and
	 * year in parentheses, then the uri when item.hasUri() is true. An item with no title gives
	 * just its uri, and a null item gives an empty text. For example, title "Song", empty artist,
	 * album "Best" and year "1999" give "Song (Best, 1999)". The result is always passed through
	 * the listening_to format string.
	 */
	private String describeTrack(AudioItem item) {
		String out = "";
		if (item != null) {
			String title, artist, album, year;
			boolean hasArtist, hasAlbum, hasYear;
			title = item.title;
			if (title != null && title.length() > 0) {
				artist = item.artist;
				album = item.album;
				year = item.year;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one detail exists, so a title alone
				// stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					out = title + " (";
					if (hasArtist) {
						out += artist;
						if (hasAlbum) {
							out += ", " + album;
						}
						if (hasYear) {
							out += ", " + year;
						}
					} else if (hasAlbum) {
						out += album;
						if (hasYear) {
							out += ", " + year;
						}
					} else if (hasYear) {
						out += year;
					}
					out += ")";
				} else {
					out = title;
				}
				if (item.hasUri()) {
					if (out.length() > 0) {
						out += " ";
					}
					out += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					out = item.uri;
				}
			}
		}
		// Even an empty out is wrapped here, so callers receive the formatted string rather than
		// an empty one.
		return getString(R.string.listening_to, out);
	}

	/**
	 * Second step of setting a sound, after canWriteSettings passed. It stores type and trackId,
	 * then checks the storage write permission: if it is missing, it explains first when the
	 * platform asks for a rationale, otherwise it requests directly. The request code is the type
	 * itself, which is how onRequestPermissionsResult knows which sound to set. With the
	 * permission already granted, it sets the sound now and clears the pending pair.
	 */
	private void requestStorageThenSet(final int type, int trackId) {
		pendingRequestType = type;
		pendingRequestId = trackId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking for it
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								// BUTTON1 is the positive button's value; the negative button
								// shares this listener and falls to the default branch, which
								// drops the pending request.
								case DialogInterface.BUTTON1:
									ActivityCompat.requestPermissions(Audio280393.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType
									);
									break;
								default:
									pendingRequestType = -1;
									pendingRequestId = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						// Dismissing the dialog with back or by touching outside counts as
						// refusal, so the pending pair is cleared.
						@Override public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingRequestId = -1;
						}
					}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type
				);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				case 1:
					setAsSound(trackId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingRequestId = -1;
		}
	}

	/**
	 * True only when the service is bound and holds a playlist that Playlist.isSameAs matches with
	 * this screen's playlist; several UI updates and the broadcast receiver are gated on it so
	 * another screen's playback is not reflected here.
	 */
	private boolean isPlaylistActive() {
		boolean isActive = false;
		if (audioService != null && playlist != null) {
			isActive = playlist.isSameAs(audioService.getPlaylist());
		}
		return isActive;
	}
	
    /**
     * First step when the app may not change system settings: it remembers type and trackId and
     * asks the user to open the write settings screen. That screen is started with request code
     * 50, and onActivityResult then continues with requestStorageThenSet if permission was
     * granted.
     */
    private void requestSettingsThenSet(int type, int trackId) {
    	pendingRequestType = type;
    	pendingRequestId = trackId;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON1:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri makes the settings screen open on this app's own
							// entry.
							intent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRequestType = -1;
							pendingRequestId = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingRequestId = -1;
				}
			}
		);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument, while
     * cancelling the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
    		DialogInterface.OnCancelListener cancelListener) {
    	new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Reuses one Toast instance so a new message replaces the one on screen instead of queueing
     * behind it; a null or empty message shows nothing.
     */
    private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
    
    /**
     * Maps a RingtoneManager type to its display name for error messages; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
    	int typeId = -1;
    	switch (type) {
	        case RingtoneManager.TYPE_RINGTONE:
	        	typeId = R.string.ringtone;
	            break;
	        case RingtoneManager.TYPE_NOTIFICATION:
	        	typeId = R.string.notification_sound;
	            break;
	        case RingtoneManager.TYPE_ALARM:
	        	typeId = R.string.alarm_sound;
	            break;
	        default:
	        	throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return getString(typeId);
    }
    
    /**
     * Write-settings permission exists only from API 23 (M); on older versions the answer is
     * always true.
     */
    private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
    
    /**
     * getPhoneType returns 0 (PHONE_TYPE_NONE) on devices without a phone radio; a missing
     * TelephonyManager is treated as telephony being present.
     */
    private boolean hasTelephony() {
    	boolean exists = true;
    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	if (tm != null && tm.getPhoneType() == 0) {
    		exists = false;
    	}
    	return exists;
    }
    
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream, and that a ringtone request has telephony;
	 * the first failure shows a long toast and stops. On success it hands the item, the playlist's
	 * asset folder and the type to SetRingtoneService, which does the work outside the activity.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;
				if (item != null) {
					// A live stream has no fixed file to copy, so it cannot become a sound.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG
						).show();
						return;
					}
					// The ringtone type is refused on devices without telephony, while
					// notification and alarm sounds are still allowed.
					if ((!hasTelephony()) && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
						).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Applies the accent color (or the toolbar theme's color when -1 is given) to the music controls.
	 */
	private void applyThemeColors(int swatchAccentColor) {
		// With -1 the accent comes from the toolbar theme's primary colour; if the theme attribute
		// resolves to 0, accentColor keeps its previous value.
		if (swatchAccentColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				swatchAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
				accentColor = swatchAccentColor;
			}
		} else {
			accentColor = swatchAccentColor;
		}
		// The shuffle and repeat indicators use tintColor, which is the theme's secondary colour
		// when a toolbar theme exists and the accent otherwise; play, pause, previous, next, title
		// and times use the accent.
		tintColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId), accentColor);
		}
		final ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		final ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Looks up the seek bar again on each call, since onStop clears the reference. The bar stays
	 * disabled unless the service is bound and plays this playlist. Once the service is prepared
	 * it sets the maximum to the duration and the progress to the position, showing "0:00" when
	 * the service reports -1. While playing it schedules progressTask one second later. Finally it
	 * installs the drag listener and syncs the play and pause buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setEnabled(false);
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// trackTitleView is null after playTrack or onStop, so the title is read from
					// the service only when the view needs to be found again.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTime(duration != -1? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// progressTask reposts itself every 1000 ms while the service plays, so
						// this starts the periodic updates.
						seekBar.postDelayed(progressTask, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; changes made by setProgress arrive with fromUser
						// false and are ignored, which avoids seeking back to the position just
						// reported.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistActive()) {
									// Dragging while another playlist plays moves only the label,
									// not that playlist's playback.
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play first makes this screen's playlist the service's playlist, so it plays
					// from here even if another list was loaded.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					// The current index of the playlist is sent as the track to play, with 0 when
					// there is no playlist.
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			} else if (id == R.id.next) {
				// User wants to advance to the next track
				if (isPlaylistActive()) {
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// MANUAL marks the advance as a user action, as opposed to an automatic one at
					// track end.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode currentMode = getShuffleMode();
				if (currentMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Example: starting at OFF, three taps give ONE_TRACK, ALL_TRACKS and OFF, each
				// with its own toast.
				RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
    }

	@Override
	public final void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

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
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					track.type.isLiveStream();
					// The dialog reads the track from pendingItem in onPrepareDialog, so it must
					// be set before showDialog.
					pendingItem = track;
					showDialog(GET_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Without write-settings permission the settings step comes first; its result
					// in onActivityResult leads back to requestStorageThenSet.
					if (canWriteSettings()) {
						requestStorageThenSet(1, itemId);
					} else {
						requestSettingsThenSet(1, itemId);
					}
				}
				return true;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSet(2, itemId);
					} else {
						requestSettingsThenSet(2, itemId);
					}
				}
				return true;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSet(3, itemId);
					} else {
						requestSettingsThenSet(3, itemId);
					}
				}
				return true;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							String text = describeTrack(track);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppDefaults.getTitle(this, fallbackStringId));
							}
							// Shares plain text with a generic ACTION_SEND intent, so the system
							// lets the user choose the receiving app.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					// Downloads are offered only for cacheable, non-live tracks. Group 11 passes
					// true as the third download argument and group 12 passes false, matching the
					// AUTOPLAY extra used when the service is reached by intent.
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						// A bound cache service is called directly; otherwise the same request is
						// sent to AudioCacheService as a DOWNLOAD intent carrying the uri.
						if (cacheService != null) {
							cacheService.download(track.uri, false, true);
						} else {
							Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", track.uri);
							intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12:
				// Download without playing
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(track.uri, false, false);
							return true;
						}
						Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", track.uri);
						intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				return true;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case 17:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			case 18:
				// Restart the track from the beginning
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the current track, playback seeks to 0 and the cached progress is reset.
					// For any other track only the stored cache progress is reset, and only if the
					// cache service is bound. The list is redrawn only when one of these happened.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						if (cacheService != null) {
							// Deleting goes to the bound service directly, or else as a DELETE
							// intent to AudioCacheService.
							cacheService.deleteCachedFile(track.uri);
							return true;
						}
						Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", track.uri);
						startService(intent);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	
    /**
     * Makes index i current, then reads the item through the adapter and, if both it and the
     * service exist, hands the playlist to the service and sends a play intent for i. Clearing
     * trackTitleView makes the next updateSeekBar fetch the new title. If the service is not bound
     * yet, the same intent is used to bind and onServiceConnected updates the bar; otherwise the
     * bar is updated now. trackList must already exist, as onCreate ensures.
     */
    private void playTrack(int i) {
		// Keep the selected track index in current playlist in sync
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		final RecyclerView.Adapter adapter = trackList.getAdapter();
		AudioItem item = adapter != null? (AudioItem)((TrackListAdapter)adapter).getItem(i) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
			 	audioService.startIndex = 0;
			 	audioService.setAutoPlay(false);
				final String action = audioService.getPlayAction();
				final Intent intent = new Intent(action, null, this, audioService.getClass());
				intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", i);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
    }

	/**
	 * Finds the time label once and keeps it; a missing view makes the call do nothing.
	 */
	private void setCurrentTime(final String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(final String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio280393_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;

		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// A running info task is cancelled so it cannot post into a destroyed activity; the item
		// and service references are released.
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio280393_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// If the stub yields no view, it is hidden so the controls take no space.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (fallbackStringId == -1) {
			fallbackStringId = AppDefaults.getDefaultTitleId(this);
		}
		// Must equal the id used in expandPlaylist so both ways of building give playlists with
		// the same id.
		String playlistId = "Audio280393/playlist_762122_643747_280393";

		boolean isRestoring = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// isRestoring is true when the info dialog was open or a track info request was
			// pending at save time.
			isRestoring = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isRestoring = true;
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
		needsAdapterRefresh = false;

		boolean isLoading = Audio280393_PlaylistManager.isLoading(this);

		if (!isLoading) {
			// isExpandable decides from the track types and files arrays whether the list must be
			// expanded by the manager.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio280393_track_types,
				R.array.Audio280393_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A normal start passes one day (86,400,000 ms) as the maximum age; when the info
				// dialog is being restored, 0 is passed instead.
				long maxAgeMillis = ONE_DAY_IN_MILLIS;
				if (showingTrackInfo || isRestoring) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = playlistId;
				builder = builder.fromResources(this,
					R.array.Audio280393_track_files,
					R.array.Audio280393_track_titles,
					R.array.Audio280393_track_descriptions,
					R.array.Audio280393_track_types
				);
				// Shuffle and repeat come from the stored preferences, so a freshly built list
				// starts in the user's last chosen modes.
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio280393_track_types,
					R.array.Audio280393_track_files
				);
				// Only a first start computes expandability here; after recreation the value came
				// from the bundle.
				needRefreshAction = playlistExpandable;
			}
			if (Audio280393_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

        // Makes the hardware volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Uses the toolbar theme colour now; onToolbarSwatchReady may recolour the controls later.
		applyThemeColors(-1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio280393_activity_title);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchAccentColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchAccentColor);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml. For example, if lastBadHtml holds "a"
	 * then "b" gives true and "a" gives false; null always gives false.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * A cached file counts only if the cache service is bound and its path for the uri exists on
	 * disk; an empty or null uri gives false.
	 */
	private boolean isCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getFilePath(uri)).exists();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) { }
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Receives playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
	 * keep the stored shuffle and repeat modes, pass it to the service and redraw the list and
	 * icons. LOADED also saves it and updates the seek bar, while EXPANDED hides the spinner.
	 * NOT_LOADED starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, comparing against the old list: the
				// service gets the new list again below if it had none or was playing the old one.
				boolean playlistWasSet = false;
				if (audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist))) {
					playlistWasSet = true;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio280393_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The loaded file's modes are overwritten by the stored preferences, so the
					// user's choice wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (playlistWasSet) {
						// playlistWasSet can only be true when audioService was not null.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// If this list is active and paused, the time label starts blinking as it does
					// after a service connection.
					if (audioService != null && isPlaylistActive()) {
						PlaybackState playbackState = audioService.getPlaybackState();
						if (playbackState == PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist was found, so it is rebuilt by expansion, which also
				// saves it.
				expandPlaylist();
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistWasSet = false;
				if (audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist))) {
					playlistWasSet = true;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio280393_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistWasSet) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant, because valueOf throws
					// for any other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the playback service, keeping the current track when the
	 * service is already playing the same list.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// When the service holds a list that isEqualTo does not match with this screen's playlist,
		// it continues only if isSameAs matches the new one; otherwise it returns and leaves the
		// service alone. The index of the service's current track is then carried into
		// newPlaylist. If that index is -1 or points at a different item, the current item is
		// searched in the new list, first as an item and then by uri. Finally the service's
		// playback state is copied and newPlaylist becomes the service's list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.isEqualTo((Object)playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service is at index 3, but after reloading, its current item
					// sits at index 5 of the new list; indexOf returns 5 and that becomes the
					// current index. If neither search finds it, the index stays -1 and the
					// current index is left unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Creates the adapter on the first call with this activity as its three listeners, and
	 * otherwise just gives the existing adapter the new playlist. It then scrolls to the
	 * "listIndex" saved by savePlaylistState. When needsAdapterRefresh is set, it starts track 0
	 * if the service is stopped, or paused on another playlist, and clears the flag.
	 */
	private void refreshList() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new TrackListAdapter(
				this,
				this,
				this,
				playlist,
		        R.layout.audio_list_row_audio280393
			));
		} else {
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				((TrackListAdapter)adapter).setPlaylist(playlist);
			}
		}

		// Restore scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (needsAdapterRefresh && playlist != null && audioService != null) {
			boolean playlistWasSet = playlist.isSameAs(audioService.getPlaylist());
			boolean isPaused = audioService.isPaused();
			boolean isPreparing = audioService.isStopped();
			if (isPreparing || (isPaused && !playlistWasSet)) {
				playTrack(0);
			}
			needsAdapterRefresh = false;
		}
	}


	/**
	 * Named preferences shared by the whole app under this name; shuffle and repeat live here,
	 * while the scroll position uses the per-activity getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity", MODE_PRIVATE);
	}

    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * SHUFFLE recolours the icon with the accent and keeps the current drawable, while SEQUENTIAL
	 * and any other mode reset the drawable and use the tint colour.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		final ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads the stored mode name with SEQUENTIAL as the default. valueOf throws for an unknown
	 * stored name, and the playlist, service and SEQUENTIAL fallbacks apply only when there are no
	 * preferences.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Applies the mode to the local playlist, shuffling it when turning shuffle on, and then to
	 * the service's playlist. The service list is shuffled again only if its order differs from
	 * the local one; when both already share an order, as after onServiceConnected adopted the
	 * service's list, one shuffle is enough. The mode is stored with commit, which writes
	 * synchronously, and the toast appears only for a non-empty message.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS and OFF use the plain repeat
	 * drawable, and only OFF uses the tint colour.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private final static String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Updates the service, the local playlist, the icon and the stored preference, in that order;
	 * a null service or playlist is skipped.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads the stored repeat mode with OFF as the default; valueOf throws for an unknown stored
	 * name.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.shuffle_mode_off;
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, together
	 * with the playback state name and current track index. refreshList reads "listIndex" back to
	 * restore the scroll.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int offset = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (offset == -1) {
				offset = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", offset);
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
	 * Seeds the manager with an empty playlist carrying this screen's id and modes, then asks it
	 * to expand the resource arrays into Audio280393_playlist.json and save afterwards. The answer
	 * comes back as PLAYLIST_EXPANDED or as an ERROR broadcast, and the spinner stays until one of
	 * them arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.action.EXPAND",
			null,
			this.getApplicationContext(),
			Audio280393_PlaylistManager.class
		);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio280393/playlist_762122_643747_280393";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio280393_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280393_track_files);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280393_track_titles);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio280393_track_descriptions);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280393_track_types);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280393_playlist.json");
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Asks the manager to read Audio280393_playlist.json with the given maximum age; it answers
	 * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
			"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.action.LOAD",
			null,
			this,
			Audio280393_PlaylistManager.class
		);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280393_playlist.json");
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The manager saves whatever its current playlist is, so this screen's playlist is set there
	 * before the SAVE intent starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.action.SAVE",
			null,
			this,
			Audio280393_PlaylistManager.class
		);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", "Audio280393_playlist.json");
		Audio280393_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * Replaces the refresh action with an indeterminate ProgressBar; before the menu exists it
     * only sets the flag that onCreateOptionsMenu checks.
     */
    private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
    }

    /**
     * Restores the refresh icon and clears the deferred flag, so a spinner asked for earlier will
     * not appear later.
     */
    private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
    }
	
    @Override
	protected void onRestart() {
    	super.onRestart();
    	if (playlistExpandable) {
    		AdManager.refresh();
    		PlaylistStatus status = Audio280393_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			long maxAgeMillis = ONE_DAY_IN_MILLIS;
    			loadPlaylist(maxAgeMillis);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestId != -1) {
					requestStorageThenSet(pendingRequestType, pendingRequestId);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
	public void onBackPressed() {
        super.onBackPressed();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
		int id = item.getItemId();
		boolean handled = true;
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, 
					R.string.no_current_track,
					Toast.LENGTH_LONG
				).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as if it were a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item1 = (AudioItem)playlist.getCurrentItem();
					text = describeTrack(item1);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppDefaults.getTitle(this, fallbackStringId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				}
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				handled = false;
				break;
		}
		// Items this method left unhandled are offered to the superclass, and its answer becomes
		// the result.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setAsSound(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setAsSound(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setAsSound(pendingRequestId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingRequestId = -1;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * statusText keeps the title for saving, and the view is found once and reused until onStop
     * clears it.
     */
    private void setTrackTitle(String title) {
    	this.statusText = title;
    	if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
    }
    
	/**
	 * 1000 ms times 60 times 60 times 24 gives 86,400,000 ms.
	 */
	static final long ONE_DAY_IN_MILLIS = 1000L * 60L * 60L * 24L;

    /**
     * Called when an info task finishes, possibly off the UI thread. The pending task and item are
     * cleared at once, and the rest is posted to the handler: it removes the progress dialog,
     * fills the track info fields and shows SHOW_TRACK_INFO_DIALOG. Artist, album and year are
     * reset to empty, so only title, stream status and description can show.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				removeDialog(GET_TRACK_INFO_DIALOG);
				String shoutcast = "";
				String newline = System.getProperty("line.separator");
				// StreamMetadata.empty() is compared by identity, so only that shared instance
				// means no metadata.
				if (metadata != null && metadata != StreamMetadata.empty()) {
					String description = metadata.getSongTitle();
					// With a song title, the title reads, for example, "Stream" plus two line
					// breaks plus "Artist - Song"; otherwise the item title alone.
					if (description.length() > 0) {
						trackInfoTitle = item.title + newline + newline + description;
					} else {
						trackInfoTitle = item.title;
					}
					// Joins, with the platform line separator, the online state (a non-zero status
					// means online), current and unique listeners, peak listeners, maximum
					// listeners and bitrate.
					shoutcast =
						getString(metadata.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline) +
						newline +
						getString(
							R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.uniqueListeners
						) +
						newline +
						getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
						newline +
						getString(R.string.metadata_max_listeners, metadata.maxListeners) +
						newline +
						getString(R.string.metadata_bitrate, metadata.bitrate);
				} else {
					trackInfoTitle = item.title;
				}
				trackInfoShoutcast = shoutcast;

				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(SHOW_TRACK_INFO_DIALOG);
				isNewBadHtml(item.uri);
			}
		};
		if (handler != null) {
			handler.post(runnable);
		}
	}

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
		pendingItem = null;
	}

    @Override
    protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(
				"id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START",
				null,
				this,
				AudioService.class
			);
			intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
			// The bind creates the service if needed; playbackConnection receives it and
			// reconciles the playlists.
			bindService(intent,  playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (receiver == null) {
			IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			if (receiver != null) {
				registerReceiver(receiver, filter);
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
			IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// On a first start the service is not connected yet, so this call leaves the bar disabled
		// and onServiceConnected repeats it.
		updateSeekBar();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case GET_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling only has an effect while a task is pending; the dialog is
						// then removed so it is built fresh next time.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				}
				break;
			case SHOW_TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			default:
				break;
		}
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case GET_TRACK_INFO_DIALOG:
				final AudioItem track = pendingItem;
				if (track != null) {
					// Live streams are queried with StreamInfoTask unless their uri matches
					// lastBadHtml, in which case empty metadata is shown at once.
					if (track.type.isLiveStream()) {
						// Only query the stream again if its page was not already found to be bad
						if (isNewBadHtml(track.uri)) {
							pendingItem = track;
							MetadataDialogListener listener = new MetadataDialogListener(this, track);
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							pendingTask = streamTask;
							streamTask.execute(new String[] { track.uri });
						} else {
							showTrackInfo(track, StreamMetadata.empty());
						}
					} else {
						pendingItem = track;
						final TrackInfoReceiver listener = new TrackInfoReceiver(this, track);
						// Assets are opened from the APK as file descriptors, and other tracks are
						// read by ItemInfoTask from their uri.
						if (track.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingTask = assetTask;
							try {
								String uri = track.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									// Assets sit under the playlist folder, so folder "music" and
									// uri "a.mp3" give "music/a.mp3"; a null or empty folder
									// leaves the uri unchanged.
									uri = folder + "/" + uri;
								}
								AssetFileDescriptor asset = getAssets().openFd(uri);
								assetTask.execute(asset);
							} catch (IOException e) {
								// When the asset cannot be opened, the pending state is cleared
								// and a fallback runnable is posted so the progress dialog does
								// not wait forever.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio280393_TrackInfoFallback(this, track));
								}
							}
						} else {
							ItemInfoTask itemTask = new ItemInfoTask(listener);
							pendingTask = itemTask;
							itemTask.execute(new String[] { track.uri });
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Audio280393_TrackInfoErrorTask(this));
					}
				}
				break;
			case SHOW_TRACK_INFO_DIALOG:
				// Each section (artist, album, year, stream info, description) hides its heading,
				// divider and text together when its value is null or empty, and shows all three
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty title is replaced by the track_has_no_title text.
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					} else {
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
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					} else {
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
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					} else {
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
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final View trackView = trackInfoView;
							final ScrollView scrollView = (ScrollView)trackView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting delays the scroll until the text is laid out; this
								// happens only when a description is shown, using the offset saved
								// across recreation.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The pause button shows only when playing and this playlist is active; otherwise the play
	 * button shows. Exactly one of the two is visible whenever both views exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = false;
		if (isPlaying && isPlaylistActive()) {
			showPauseButton = true;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * The three receivers are null while unregistered; onStart creates and registers them, and
     * onStop unregisters them and sets them to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver receiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Each run flips the time label between visible and invisible; the first run, with blinkOn
	 * false, hides it. It is started when playback is paused and stopped, with the label forced
	 * visible, in the other states.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
			@Override public void run() {
				if (currentTimeView != null) {
					int visibility = View.VISIBLE;
					if (blinkOn) {
						visibility = View.VISIBLE;
					} else {
						visibility = View.INVISIBLE;
					}
					currentTimeView.setVisibility(visibility);
					blinkOn = !blinkOn;
				}
			}
		});
	
    /**
     * Updates the bar and time label from the service position and reschedules itself one second
     * later only while playing, so pausing or stopping ends the loop.
     */
    private Runnable progressTask = new Runnable() {
    	@Override
    	public void run() {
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
    				seekBar.postDelayed(progressTask, 1000);
    			}
    		}
    	}
    };

	/**
	 * Takes the AudioService from the binder's serviceRef and marks it bound, updates the bar, and
	 * starts the blink if paused. If the service already holds a non-empty list that matches this
	 * one, the activity adopts the service's instance, so both share index and state, and points
	 * the adapter at it. If the service has no list or an empty one, it receives this screen's
	 * list. A pending needsAdapterRefresh then starts track 0.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			PlaybackState status = audioService.getPlaybackState();
			if (status == PlaybackState.Paused)
			{
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (needsAdapterRefresh) {
					playTrack(0);
					needsAdapterRefresh = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// Selects this screen's own cache file in the cache service.
			cacheService.selectCache("Audio280393_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Ignores every broadcast unless this screen's playlist is the service's, so another screen's
	 * playback does not change these controls. State changes set the buttons, blink, title and
	 * bar, then redraw the rows. Position changes move the bar, now-playing text sets the title,
	 * and errors show their message as the title.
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
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				PlaybackState playbackState = PlaybackState.valueOf(state);
				switch (playbackState) {
					// Preparing already shows the pause button and resets the time to "0:00"
					// before playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stopped player clears the title, unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the player is stopped and the title is not
				// no_track, non-empty text is blanked instead, matching the Stopped handling
				// above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Brings the cache states of the playlist items in line with the files on disk and the player.
	 */
	final class CacheStateTask extends AsyncTask<Object, Void, Object> {
		Audio280393 activity;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean activeChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean isCleanupEnabled = CacheSettings.isCacheEnabled();
				boolean isPrefetchEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, currentItem stays AudioItem.empty(),
					// and isCurrent is always combined with isSamePlaylist below.
					AudioItem currentItem = AudioItem.empty();
					if (isSamePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					}
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = (AudioItem)activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem progress = activity.cacheService.getItem(uri);
								// Example: downloaded is true, caching is enabled and the file
								// exists, so deleted is false; if the file is missing, or caching
								// is disabled, deleted becomes true and the flag is cleared.
								boolean deleted = progress.downloaded && !(isCleanupEnabled && activity.isCachedFile(uri));
								if (deleted) {
									activity.cacheService.setDownloaded(uri, false);
									activeChanged = true;
								}
								CacheState state = progress.state;
								if (isPrefetchEnabled && state == CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									// Only the current track of the active list may stay playing
									// or streaming; any other entry in those states is set to
									// STOPPED.
									if (!isSamePlaylist || !isCurrent) {
										activity.cacheService.setStatus(uri, CacheState.STOPPED);
										activeChanged = true;
									}
								}
							}
							if (isSamePlaylist && isCurrent) {
								AudioCacheService service = activity.cacheService;
								CacheState state = null;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheState.STREAMING;
									} else {
										state = CacheState.PLAYING;
									}
									service.setStatus(uri, state);
									activeChanged = true;
								} else if (activity.audioService.isPaused()) {
									state = CacheState.PAUSED;
									service.setStatus(uri, state);
									activeChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the downloaded flags are checked; play states
					// are left as they are.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = (AudioItem)activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem progress = activity.cacheService.getItem(uri);
								boolean deleted = progress.downloaded && !(isCleanupEnabled && activity.isCachedFile(uri));
								if (deleted) {
									activity.cacheService.setDownloaded(uri, false);
									activeChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			Boolean result = new Boolean(activeChanged);
			return result;
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			Boolean activeChanged = (Boolean)result;
			// The list is redrawn on the UI thread only when some state changed and the task was
			// not cancelled.
			if (!isCancelled() && activeChanged) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
