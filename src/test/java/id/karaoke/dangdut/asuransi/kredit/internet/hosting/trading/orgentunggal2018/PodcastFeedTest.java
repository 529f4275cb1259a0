/*
 * Runs a subclass of the Audio280390 manager whose resources return arrays set by the test. EXPAND
 * therefore sees a bundled tone followed by a podcast entry whose file is the URL of a feed served
 * by LocalServer. expand resets the current playlist, fills the arrays, handles the intent on the
 * test thread and returns its single broadcast. The tests then check the expanded playlist or the
 * error.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import static id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManagerTest.EXTRA;
import static id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.PlaylistManagerTest.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A podcast entry of a screen's track arrays expanded by EXPAND into the episodes of its feed,
 * served on 127.0.0.1. The arrays are fixed at build time and a feed's URL is not, so the
 * manager here reads its arrays from the test.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastFeedTest
{
	/**
	 * Three items, one with no enclosure; only the two with one become tracks, so with the bundled
	 * tone the playlist has three.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
		+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
		+ "<item><title>News only</title></item>"
		+ "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\"/></item>"
		+ "</channel></rss>";

	private static final String BROADCAST = PKG + ".Audio280390.PlaylistManager.broadcast.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Playlist before = new Playlist.PlaylistBuilder("key", "Title").build();

	/** The screen's manager, with track arrays the test gives it. */
	public static class FeedManager extends Audio280390_PlaylistManager
	{
		/**
		 * Static, because Robolectric builds the service instance; expand sets them before each
		 * run.
		 */
		static String[] files;
		static String[] types;

		@Override
		public Resources getResources()
		{
			final Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String[] getStringArray(int id)
				{
					// expand passes ids 1 to 4 for files, titles, descriptions and types, so ids 1
					// and 4 get the test's arrays, while titles and descriptions each get two
					// entries, one per file.
					return id == 1 ? files : id == 4 ? types : new String[] { "Tone", "" };
				}
			};
		}
	}

	@After
	public void clearCurrentPlaylist()
	{
		Audio280390_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void expandTurnsAFeedIntoItsEpisodes() throws Exception
	{
		try (LocalServer server = new LocalServer().serve("/feed.xml", 200, "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8))) {
			// The server can close once the broadcast is back, since expand handles the intent on
			// this thread before returning.
			assertEquals(BROADCAST + "PLAYLIST_EXPANDED", expand(server.url("/feed.xml")).getAction());
		}
		Playlist expanded = Audio280390_PlaylistManager.getCurrentPlaylist();
		assertEquals("key", expanded.id);
		assertEquals(3, expanded.size());
		assertEquals("tone_a.wav", expanded.getUri(0));
		assertEquals("Episode 1", expanded.getItem(1).title);
		assertEquals("First", expanded.getItem(1).description);
		assertEquals("http://127.0.0.1/e1.mp3", expanded.getUri(1));
		assertEquals("http://127.0.0.1/e2.mp3", expanded.getUri(2));
		// The episode tracks are typed FILE, as checked on the second.
		assertEquals(AudioItem.TrackType.FILE, expanded.getItem(2).type);
	}

	@Test
	public void aFeedThatFailsIsAnExpandError() throws Exception
	{
		Intent error;
		// A 500 with an empty body makes fetching the feed fail.
		try (LocalServer server = new LocalServer().serve("/feed.xml", 500, "text/plain", new byte[0])) {
			error = expand(server.url("/feed.xml"));
		}
		assertEquals(BROADCAST + "ERROR", error.getAction());
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		// The error carries the id of the playlist that was being expanded.
		assertEquals("key", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertSame("the current playlist is kept", before, Audio280390_PlaylistManager.getCurrentPlaylist());
	}

	// EXPAND as the screen sends it, for a bundled track and a feed; returns its one broadcast
	private Intent expand(String feed)
	{
		Audio280390_PlaylistManager.setCurrentPlaylist(before);
		FeedManager.files = new String[] { "tone_a.wav", feed };
		FeedManager.types = new String[] { "asset", "podcast" };
		Intent intent = new Intent(PKG + ".Audio280390.PlaylistManager.action.EXPAND", null, app, FeedManager.class);
		String[] arrays = { "FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID" };
		for (int i = 0; i < arrays.length; i++) {
			intent.putExtra(EXTRA + arrays[i], i + 1);
		}
		// onHandleIntent is called directly on the test thread, so the broadcast is recorded
		// before the call returns.
		Robolectric.buildService(FeedManager.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		return sent.get(0);
	}
}
