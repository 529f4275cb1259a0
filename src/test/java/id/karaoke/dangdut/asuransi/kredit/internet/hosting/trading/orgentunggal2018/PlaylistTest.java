/*
 * Checks Playlist's own rules without any manager or service. The tests cover how next and
 * previous move under the repeat and shuffle modes, and when two playlists count as the same. They
 * also check that PlaylistLoader writes a playlist to private storage and reads it back whole.
 * Every test builds its playlist through the playlist helper.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Playlist.AdvanceReason;
import id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Playlist.RepeatMode;
import id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018.Playlist.ShuffleMode;

/**
 * The rules the players and the managers rest on: moving through a playlist, telling playlists
 * apart, and saving one and loading it back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Builds a playlist of tracks numbered from 0, typed asset, stream, then file, with each title
	 * reused as the description.
	 */
	private static Playlist playlist(String id, String className, int tracks, ShuffleMode shuffle)
	{
		String[] files = new String[tracks], titles = new String[tracks], types = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "http://127.0.0.1/" + i + ".mp3";
			titles[i] = "Track " + i;
			types[i] = i == 0 ? "asset" : i == 1 ? "stream" : "file";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Title");
		builder.className = className;
		builder.shuffleMode = shuffle;
		return builder.addTracks(files, titles, titles, types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		Playlist p = playlist("p", null, 3, ShuffleMode.SEQUENTIAL);
		p.setCurrentIndex(2);
		// With three tracks and the index at 2, a completed track under OFF returns false and
		// leaves the index where it was.
		assertFalse("OFF stops at the end", p.next(AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		p.previous();
		assertEquals("OFF stays at the start", 0, p.getCurrentIndex());
		assertTrue(p.next(AdvanceReason.MANUAL));
		assertEquals(1, p.getCurrentIndex());

		p.repeatMode = RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps the index only for COMPLETED; MANUAL still moves it, here from 1 to 2.
		assertTrue(p.next(AdvanceReason.COMPLETED));
		assertEquals("ONE_TRACK replays a finished track", 1, p.getCurrentIndex());
		assertTrue(p.next(AdvanceReason.MANUAL));
		assertEquals("a user's next still moves on", 2, p.getCurrentIndex());

		p.repeatMode = RepeatMode.ALL_TRACKS;
		// From the last index, 2, ALL_TRACKS wraps forward to 0, and previous wraps from 0 back to
		// 2.
		assertTrue(p.next(AdvanceReason.COMPLETED));
		assertEquals("ALL_TRACKS wraps to the start", 0, p.getCurrentIndex());
		p.previous();
		assertEquals("and back to the end", 2, p.getCurrentIndex());
	}

	@Test
	public void shuffleOrderStartsAtTheCurrentTrackAndPlaysEachOnce()
	{
		Playlist p = playlist("p", null, 6, ShuffleMode.SHUFFLE);
		p.setCurrentIndex(3);
		// Shuffling after setting index 3 makes track 3 the first of the order.
		p.shuffle();
		List<Integer> played = new ArrayList<Integer>();
		played.add(p.getCurrentIndex());
		// The cap of 10 ends the loop should next never return false; the assertions then expect
		// six distinct tracks before next returns false.
		while (played.size() < 10 && p.next(AdvanceReason.COMPLETED)) {
			played.add(p.getCurrentIndex());
		}
		assertEquals(3, (int) played.get(0));
		assertEquals("each track once, then the end: " + played, 6, new HashSet<Integer>(played).size());
		assertEquals(6, played.size());
		// From the sixth track, five previous calls step back through played[4] down to played[0].
		for (int i = 4; i >= 0; i--) {
			p.previous();
			assertEquals("previous retraces the shuffle order", played.get(i), (Integer) p.getCurrentIndex());
		}
		p.repeatMode = RepeatMode.ALL_TRACKS;
		// At the start of the order with ALL_TRACKS, previous wraps to the order's last track,
		// played[5].
		p.previous();
		assertEquals("wraps to the end of the shuffle order", played.get(5), (Integer) p.getCurrentIndex());
	}

	@Test
	public void isSameAsComparesIdsElseOwningScreens()
	{
		// Equal ids match whatever the class names and sizes; an id never matches a null id; two
		// null ids fall back to the class names; a null argument never matches.
		assertTrue(playlist("a", "S1", 1, ShuffleMode.SEQUENTIAL).isSameAs(playlist("a", "S2", 2, ShuffleMode.SEQUENTIAL)));
		assertFalse(playlist("a", "S1", 1, ShuffleMode.SEQUENTIAL).isSameAs(playlist("b", "S1", 1, ShuffleMode.SEQUENTIAL)));
		assertFalse(playlist("a", "S1", 1, ShuffleMode.SEQUENTIAL).isSameAs(playlist(null, "S1", 1, ShuffleMode.SEQUENTIAL)));
		assertTrue(playlist(null, "S1", 1, ShuffleMode.SEQUENTIAL).isSameAs(playlist(null, "S1", 2, ShuffleMode.SEQUENTIAL)));
		assertFalse(playlist(null, "S1", 1, ShuffleMode.SEQUENTIAL).isSameAs(playlist(null, "S2", 1, ShuffleMode.SEQUENTIAL)));
		assertFalse(playlist("a", "S1", 1, ShuffleMode.SEQUENTIAL).isSameAs(null));
	}

	@Test
	public void loaderRoundTripKeepsTracksModesOrderAndCurrentIndex() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Playlist saved = playlist("p", "Screen", 5, ShuffleMode.SHUFFLE);
		saved.repeatMode = RepeatMode.ALL_TRACKS;
		saved.setCurrentIndex(3);
		long before = System.currentTimeMillis();
		// before is taken ahead of the save, so the stored timestamp must fall between it and the
		// time checked after loading.
		new Playlist.PlaylistLoader(saved).save(context, "round.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// load is called before read, and the timestamp is checked only once both have run.
		loader.load(context, "round.json");
		Playlist loaded = loader.read(context);
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		assertTrue(loaded.isSameAs(saved));
		assertEquals(5, loaded.size());
		for (int i = 0; i < 5; i++) {
			assertTrue("track " + i, loaded.getItem(i).isSameAs(saved.getItem(i)));
			assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
		}
		assertEquals(ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(3, loaded.getCurrentIndex());
		// hasSameOrder checks that the shuffle order itself was saved, not only the shuffle mode.
		assertTrue("the shuffle order is kept", loaded.hasSameOrder(saved));
	}
}
