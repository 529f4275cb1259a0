/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome as a broadcast. Each step records a PlaylistStatus in the status field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it through
 * any ContextWrapper. A loaded or expanded playlist becomes the static current playlist; EXPAND
 * takes that playlist as its input and SAVE writes it out. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it flags the running loader or builder, and the worker
 * checks those flags after each step.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio280393_PlaylistManager extends IntentService {

	/**
	 * Held statically, so the playlist outlives this service instance and is shared with any code
	 * in the process that calls getCurrentPlaylist or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach the builder
	 * and loader that the worker thread creates.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only a CANCEL intent sets this, and nothing clears it, so once it is set every later LOAD or
	 * EXPAND handled by this service instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
	 * name, while other components read the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio280393_PlaylistManager(){
		super("Audio280393_PlaylistManager");
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	/**
	 * Returns null and sets STALE, NOT_FOUND or ERROR_LOADING for a stale, missing or unreadable
	 * file; a cancelled or failed load also returns null but leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String fileName, long maxCacheAge) {
		Playlist p = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from the start of this call.
				long now = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long delta = now - loader.timestamp;
					// loader.timestamp is compared as a millisecond timestamp. With the one-day
					// default of 86400000 ms, a file 25 hours old gives a delta of 90000000 and is
					// STALE. A future timestamp (delta < 0) is also STALE. A maxCacheAge of 0 or
					// less turns the check off.
					if ((maxCacheAge > 0L) && ((delta < 0L) || (delta > maxCacheAge))) {
						setStatus(PlaylistStatus.STALE);
						return p;
					}
					// Reached only after the age check passes, so a stale file is not parsed.
					p = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reads the persisted status, defaulting to UNKNOWN when nothing is stored; a stored string
	 * that is not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist, or a null or empty name, fails before any write; otherwise the status goes
	 * to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an error
	 * broadcast if the write throws IOException.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		if ((p == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}
		try {
			this.loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSaved = new Intent();
			playlistSaved.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSaved.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(playlistSaved);
		} catch (IOException ie) {
			ie.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is already current when any broadcast that
	 * follows is sent and a receiver calls getStatus.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		SharedPreferences prefs = getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				e.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the status field at call time, so callers must set the error status
	 * first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist) {
		Intent error = new Intent();
		error.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS",status.name());
		if (filename != null) {error.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",filename);}
		if (playlist != null) {error.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID",playlist);}
		sendBroadcast(error);
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so an expansion also shows up in isLoading and
	 * isSaving.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, so a save in progress is
		// left running when the service is destroyed.
		if ((this.status != PlaylistStatus.SAVING) && (loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)  {
		// Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE
		// requests to this service never overlap.
		if (intent == null) return;
		String action = intent.getAction();
		// load
		if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.action.LOAD".equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME");
			// 86400000 ms is one day, the default when the extra is absent.
			long maxAge = intent.getLongExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
			if ((filename == null) || ("".equals(filename))) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAge);
			// Checked after loadPlaylist returns, because a CANCEL that arrives during the load
			// only sets flags; a cancelled load reports CANCELLED_LOADING instead of a not-loaded
			// broadcast.
			if ((cancelRequested) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))){
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
				return;
			}
			if (p != null) {
				if (p != null) {
					Intent playlistLoaded = new Intent();
					playlistLoaded.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.broadcast.PLAYLIST_LOADED");
					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist becomes current before the broadcast, so a receiver that calls
					// getCurrentPlaylist gets it.
					setCurrentPlaylist(p);
					playlistLoaded.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistLoaded);
				}
			} else {
				// Example: a loader that reports hasFailed without throwing leaves the status at
				// LOADING, so this broadcast carries LOADING, while a stale file carries STALE.
				Intent playlistLoadError = new Intent();
				playlistLoadError.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				playlistLoadError.addCategory(Intent.CATEGORY_DEFAULT);
				playlistLoadError.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS",status.name());
				playlistLoadError.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME",filename);
				sendBroadcast(playlistLoadError);
			}
		} else if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.action.EXPAND".equals(action)) {
			// auto playlist expansion
			this.setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the current playlist, so a LOAD or an earlier EXPAND must
			// already have set one.
			Playlist playlistToExpand = getCurrentPlaylist();
			if (playlistToExpand == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlistToExpand.id;
			Playlist expandedPlaylist = null;
			// Each of the four ids must name a string array resource, since getStringArray throws
			// Resources.NotFoundException for an id that names none, as with the default 0.
			int filesResId = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveAs = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME");
			// A missing FILENAME extra gives null, which passes the empty-string test;
			// savePlaylist then records ERROR_SAVING and broadcasts an error.
			boolean saveAfterExpanding = (!"".equals(saveAs)) && (intent.getBooleanExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			if (cancelRequested){
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,playlistToExpand.id);
				expandedPlaylist = null;
				return;
			} else {
				if (playlistToExpand != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder keeps the current playlist's id and title, and author and
						// description are copied below, so only the tracks come from the resource
						// arrays.
						this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = expander;
							builder.author = playlistToExpand.author;
							builder.description = playlistToExpand.description;
							expandedPlaylist = builder.addTracks(files,titles,descriptions,trackTypes).build();
						}
					}
				}
			}
			// A CANCEL during building reaches the builder through onStartCommand, so the
			// builder's state is checked again here before the result is used.
			if ((this.expander != null) && (expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				if (expandedPlaylist != null) {
					Intent playlistExpanded = new Intent();
					playlistExpanded.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the current playlist means a later SAVE writes the expanded
					// playlist.
					setCurrentPlaylist(expandedPlaylist);
					playlistExpanded.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					this.sendBroadcast(playlistExpanded);
				}
				// Saving runs after the PLAYLIST_EXPANDED broadcast and moves the status on to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, saveAs);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null,playlistId);
			}
		} else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.action.SAVE".equals(action)) {
			// save
			this.setStatus(PlaylistStatus.SAVING);
			String saveFile = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME");
			// SAVE writes whatever playlist is current; if none is set, the result is
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), saveFile);
		} else if("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread before the intent is queued, so a CANCEL reaches the running
			// loader or builder while onHandleIntent is still busy with an earlier intent.
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280393.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelRequested = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf asks the system to stop the service, which leads to onDestroy.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
