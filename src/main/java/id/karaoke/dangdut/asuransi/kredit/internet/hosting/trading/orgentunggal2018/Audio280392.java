/*
 * Drives one audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and forwards play, pause, seek, shuffle, repeat, share and set-as-ringtone requests to bound or
 * started services. Playback and playlist state come back through broadcast receivers that onStart
 * registers and onStop unregisters, alongside the AudioService binding. The playlist field is
 * shared by the list adapter, the AudioService and the playlist manager service, and it is
 * replaced whenever the manager reports a loaded or expanded playlist. Shuffle and repeat choices
 * live in a named preferences file and are reapplied to the playlists built here or delivered by
 * the manager.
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

/**
 * Serves as click listener for the control buttons and as the adapter's select and context-menu
 * listener, so row taps and long presses on the track list come back into this activity.
 */
public class Audio280392 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener {
	
	// Static variables
	private static AndromoActivity.NavigationHelper themeChecker = new AndromoActivity.NavigationHelper();
	
	// Static flags
	private static boolean firstLaunch = true;
	
	/**
	 * CacheStateTask adjusts the cached file states of the playlist's items
	 * to match the current playback state.
	 */
	final class CacheStateTask extends AsyncTask {
		/**
		 * Must be assigned before execute: doInBackground and onPostExecute dereference it with no
		 * null check and reach the activity's playlist, services and list through it.
		 */
		Audio280392 owner;
		
		@Override
		protected final Object doInBackground(Object[] p) {
			// Runs off the main thread and only changes cache entries; the flag tells
			// onPostExecute, which runs back on the main thread, whether the list needs redrawing.
			boolean playlistChanged = false;
			
			if ((owner.playlist != null) && (owner.audioCacheService != null)) {
				// When isCacheEnabled is false, fileExists is always false. Every entry marked
				// downloaded is then reset to not downloaded.
				boolean autoClean = CacheSettings.isCacheEnabled();
				// When auto download is on, entries still QUEUED are downloaded without autoplay,
				// skipping items that are not cacheable or are live streams.
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				
				if (owner.audioService != null) {
					// The service's current item only means something here when the service holds
					// this same playlist; otherwise an empty item is compared, so no row counts as
					// the playing one.
					boolean currentPlaylistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem playingItem = currentPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean samePlayingItem = item.isSameAs(playingItem);
							
							if (owner.audioCacheService.contains(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								
								if (cacheItem.downloaded) {
									// Checks the cached file on disk for each entry marked
									// downloaded; an entry whose file is gone, or whose url is
									// null or empty, is marked not downloaded and the list is
									// flagged for redraw.
									boolean fileExists = autoClean && 
											(owner.audioCacheService != null) && 
											(url != null) &&
											(url.length() > 0) && 
											(new File(owner.audioCacheService.getFilePath(url)).exists());
									if (!fileExists) {
										owner.audioCacheService.setDownloaded(url, false);
										playlistChanged = true;
									}
								}
								
								// A PLAYING or STREAMING mark left on a row that is no longer the
								// service's current item, or on any row when another playlist is
								// playing, is reset to STOPPED.
								CacheItem.CacheState status = cacheItem.state;
								if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											owner.audioCacheService.download(item.uri, false, false);
										}
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
									if ((!currentPlaylistPlaying) || (!samePlayingItem)) {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}
							
							// The row that is the service's current item gets the live state
							// written, PLAYING or STREAMING or PAUSED, overriding the checks
							// above; when the service is neither playing nor paused nothing is
							// written.
							if (currentPlaylistPlaying && samePlayingItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									playlistChanged = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound AudioService only the downloaded flags are checked; the
					// playing and streaming marks are left as they are.
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							
							if (owner.audioCacheService.contains(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								
								if (cacheItem.downloaded) {
									boolean fileExists = autoClean && 
											(owner.audioCacheService != null) && 
											(url != null) &&
											(url.length() > 0) && 
											(new File(owner.audioCacheService.getFilePath(url)).exists());
									if (!fileExists) {
										owner.audioCacheService.setDownloaded(url, false);
										playlistChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			
			return new Boolean(playlistChanged);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object p) {
			Boolean b = (Boolean) p;
			
			// A cancelled task skips the redraw, since onStop cancels it when the screen goes
			// away; the adapter is only notified when some entry actually changed.
			if ((!isCancelled()) && b) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * AudioServiceReceiver listens for status changes from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {			
			String action = intent.getAction();
			
			// Filters every action, including errors and position updates, so a screen showing
			// another playlist does not touch its controls.
			if (!isCurrentPlaylistActive()) {
				// this playlist is not the service's current one, so no need to update UI
				return;
			}
			
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.STATE");
				intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
				// null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					default:
					{
						break;
					}
					
					case Paused:
					{
						// Paused hides the pause button and starts the blinking of the
						// current-time view.
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					}
					
					case Stopped:
					{
						// The seek bar may have been cleared by onStop, so it is looked up again
						// before being reset to zero.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						
						if (blinkHelper != null) {
							if (currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(TextView.VISIBLE);
							}
						}
						
						// The title is cleared unless it already shows the no-track text, so that
						// placeholder stays visible after a stop.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					}
					
					case Playing:
					{
						// updateSeekBar sets the maximum from the duration and starts the
						// once-a-second progress updater while playing.
						updateSeekBar();

						updatePlayPauseButtons(true);
						
						// Stopping the blink also forces the time view visible, since the blink
						// may have left it hidden.
						if (blinkHelper != null) {
							if (currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(TextView.VISIBLE);
							}
						}
						
						break;
					}
					
					case Preparing:
					{
						if (audioService != null) {
							// While preparing, the title is taken from the service's now-playing
							// text and the position is reset to 0:00 until playback reports one.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						
						if (blinkHelper != null) {
							if (currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(TextView.VISIBLE);
							}
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
				}
				
				// Every state change redraws the rows so the per-track indicators follow the
				// service; recyclerView is set in onCreate and assumed non-null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.POSITION_CHANGED".equals(action)) {
				// Skipped while no seek bar has been looked up; otherwise both the bar and the
				// time label follow the broadcast position.
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			}
			else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track string.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
					// While the service is stopped, a new text is blanked unless the title already
					// shows the no-track string; e.g. title "Song A" and new text "Song B" gives
					// "".
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Error messages replace the title line; a missing message leaves the title
					// unchanged.
					setTrackTitle(errorMessage);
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
	 * SetRingtoneReceiver listens for status changes from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * PlaylistManagerReceiver listens for status changes from PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Taken before the field is replaced, so it tells whether the service held the old
				// playlist or none; only then is the new one forced on the service below.
				boolean equalsServicePlaylist = (audioService != null) && 
						((audioService.getPlaylist() == null) || 
						(audioService.getPlaylist().isSameAs(playlist)));
				// Modes come from the preferences rather than from the loaded data, so the user's
				// latest choice wins over what was saved.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist pl = Audio280392_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					// replace our playlist with the new/updated one
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Lets the service keep its current track in the new playlist object before
					// the list is redrawn.
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saving right after loading publishes the new playlist to the manager and
					// writes it back with the modes just applied.
					savePlaylist();
					
					if (equalsServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}				
					
					// update seek bar if service is running and playing this playlist
					updateSeekBar();
					if ((audioService != null) && isCurrentPlaylistActive()) {
						// Restarts the blink when the service was left paused on this playlist,
						// matching the Paused broadcast handling.
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			}
			else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// existing playlist missing or corrupt, so we need to re-expand it
				expandPlaylist();
			}
			else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as a load, without the save, since expandPlaylist already
				// asks the manager to save after expanding.
				boolean equalsServicePlaylist = (audioService != null) && 
						((audioService.getPlaylist() == null) || 
						(audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist pl = Audio280392_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					// replace our playlist with the new/updated one
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (equalsServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs whether or not a playlist came back, so a null result still ends the
				// spinner that expandPlaylist started.
				stopRefreshProgress();
			}
			else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS");
				
				if (statusName != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the screen, by ending the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * serviceConnection tracks the state of our connection to AudioService.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; the service instance is read through its
			// serviceRef.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			
			// A service left paused shows the blinking time at once, as the Paused broadcast
			// would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no or an empty playlist gets this one without autoplay; a service
				// already holding the same playlist is adopted instead, so the list shows the
				// service's current index and state; a different playlist in the service is left
				// alone.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				if (pendingRefresh) {
					// Plays the first track once the service is available, then clears the request
					// so it runs once.
					playTrack(0);
					pendingRefresh = false;
				}
			}
			
			// Icons are refreshed here because the mode getters can fall back to the service's
			// modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * cacheServiceConnection tracks the state of our connection to AudioCacheService.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Each screen points the cache service at its own cache file, named after this
			// activity.
			audioCacheService.selectCache(AUDIO_LIST_REMOTE_CACHE_NAME);
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Drops the loader reference with the connection so it is not reused.
			audioCacheLoader = null;
		}
	};
	
	// Base variables
	private static final String AUDIO_LIST_REMOTE_CACHE_NAME = "Audio280392_cache.dat";
	/**
	 * File the playlist manager loads from and saves to for this screen.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio280392_playlist.json";
	/**
	 * -1 means not looked up yet; onCreate fills it once and it supplies the fallback title in
	 * share texts.
	 */
	int defaultTitleId = -1;
	/**
	 * Null until built in onCreate or delivered by a manager broadcast; most handlers check for
	 * null before use.
	 */
	private Playlist playlist;
	/**
	 * -1 means no ringtone request is pending; while one is, this field keeps the menu code (1 to
	 * 3) and pendingType keeps the row position.
	 */
	private int pendingIndex = -1;
	private int pendingType = -1;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	// View variables
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cleared in onStop and looked up again by updateSeekBar and the Stopped handling.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Null makes setTrackTitle look the view up again and makes updateSeekBar refill the title
	 * from the service.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	// Toast variables
	private Toast toast = null;
	
	// Custom ActionBar variables
	private MenuItem refreshMenuItem;
	/**
	 * True means the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	
	// Custom themes colors
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Default until applyThemeColors runs at the end of onCreate and again when the toolbar swatch
	 * is ready.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;
	
	// Audio services variables
	private AudioService audioService;
	private Audio280392.AudioServiceReceiver audioServiceReceiver;
	/**
	 * Guards binding in onStart together with serviceBinding, so a bind already in flight is not
	 * repeated.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	// Audio cache service variables 
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheLoadTask audioCacheLoader;
	private CacheStateTask cacheStateTask;
	
	// Other receivers
	private Audio280392.SetRingtoneReceiver ringtoneReceiver;
	private Audio280392.PlaylistManagerReceiver playlistReceiver;
	
	// Audio permissions variables
	private boolean ringtoneEnabled = true;
	/**
	 * These flags gate which entries the track context menu offers and which menu actions
	 * onContextItemSelected acts on.
	 */
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	// Track information variables
	private String statusText;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;	
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by hasNewHtml: a live stream URL equal to it skips the stream info fetch and shows
	 * empty metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is meant to be visible; OK or cancel clears it, and it is
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Expandable playlists go through the manager service (load, expand, save); others are built
	 * in place from resources.
	 */
	private boolean playlistExpandable;
	// Indicates a pending refresh of the playlist
	private boolean pendingRefresh;
	
	// Runtime cleanup flags
	private boolean retainingInstance;
	
	// Blinking 'current time' view flag
	private boolean blinkOn = false;
	
	// BlinkController toggles the visibility of the current time view
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Shows the view when blinkOn is set and then flips the flag, so successive runs
			// alternate visible and hidden; starting from false, the first run hides it.
			if (Audio280392.this.currentTimeView != null) {
				Audio280392.this.currentTimeView.setVisibility(Audio280392.this.blinkOn ? TextView.VISIBLE : TextView.INVISIBLE);
				Audio280392.this.blinkOn = !Audio280392.this.blinkOn;
			}
		}
	});
	
	// progressUpdater updates the seek bar while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms only while the service reports playing; once
			// playback stops it ends, and updateSeekBar starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// -1 means the service has no position; the label then shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	// Runnable handler variables
	private final Handler handler = new Handler();	
	
	// Display rotation at creation time
	private int lastRotation = -1;
	
	/**
	 * Managed dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	
	/**
	 * Context menu group ids; 1 to 3 double as permission request codes, so
	 * onRequestPermissionsResult maps a grant back to the sound type.
	 */
	private static final int MENU_SET_AS_RINGTONE = 1;
	private static final int MENU_SET_AS_NOTIFICATION = 2;
	private static final int MENU_SET_AS_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_OTHER = 6;
	private static final int MENU_DOWNLOAD_THEN_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_BEGIN_PLAY = 14;
	private static final int MENU_START = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET = 18;
	private static final int MENU_DELETE = 19;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio280392_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only when the theme check on "material" passes.
		return Audio280392.themeChecker.isReachable(this, "material");
	}
	
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// set the music controls' background color
		if (bgColor != -1) {
			// A -1 background means no swatch color, so only the foreground theming below runs.
			toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		// The foreground color becomes the accent color of the controls.
		applyThemeColors(fgColor);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	// set this activity class's custom content view
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private static String getEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class sets the content view through setContentView, so findViewById below can
		// find the layout's views.
		super.onCreate(savedInstanceState);
		
		// set this activity class's action bar title
		setToolbarTitle(R.string.Audio280392_activity_title);
		
		// Inflating with NO_ID as the inflated id keeps the id the music controls layout gives its
		// root; an inflation that gives no view hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are cached in fields because updatePlayPauseButtons toggles their visibility
		// later.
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
		
		// The layout must provide this RecyclerView; later code calls getAdapter on it without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this); 
		recyclerView.setLayoutManager(layoutManager);
		
		// defaultTitleId starts at -1 and is looked up only once per instance.
		if (defaultTitleId == -1) {
			defaultTitleId = AppDefaults.getDefaultTitleId(this);
		}
		
		boolean positionListToCurrentTrack = false;
		if (savedInstanceState != null) {
			// Restores the track info state so a dialog or a pending info request survives a
			// rotation.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending info request makes the playlist load with a max age of 0 below.
			if (gettingTrackInfo != null) {
				positionListToCurrentTrack = true;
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
				// Puts the saved title back on screen right away, before any service broadcast
				// arrives.
				setTrackTitle(statusText);
			}
			
			// Restored so a spinner requested before recreation is started once the menu exists.
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		
		// When the manager is not already loading, the screen starts its own load or builds its
		// list.
		if (!Audio280392_PlaylistManager.isLoading(this)) {
			// set this activity class's tracks data
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio280392_track_types, R.array.Audio280392_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 0 when track info is involved and otherwise 24 * 60 * 60 * 1000 =
				// 86,400,000 ms; the playlist field stays null until PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED arrives.
				loadPlaylist(showingTrackInfo || positionListToCurrentTrack ? 0 : 24L * 60 * 60 * 1000);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				
				// The same id is used in expandPlaylist, so both ways of building give this
				// screen's playlist the same id.
				builder.id = "Audio280392/playlist_762122_643747_280392";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
						this, 
						R.array.Audio280392_track_files, 
						R.array.Audio280392_track_titles, 
						R.array.Audio280392_track_descriptions, 
						R.array.Audio280392_track_types);
				// Modes come from the preferences so the built playlist matches the shuffle and
				// repeat icons.
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = this.getClass().getName();
				playlist = trackBuilder.build();
				
				// Creates the adapter on the first call and restores the saved scroll position.
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				// A fresh start while the manager is busy still needs to know whether the refresh
				// action applies; a restored start keeps the saved flags.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio280392_track_types, R.array.Audio280392_track_files);
			}
			if (Audio280392_PlaylistManager.isExpanding(this)) {
				// Shows the spinner for an expansion already running, or records it for the menu
				// if the item is not ready.
				startRefreshProgress();
			}
		}
		
		// Volume control setup
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Loads the content ad into its container; onDelayedAdLoad repeats this.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Records the display rotation at creation.
			lastRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColors read the accent from the toolbar theme until the swatch
		// callback supplies a color.
		applyThemeColors(-1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share item is forced into the toolbar with its icon, or removed when sharing from
		// the menu is off.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for expandable playlists; a spinner requested earlier
		// starts now that the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Hands the inflated menu to the base class helper with its third flag set to false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override    
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		
		switch (id) {
			case DIALOG_TRACK_INFO: {
				final LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				d = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					 		@Override
							public void onClick(DialogInterface arg0, int arg1) {
				 				// Clearing the flag on OK or cancel keeps the dialog from being
				 				// filled again after recreation.
				 				showingTrackInfo = false;
							}
				 		})
				 		.setOnCancelListener(new DialogInterface.OnCancelListener() {
				 			@Override
				 			public void onCancel(DialogInterface arg0) {
				 				showingTrackInfo = false;
				 			}
				 		})
				 		.create();
				break;
			}
			
			case DIALOG_PROGRESS: {
				ProgressDialog p = new ProgressDialog(this);
				p.setMessage(getString(R.string.getting_track_info));
				p.setIndeterminate(true);
				// Cancelling the progress dialog stops the running info task and forgets the item,
				// so a late result has nothing to show.
				p.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (DialogInterface di) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				
				d = p;
				break;
			}
			
			default: {
				d = super.onCreateDialog(id);
			}
		}
		
		return d;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancels the info fetch so it does not report into a destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		gettingTrackInfo = null;
		audioService = null;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		
		// Managed dialogs are prepared on each show, so this fills the info dialog from the
		// trackInfo fields and starts a fetch for the progress dialog.
		if (id == DIALOG_TRACK_INFO) {
			if ((this.showingTrackInfo) && (trackInfoView != null)) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					String trackTitle = null;
					// An empty or null title shows the no-title string instead.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						trackTitle = trackInfoTitle;
					}
					else {
						trackTitle = getString(R.string.track_has_no_title);
					}
					
					title.setText(trackTitle);
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section (heading, divider, text) is shown only for a non-empty value and
				// hidden entirely otherwise; the same pattern repeats for album, year, shoutcast
				// and description.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(TextView.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(TextView.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(TextView.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(TextView.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(TextView.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(TextView.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(TextView.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(TextView.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(TextView.VISIBLE);
						
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// The scroll is posted so it runs after the dialog is laid out;
							// scrolling at once would have no content height to use.
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}	
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(TextView.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS) {
			// The item was stored by the MENU_OTHER action before showDialog; each kind of item
			// gets its own info task.
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					final String pageUrl = item.uri;
					// A live stream whose URL is not the remembered bad page fetches stream
					// metadata; otherwise the dialog shows at once with empty metadata.
					if (this.hasNewHtml(pageUrl)) {
						gettingTrackInfo = item;
						StreamInfoTask infoTask = new StreamInfoTask(new Audio280392_StreamInfoListener(this, item));
						trackInfoTask = infoTask;
						infoTask.execute(new String[] { pageUrl });
					}
					else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else {
					gettingTrackInfo = item;
					TrackInfoListener infoListener = new Audio280392_TrackInfoListener(this, item);
					
					// Assets are opened from the APK's asset folder and read from the file
					// descriptor; other items are read from their uri.
					if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(infoListener);
						trackInfoTask = infoTask;
						try {
							String filename = item.uri;
							// For example, folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3". A null or empty folder uses the uri alone.
							if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
								filename = playlist.folder + "/" + filename;
							}

							infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} 
						catch (IOException e) {
							// A missing asset clears the request and posts the fallback runnable,
							// so the dialog path continues without metadata.
							e.printStackTrace();

							trackInfoTask = null;
							gettingTrackInfo = null;

							if (handler != null) {
								handler.post(new Audio280392_TrackInfoFallback(this, item));
							}
						}
					}
					else {
						// Non-asset, non-stream items are fetched through ItemInfoTask with their
						// uri.
						ItemInfoTask infoTask = new ItemInfoTask(infoListener);
						trackInfoTask = infoTask;
						infoTask.execute(new String[] { item.uri });
					}
				}
			}
			else {
				// With no item to fetch, the progress dialog is removed on the next handler pass and
				// the failure is told in a toast.
				if (handler != null) {
					handler.post(new Audio280392_TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// load shuffle mode submenu settings
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				// Only SEQUENTIAL maps to the off entry; any other mode checks the on entry.
				MenuItem shuffleModeOptionItem = 
						shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeOptionItem != null) {
					shuffleModeOptionItem.setChecked(true);
				}
			}
		}
		
		// load repeat mode submenu settings
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				// Unknown modes fall through to the off entry like OFF.
				switch (repeatMode) {
					default:
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				
				MenuItem repeatModeOptionItem = repeatModeSubMenu.findItem(itemId);
				if (repeatModeOptionItem != null) {
					repeatModeOptionItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The list position is saved before the refresh so the rebuilt list scrolls back
				// to it.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			
			case R.id.goto_current_track: {
				// This entry only shows a toast; it never moves the list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			
			case R.id.stop: {
				if (audioService != null) {
					// Stop goes to the service as a start command with its stop action, so the
					// service handles it even while busy.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			
			case R.id.shuffle_mode_off: {
				// The shuffle entries leave handled false, so the item is also passed to the base
				// class and its answer is returned.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			
			case R.id.repeat_mode_off: {
				// Repeat entries only apply when a playlist exists; otherwise the base class
				// decides.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			
			case R.id.share: {
				String textToShare = "";
				
				// E.g. now playing "Song A" with uri "a.mp3" gives the listening_to text for "Song
				// A", a space, then "a.mp3"; with no prepared service, the playlist's current row
				// is labelled by buildTrackLabel.
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
						(!title.equals(getString(R.string.no_track))))
					{
						textToShare = getString(R.string.listening_to, title);
					}
					
					AudioItem playingItem = audioService.getCurrentItem();
					if ((playingItem != null) && (playingItem.hasUri())) {
						if (textToShare.length() > 0) {
							textToShare += " ";
						}
						textToShare += playingItem.uri;
					}					
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					textToShare = buildTrackLabel(playlist.getCurrentItem());
				}
				
				// An empty text falls back to the listening_to string with the app's default
				// title.
				if (textToShare.length() == 0) {
					textToShare = getString(R.string.listening_to, AppDefaults.getTitle(this, defaultTitleId));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
			    intent.putExtra(Intent.EXTRA_TEXT, textToShare);
	
			    startActivity(intent);
			    
			    handled = true;
				break;
			}
		}
		
		boolean result = false;
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				result = false;
			}
			else {
				result = true;
			}
		}
		else {
			result = true;
		}
		
		return result;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the menu codes 1 to 3, so a grant resumes the matching sound type for
		// the row stored in pendingType.
		switch (requestCode) {
			case MENU_SET_AS_RINGTONE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case MENU_SET_AS_NOTIFICATION: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case MENU_SET_AS_ALARM: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// The pending request is cleared whatever the result, so a denied permission leaves
		// nothing to resume.
		pendingIndex = -1;
		pendingType = -1;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saving the requested item lets onCreate know an info request was in flight.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		
		outState.putString("LastBad7Html", this.lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll position is only read while the info dialog is showing, since trackInfoView
		// is otherwise stale.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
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
		
		// Saved under the name onCreate reads back to restart a pending spinner.
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// 50 is the request code used when opening the write-settings screen; if access is now
			// granted, the stored request goes on to the storage permission step, otherwise it is
			// dropped.
			case 50: {
				if (canWriteSettings()) {
					if ((pendingIndex != -1) && (pendingType != -1)) {
						setRingtoneWithPermission(pendingIndex, pendingType);
					}
				}
				else {
					pendingIndex = -1;
					pendingType = -1;
				}
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saving on every pause keeps the list position and current track for the next visit.
		savePlaylistState();
		
		retainingInstance = false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the instance is retained across a configuration change and cleared on the next
		// pause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// On return from another screen, an expanded playlist is expanded again and a saved one
		// reloaded with the 86,400,000 ms max age.
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio280392_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60 * 60 * 1000);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Read on every start so a preference change takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to AudioService
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
	        Intent intent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.audio.action.START", null, this, AudioService.class);
	        // Player type 0 is passed with the start action.
	        intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
	        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register AudioService listener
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
		
		// Register SetRingtoneService listener
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	ringtoneReceiver = new SetRingtoneReceiver();
	    	if (ringtoneReceiver != null) {
	    		registerReceiver(ringtoneReceiver, filter);
	    	}
		}
		
		// Register PlaylistManager listener
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	playlistReceiver = new PlaylistManagerReceiver();
	    	if (playlistReceiver != null) {
	    		registerReceiver(playlistReceiver, filter);
	    	}
		}
		
        // Runs before the service is connected too; then the seek bar is disabled until
        // onServiceConnected calls it again.
        updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves unless the manager is already saving, so two saves do not overlap.
		if (playlistExpandable && (!Audio280392_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}
		
		// Clean up cache state task
		if (cacheStateTask != null) {
			// Cancelled before unbinding, so its background work does not outlive the connection
			// it reads.
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Disconnect from AudioService
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

        // Unregister AudioService listener
        if (audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        // Unregister SetRingtoneService listener
        if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        
        // Unregister PlaylistManager listener
        if (playlistReceiver != null) {
        	unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        
        // Clean up view references
        trackTitleView = null;
        seekBar = null;
        
        // Clean up action bar
        stopRefreshProgress();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
		
	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as the -1 of no row, are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Entries carry the row position as item id and the action code as group id, which
		// onContextItemSelected decodes.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(
							MENU_OTHER, 
							position,
							Menu.NONE,
							R.string.audio_context_menu_track_info
							);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneEnabled) {
					// The ringtone entry is offered only on devices that report a phone type.
					if (isPhoneAvailable()) {
						menu.add(
								MENU_SET_AS_RINGTONE, 
								position, 
								Menu.NONE, 
								R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationSoundEnabled) {
					menu.add(
							MENU_SET_AS_NOTIFICATION, 
							position, 
							Menu.NONE, 
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(
							MENU_SET_AS_ALARM, 
							position, 
							Menu.NONE, 
							R.string.audio_context_menu_alarm_sound);
				}
				
				if (shareEnabled) {
					menu.add(
							MENU_SHARE, 
							position, 
							Menu.NONE, 
							R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	private boolean isPhoneAvailable() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing telephony manager counts as available; only PHONE_TYPE_NONE makes the device
		// phone-less.
		boolean isAvailable = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		
		return isAvailable;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		// Item id -1 carries no row, so the base class handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
			case MENU_OTHER: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is stored first, since showing the progress dialog runs
						// onPrepareDialog, which starts the fetch for it.
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			}
			
			case MENU_SET_AS_RINGTONE: {
				if (ringtoneEnabled) {
					// Without permission to write system settings, the request is stored and the
					// user is asked to grant it; the ringtone is set after onActivityResult sees
					// access.
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_SET_AS_RINGTONE, position);
					}
					else {
						requestWriteSettingsPermission(MENU_SET_AS_RINGTONE, position);
					}
				}
				break;
			}
			
			case MENU_SET_AS_NOTIFICATION: {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_SET_AS_NOTIFICATION, position);
					}
					else {
						requestWriteSettingsPermission(MENU_SET_AS_NOTIFICATION, position);
					}
				}
				break;
			}
			
			case MENU_SET_AS_ALARM: {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_SET_AS_ALARM, position);
					}
					else {
						requestWriteSettingsPermission(MENU_SET_AS_ALARM, position);
					}
				}
				break;
			}
			
			case MENU_SHARE: {
				if (shareEnabled) {
					String textToShare = "";
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// A row with no title falls back to its uri inside the listening_to
							// text.
							textToShare = buildTrackLabel(audioItem);
							
							if (textToShare.length() == 0) {
								textToShare = getString(R.string.listening_to, AppDefaults.getTitle(this, defaultTitleId));
							}
							
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
						    intent.putExtra(Intent.EXTRA_TEXT, textToShare);
						    
						    startActivity(intent);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			
			case MENU_DOWNLOAD_THEN_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only cacheable, non-live items can be downloaded; the bound cache service is
					// used when present, otherwise a start command carries the uri and AUTOPLAY
					// true.
					if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						}
						else {
							Intent downloadIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				
				break;
			}
			
			case MENU_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
							// Download without autoplay; the result is true whether the service or
							// the start command handles it.
							return true;
						}
						else {
							Intent downloadIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						
						return true;
					}
				}
				
				break;
			}
			
			case MENU_CANCEL_DOWNLOAD: {
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Cancelling needs the bound cache service; without it the action ends
						// with the final true.
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				
				break;
			}
			
			case MENU_BEGIN_PLAY: 
			case MENU_START: {
				playTrack(position);
				
				getEventName();
				getActivityTitleForAnalytics();

				return true;
			}
			
			case MENU_PAUSE: {
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					// Pause and stop act only on the row the service is playing from this
					// playlist.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					
					return true;
				}
				break;
			}
			
			case MENU_STOP: {
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					
					return true;
				}
				break;
			}
			
			case MENU_RESET: {
				if ((audioService == null) || (playlist == null)) {
					break;
				}

				boolean needToRefresh = false;
				// Resetting the playing row also seeks the service to 0; any other row only has
				// its stored progress zeroed, and that needs the cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}
					
					needToRefresh = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
				
					needToRefresh = true;
				}
				
				if (needToRefresh) {
					// The list is redrawn so the row's progress shows the reset.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						
						return true;
					}
				}
				break;
			}
			
			case MENU_DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Deletion goes through the bound cache service, or through a DELETE
							// start command when it is not bound.
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						
						Intent deleteIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioCache.action.DELETE", 
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				
				break;
			}
			
			default: {
				return super.onContextItemSelected(item);
			}
		}
		
		// Handled groups that did nothing still report true, so the menu does not pass the item
		// on.
		return true;
	}
	
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is set before the service gets the playlist, so the play command and the
			// list agree on the current row.
			playlist.setCurrentIndex(trackIndex);
		}
		
		TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; nothing is played when the adapter, the item or the
		// service is missing.
		AudioItem audioItem = (trackListAdapter != null ? (AudioItem) trackListAdapter.getItem(trackIndex) : null);
		if ((audioItem != null) && (audioService != null)) {
			Intent playIntent;
			
			// Set current playlist before calling play
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			// Playing goes through a start command with TRACK_INDEX, so the service keeps running
			// after the screen unbinds.
			playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			
			// Clearing the view makes updateSeekBar refill the title from the service's
			// now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// If not bound, the play intent is also used to bind, and onServiceConnected then
				// updates the seek bar.
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
	            updateSeekBar();
			}
		}
	}
	
	private void loadPlaylist(long currentEnoughMilliseconds) {
		Intent loadIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.action.LOAD",
				null, this, Audio280392_PlaylistManager.class);
		// The manager loads PLAYLIST_FILE_NAME and answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED; a file older than the given max age counts as not loaded.
		loadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		loadIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", currentEnoughMilliseconds);
		startService(loadIntent);
	}
	
	private void expandPlaylist() {        
		Intent expandIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio280392_PlaylistManager.class);
		
		// An empty playlist with this screen's id and modes is handed to the manager before the
		// start command, so the expansion fills that shell.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio280392/playlist_762122_643747_280392";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio280392_PlaylistManager.setCurrentPlaylist(builder.build());
		
		// The four resource arrays give files, titles, descriptions and types for each track;
		// SAVE_AFTER_EXPANDING asks the manager to write the result to the playlist file.
		expandIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio280392_track_files);
		expandIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio280392_track_titles);
		expandIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio280392_track_descriptions);
		expandIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio280392_track_types);
		expandIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		expandIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		// The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		startRefreshProgress();
	}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.action.SAVE",
				null, this, Audio280392_PlaylistManager.class);
		saveIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		// The playlist is published through the static setter before the start command, since the
		// intent carries only the file name.
		Audio280392_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(saveIntent);
	}
	
	// Hands the given playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The callers assign playlist before calling, so the isEqualTo check below compares
		// the service's playlist with newPlaylist itself.
		if ((audioService != null) && (newPlaylist != null)) {
			// A service without a playlist simply gets the new one.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				
				// When the service's playlist is not equal to the new one but shares its identity,
				// the current track is carried over; a playlist of another identity is left in the
				// service and this method returns.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the playing item;
					// otherwise the playing item is searched in the new playlist by item, then by
					// uri, e.g. a playing "b.mp3" found at row 3 gives index 3.
					if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							trackIndex = newPlaylist.indexOf(playingItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					
					// An index not found (-1) leaves the new playlist's current index as it was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist inherits the service's playback state so the rows show it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	private void startRefreshProgress() {
	    // Without the refresh item the request is only remembered; onCreateOptionsMenu starts it
	    // once the item exists.
	    if (refreshMenuItem != null) {
	        MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
	        progressRunning = false;
	    } 
	    else {
	        progressRunning = true;
	    }
	}

	private void stopRefreshProgress() {
		// The flag is cleared too, so a cancelled refresh does not restart the spinner on the next
		// menu build.
		if (refreshMenuItem != null) {
	        MenuItemCompat.setActionView(refreshMenuItem, null);
	    }
	    progressRunning = false;
	}
	
    private void refreshPlaylistView() {
    	if (recyclerView == null) {
    		return;
    	}
    	
    	if (recyclerView.getAdapter() == null) {
	    	// The adapter is created once with this activity as context and as both listeners;
	    	// later calls only swap its playlist.
	    	recyclerView.setAdapter(new TrackListAdapter(
	    			this, 
	    			this,
	    			this,
	    			this.playlist, 
	    			R.layout.audio_list_row_audio280392));
    	}
    	else {
    		TrackListAdapter audioAdapter = (TrackListAdapter) recyclerView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
    	}
    	
    	SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
        	// Scrolls to the first fully visible row saved by savePlaylistState, or to the top
        	// when none was saved.
        	int currentListIndex = sp.getInt("listIndex", 0);
            
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentListIndex);
            }
        }
    	
        // if a refresh is pending, start playing from the first track when appropriate
        if (pendingRefresh) {
            // A pending refresh plays the first track when the service is stopped, or paused on
            // another playlist; it stays pending until both playlist and service exist.
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }        
    }
	
	private void savePlaylistState() {
    	if (layoutManager != null) {
	    	// -1 means no row is fully visible, which is saved as row 0.
	    	int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (firstVisibleItemPosition == -1) {
	    		firstVisibleItemPosition = 0;
	    	}
	    	
	    	SharedPreferences sp = getPreferences(MODE_PRIVATE);
	        if (sp != null) {
		    	SharedPreferences.Editor editor = sp.edit();
		    	if (editor != null) {
		    		editor.putInt("listIndex", firstVisibleItemPosition);
		    		
		    		if (playlist != null) {
		                // The playback state and current track are stored next to the scroll
		                // position; commit writes them synchronously.
		                editor.putString("playerState", playlist.playbackState.name());
		                editor.putInt("currentTrack", playlist.getCurrentIndex());
		    		}
		    		editor.commit();
		    	}
	        }
    	}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) {
			return;
		}
		
		// SEQUENTIAL and unknown modes show the plain icon in the tint color; SHUFFLE keeps the
		// current icon in the accent color.
		int color = accentColor;
		switch (mode) {
			case SEQUENTIAL:
			default: {
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				break;
			}
			
			case SHUFFLE: {
				color = accentColor;
				break;
			}
		}
		
		shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	private void setShuffleMode(final Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Shuffling the local playlist reorders it at once; switching back to SEQUENTIAL only
			// changes the mode field.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		if (audioService != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				p.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE) {
					// The service's playlist is reshuffled only when its order differs from the
					// freshly shuffled local one.
					if ((playlist == null) || !p.hasSameOrder(playlist)) {
						p.shuffle();
					}
				}
			}
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under the key getShuffleMode reads, so the choice outlives the screen.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			// Empty or null messages show no toast; menu choices pass null, button taps pass a
			// text.
			showToast(toastMessage);
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null) {
			return;
		}
		
		int color = accentColor;
		// OFF and unknown modes show the plain icon in the tint color; one-track and all-tracks
		// show their icons in the accent color.
		switch (mode) {
			default:
			case OFF: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;
			}
			
			case ONE_TRACK: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			}
			
			case ALL_TRACKS: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			}
		}
		
		repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	private void setRepeatMode(final Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			// The service gets the mode first so the track after the current one already follows
			// it.
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under the key getRepeatMode reads.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}
	
	private boolean isCurrentPlaylistActive() {
		// True only when a bound service holds the same playlist as this screen; the receivers,
		// seek bar and buttons all depend on it.
		return (audioService != null) && 
				(playlist != null) && 
				playlist.isSameAs(audioService.getPlaylist());
	}
	
	private void updateSeekBar() {
		// Looked up on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist; for another playlist
			// it is disabled and left as is.
			if ((audioService != null) && isCurrentPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The duration becomes the bar's maximum, so progress and seek values are in
					// the same unit as getPosition.
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// -1 means the service has no position; the bar and label then show zero.
					int position = audioService.getPosition();
					String positionLabel = null;
					if (position == -1) {
						seekBar.setProgress(0);
						positionLabel = "0:00";
					}
					else {
						seekBar.setProgress(position);
						positionLabel = TimeFormatter.format(position);
					}
					setCurrentTimeText(positionLabel);
					
					String durationLabel = null;
					int duration = audioService.getDuration();
		        	// A duration of -1 shows 0:00 as the total.
		        	if (duration == -1) {
		        		durationLabel = "0:00";
		        	}
		        	else {
		        		durationLabel = TimeFormatter.format(duration);
		        	}
		        	
		        	setTotalTimeText(durationLabel);
		            
		            if (audioService.isPlaying()) {
		            	// Starts the once-a-second updater only while playing; a paused track
		            	// keeps a still bar.
		            	seekBar.postDelayed(progressUpdater, 1000);
		            }
				}
				else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this screen's active playlist; the
						// label follows the thumb either way.
						if (fromUser && (audioService != null)) {
							if (isCurrentPlaylistActive()) {
								audioService.seekTo(progress);
							}
			        		setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
		        });
				
				// The buttons follow the service's playing state each time the bar is refreshed.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing and this playlist is the service's; every other
		// case shows play.
		boolean isCurrentPlaylist = playing && isCurrentPlaylistActive();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylist) {
				playButton.setVisibility(ImageButton.GONE);
			}
			else {
				playButton.setVisibility(ImageButton.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaylist) {
				pauseButton.setVisibility(ImageButton.VISIBLE);
			}
			else {
				pauseButton.setVisibility(ImageButton.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {
		// The text is stored even when the view is missing, so onSaveInstanceState and the
		// receivers see it.
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTimeText(String currentTime) {
		// The view is found once and cached; onStop does not clear this one.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	@Override
	public void onClick(View view) {		
		if (view == null) {
			return;
		}
		
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands the screen's playlist to the service and starts at its current index,
			// which getCurrentIndex may give as -1 when no row is current.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (this.playlist != null) {
					trackIndex = this.playlist.getCurrentIndex();
				}
				startIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			// With this playlist active the service moves; otherwise only the local cursor moves
			// and the list is redrawn, and with no playlist a toast is shown.
			if (isCurrentPlaylistActive()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistActive()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The button toggles between sequential and shuffle, with a toast naming the new
			// state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();			
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// each time.
			switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	private void setRingtone(int position, int ringtoneType) {
		// External storage must be mounted; otherwise a toast names the sound type that could not
		// be set.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				
				if (audioItem != null) {
					// Live streams are refused, and ringtones are refused on devices without a
					// phone.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					else if ((!isPhoneAvailable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// build an Intent
					Intent intent = new Intent(this, SetRingtoneService.class);
					// The service gets the item, the playlist's asset folder and the
					// RingtoneManager type; its result arrives as a broadcast to
					// SetRingtoneReceiver.
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					
					// start the service
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(int type)
	{
		int resourceId = 0;
		
		// Only the three RingtoneManager types used by this screen have names; any other value
		// throws.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resourceId = R.string.ringtone;
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION: {
				resourceId = R.string.notification_sound;
				break;
			}
			
			case RingtoneManager.TYPE_ALARM: {
				resourceId = R.string.alarm_sound;
				break;
			}
			
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		String name = getString(resourceId);
		return name;
	}

	private void applyThemeColors(int fgColor) {
		// -1 reads the accent from the toolbar theme; a theme id of 0 leaves the current accent.
		if (fgColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
			}
		} 
		else {
			this.accentColor = fgColor;
		}

		// The tint defaults to the accent and becomes the theme's secondary color when the toolbar
		// theme is found.
		this.tintColor = this.accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), this.accentColor);
		}

		// Play, pause, prev, next and the texts get the accent; the shuffle and repeat indicators
		// get the tint until their update methods recolor them.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
	}

	private SharedPreferences getPrefs() {
		// A named file shared by the shuffle and repeat settings, separate from the activity
		// preferences that hold the list position.
		return getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Enum.valueOf never gives null and throws on an unknown stored name, so the fallbacks
			// below run only when getPrefs gives null.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}			
		}
		
		return mode;
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// Same as the shuffle lookup: the stored name must be a RepeatMode constant, with OFF
			// when nothing is stored.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	private void setRingtoneWithPermission(final int ringtoneType, int position) {
		// Stores the menu code in pendingIndex and the row in pendingType, so a later permission
		// result can resume the request.
		pendingIndex = ringtoneType;
		pendingType = position;
		
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a dialog explains it first; OK asks for the permission with
			// the menu code as request code, and any other answer drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									default:
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingIndex = -1;
										pendingType = -1;
										break;
									}
									
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio280392.this,
												new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingIndex);
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								pendingIndex = -1;
								pendingType = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else {
			// With storage permission already granted, the sound is set at once for the stored row
			// and the pending request is cleared.
			switch (ringtoneType) {
				case MENU_SET_AS_RINGTONE: {
					setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				
				case MENU_SET_AS_NOTIFICATION: {
					setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				
				case MENU_SET_AS_ALARM: {
					setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
					break;
				}
				
				default: {
					break;
				}
			}
			
			pendingIndex = -1;
			pendingType = -1;
		}
	}
	
	private void requestWriteSettingsPermission(final int ringtoneType, int position) {
		// Stores the request the same way as setRingtoneWithPermission, so onActivityResult can
		// continue it.
		pendingIndex = ringtoneType;
		pendingType = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							default:
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingIndex = -1;
								pendingType = -1;
								break;
							}
							
							case DialogInterface.BUTTON_POSITIVE: {
								// OK opens the system screen for this app's write-settings access;
								// its result returns with request code 50.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018"));
								startActivityForResult(intent, 50);
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingIndex = -1;
						pendingType = -1;
					}
				});
	}
	
	private boolean canWriteSettings() {
		boolean result = true;
		
		// Before API 23 writing system settings needs no runtime grant, so the check always passes
		// there.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One toast is reused, so quick repeated taps replace its text instead of queuing
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which switches on the button that was pressed.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
	
	// clear the track info task
	void resetTrackInfo() {
		trackInfoTask = null;
	}
	
	// show the track info text from its top
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}
	
	// clear the item whose track info was requested
	void clearTrackInfoItem() {
		gettingTrackInfo = null;
	}
	
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// The request state is cleared first, so another request can start while the result is
		// being shown.
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Posted to the handler so the dialogs change on the main thread; the progress
					// dialog is removed before the info dialog is shown.
					Audio280392.this.removeDialog(DIALOG_PROGRESS);
					
					String title = "";
					String shoutcast = "";
					
					// Without metadata the title is the item's; with a song title it follows two
					// line breaks, e.g. "Radio", a blank line, then "Tune".
					if ((metadata == null) || (metadata == StreamMetadata.empty())) {
						title = item.title;
					}
					else {
						String newln = System.getProperty("line.separator");
						
						if (metadata.getSongTitle().length() > 0) {
							title = item.title + newln + newln + metadata.getSongTitle();
						}
						else {
							title = item.title;
						}
						
						int statusCode = metadata.status;
						// A non-zero status is reported as online and zero as offline,
						// followed by listener counts and bitrate on separate lines.
						shoutcast = Audio280392.this.getString((statusCode != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newln +
								Audio280392.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newln +
								Audio280392.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newln +
								Audio280392.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newln +
								Audio280392.this.getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for this info.
					Audio280392.this.trackInfoTitle = title;
					Audio280392.this.trackInfoShoutcast = shoutcast;
					Audio280392.this.trackInfoArtist = "";
					Audio280392.this.trackInfoAlbum = "";
					Audio280392.this.trackInfoYear = "";
					Audio280392.this.trackInfoDescription = item.description;
					Audio280392.this.trackInfoScrollY = 0;
					
					Audio280392.this.showingTrackInfo = true;
					Audio280392.this.showDialog(DIALOG_TRACK_INFO);
					
					Audio280392.this.hasNewHtml(item.uri);
				}
			});
		}
	}
	
	private boolean hasNewHtml(String pageUrl) {
		// False for a null URL or one equal to the remembered bad page.
		return (pageUrl != null) && !pageUrl.equals(this.lastBadHtml);
	}
	
	private String buildTrackLabel(AudioItem item) {
		 String filename = "";
		 if (item != null) {
			 // With a title, extras go in parentheses in album, artist, year order, e.g. title
			 // "Song", artist "Band", year "1999" gives "Song (Band, 1999)", then a space and the
			 // uri when the item has one.
			 if ((item.title != null) && (item.title.length() > 0)) {
				 boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
				 boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
				 boolean hasYear = (item.year != null) && (item.year.length() > 0);
				 
				 filename = item.title;
				 if (hasAlbum || hasArtist || hasYear) {
					 filename += " (";
			         if (hasAlbum) {
			             filename += item.album;
			             if (hasArtist) {
			                 filename += ", " + item.artist;
			             }
			             if (hasYear) {
			                 filename += ", " + item.year;
			             }
			         }
			         else {
			        	 if (hasArtist) {
			        		 filename += item.artist;
			        		 if (hasYear) {
			        			 filename += ", " + item.year;
			        		 }
			        	 }
			        	 else if (hasYear) {
			        		 filename += item.year;
			        	 }
			         }
			         filename += ")";
				 }
	             if (item.hasUri()) {
				     filename += (filename.length() > 0 ? " " : "") + item.uri;
	             }
			 }
			 else {
				 // Without a title the uri alone is used; with neither the label wraps an empty
				 // string.
				 if ((item.uri != null) && (item.uri.length() > 0)) {
					 filename = item.uri;
				 }
			 }
		 }
		 
		 // The label is always wrapped in the listening_to format, so the result is never empty
		 // even for a null item.
		 filename = getString(R.string.listening_to, filename);
		 
		 return filename;
	}
}
