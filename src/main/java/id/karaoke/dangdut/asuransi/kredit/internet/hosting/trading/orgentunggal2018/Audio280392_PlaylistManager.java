/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, choosing the job by
 * intent action and reporting each outcome as a broadcast. Progress is kept as a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving queries can read it from any ContextWrapper without a service instance. The latest
 * loaded or expanded playlist sits in a static field shared with callers; EXPAND starts from it
 * and SAVE writes it. A CANCEL intent is caught in onStartCommand, which flags the active loader
 * or builder and stops the service.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio280392_PlaylistManager extends IntentService
{
	/**
	 * Shared with callers through the static accessors; the load and expand success broadcasts
	 * replace it, and it is the source for both EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save job; onStartCommand and onDestroy set its state to CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	public Audio280392_PlaylistManager()
	{
		// The string only names the IntentService worker thread.
		super("Audio280392_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts here and in isSaving, so during an expand both queries return true.
	 */
	static boolean isLoading(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the value that setStatus stores and returns UNKNOWN when the key was never written, as
	 * before the first job; valueOf needs the stored string to match a constant name exactly.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS"))
		{
			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	private void setStatus(final PlaylistStatus newStatus)
	{
		this.status = newStatus;
		// Must use the same preferences name as getStatus. commit writes synchronously, so a
		// getStatus call right after sees the new value.
		final SharedPreferences prefs = getSharedPreferences("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs)
		{
			final Editor prefsEditor = prefs.edit();
			if (null != prefsEditor)
			{
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, e.g. ERROR_LOADING or CANCELLED_EXPANDING,
		// so receivers can tell which job failed.
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS", status.name());
		if (null != filename)
		{
			intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", filename);
		}

		if (null != playlistId)
		{
			intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader that is busy while status is SAVING is left running, so destroying the service
		// does not cut off a save; a loading loader and any busy builder are cancelled.
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms, i.e. 24 hours; a value of 0 or less turns off the
				// age check in loadPlaylist.
				final long maxAge = intent.getLongExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// An empty or absent filename fails before any loader is created.
				if (null == filename || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that finished
					// loading is still reported as cancelled if a CANCEL arrived.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (null != playlist)
					{
						broadcastPlaylistLoaded(playlist, filename);
					}
					else
					{
						// A null playlist means the file was stale, missing or unreadable; the
						// STATUS extra says which, e.g. STALE or NOT_FOUND.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot of the static field, so a later setCurrentPlaylist cannot change the
				// source mid-expand; its id is kept for the error broadcasts below.
				final Playlist startingPlaylist = currentPlaylist;
				final String startingPlaylistId = null != startingPlaylist ? startingPlaylist.id : null;
				if (null == startingPlaylist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final int filesResId = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME");
					// Only the empty string is excluded, so a null filename still sets save and
					// later ends in ERROR_SAVING after EXPANDED is broadcast.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Catches a CANCEL that arrived before the builder exists; the job returns
					// without building.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startingPlaylist.id);
						return;
					}
					else if (null != startingPlaylist)
					{
						final Resources res = getResources();
						if (null != res)
						{
							// Stored in the field before addTracks and build run, so
							// onStartCommand can cancel it while it works.
							expander = new Playlist.PlaylistBuilder(startingPlaylist.id, startingPlaylist.title);
							if (null != expander)
							{
								// Each resource id defaults to 0 when its extra is absent.
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = expander;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled builder wins over a built playlist, so the result is dropped and
					// the original id is reported.
					if (null != expander && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startingPlaylistId);
					}
					else if (null != playlist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						broadcastPlaylistExpanded(playlist);
						// The save runs after the expanded broadcast, so receivers see EXPANDED
						// and then SAVED or ERROR_SAVING.
						if (save)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, startingPlaylistId);
					}
				}
			}
			else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME");
				// Saves whatever is current; a null playlist or missing filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.action.CANCEL".equals(action))
			{
				/* Nothing to do here; cancelling is handled in onStartCommand. */
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a CANCEL reaches a job
			// already inside onHandleIntent instead of waiting behind it.
			if ("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (null != loader)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (null != expander)
				{
					expander.cancel();
				}

				// onDestroy then repeats the cancel checks for a loader or builder still busy.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
		// Published in the field before load, so a cancel during load reaches it.
		loader = new Playlist.PlaylistLoader(/* no playlist */);
		if (null != loader)
		{
			try
			{
				// Taken before loading, so age is measured from when the load began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure the playlist stays null and the status is left as it was.
				if (loader.isCancelled() || loader.hasFailed())
				{
					/* Get out of here. */
				}
				else
				{
					final long timestamp = loader.timestamp;
					final long age = now - timestamp;
					// Example with maxAge 86400000: a timestamp 3600000 ms before now gives age
					// 3600000, so the file is read and FRESH; a timestamp 1000 ms in the future
					// gives age -1000, so STALE; maxAge 0 always reads.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						/* Too old. */
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (final FileNotFoundException x)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException x)
			{
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Missing input is rejected before a loader is created.
		if (null == playlist || null == filename || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves it running because status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (final IOException x)
				{
					x.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
	{
		if (null != playlist)
		{
			final Intent intent = new Intent();
			intent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers calling getCurrentPlaylist see the new playlist; the
			// intent carries only the filename.
			setCurrentPlaylist(playlist);
			intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist)
	{
		if (null != playlist)
		{
			final Intent intent = new Intent();
			intent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			// As on load, the playlist goes through the static field and the intent carries only
			// its id.
			intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Audio280392.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
}
