/*
 * Drives each playlist manager's onHandleIntent on the test thread with the intents a screen would
 * send. It then checks the broadcasts sent back and the static current playlist left behind.
 * Helpers build an intent whose action carries the screen number and run it on a service after
 * clearing the recorded broadcasts. They read or set the manager's static Playlist field through
 * reflection, and age or damage saved files in the application's private storage.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each playlist manager's jobs through its intents, as the screen sends them: EXPAND (saving after),
 * SAVE and LOAD, and a LOAD that finds its file stale, corrupt or missing. The managers are
 * separate copies of one service, so one parameterized test runs them all.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	static final String PKG = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018";
	/**
	 * Prefix of every extra key; unlike actions and broadcasts, it carries no screen number.
	 */
	static final String EXTRA = PKG + ".PlaylistManager.extra.";
	/**
	 * One hour in milliseconds; saveAged multiplies it by an int, and the long operand keeps the
	 * product from overflowing.
	 */
	private static final long HOUR = 3600000L;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers()
	{
		return Arrays.asList(new Object[][] {
			{ "280375", Audio280375_PlaylistManager.class },
			{ "280376", Audio280376_PlaylistManager.class },
			{ "280378", Audio280378_PlaylistManager.class },
			{ "280381", Audio280381_PlaylistManager.class },
			{ "280383", Audio280383_PlaylistManager.class },
			{ "280384", Audio280384_PlaylistManager.class },
			{ "280386", Audio280386_PlaylistManager.class },
			{ "280388", Audio280388_PlaylistManager.class },
			{ "280389", Audio280389_PlaylistManager.class },
			{ "280390", Audio280390_PlaylistManager.class },
			{ "280392", Audio280392_PlaylistManager.class },
			{ "280393", Audio280393_PlaylistManager.class },
			{ "280395", Audio280395_PlaylistManager.class },
			{ "280396", Audio280396_PlaylistManager.class },
			{ "280397", Audio280397_PlaylistManager.class },
			{ "280398", Audio280398_PlaylistManager.class },
			{ "280399", Audio280399_PlaylistManager.class },
			{ "280400", Audio280400_PlaylistManager.class },
			{ "280401", Audio280401_PlaylistManager.class },
			{ "280403", Audio280403_PlaylistManager.class },
			{ "280405", Audio280405_PlaylistManager.class },
		});
	}

	private final String screen;
	private final Class<? extends IntentService> manager;
	private final Application app = RuntimeEnvironment.getApplication();

	public PlaylistManagerTest(String screen, Class<? extends IntentService> manager)
	{
		this.screen = screen;
		this.manager = manager;
	}

	@After
	public void clearCurrentPlaylist() throws Exception
	{
		// The current playlist is a static field, so it is cleared to keep one test's playlist
		// from reaching the next.
		setCurrent(null);
	}

	@Test
	public void expandSaveAndLoadThroughIntents() throws Exception
	{
		setCurrent(new Playlist.PlaylistBuilder("key", "Title").build());
		// With SAVE_AFTER_EXPANDING set, EXPAND broadcasts the expansion and then the save, in
		// that order.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand()));
		Playlist expanded = current();
		assertEquals("key", expanded.id);
		// The playlist built with no tracks becomes the three tracks of the arrays expand passes,
		// keeping its id.
		assertEquals(3, expanded.size());
		assertEquals("Tone B", expanded.getItem(1).title);
		assertEquals("tone_b.wav", expanded.getUri(1));
		assertTrue(expanded.getItem(1).isAsset());

		// Moving the index after EXPAND's save shows that the SAVE below writes the playlist as it
		// is now.
		expanded.setCurrentIndex(2);
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), handle(intent("SAVE", "list.json")));
		setCurrent(null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(intent("LOAD", "list.json")));
		Playlist loaded = current();
		assertEquals(3, loaded.size());
		assertTrue(loaded.getItem(1).isSameAs(expanded.getItem(1)));
		assertEquals("SAVE wrote the current playlist", 2, loaded.getCurrentIndex());
	}

	@Test
	public void loadTellsFreshStaleCorruptAndMissingFilesApart() throws Exception
	{
		Playlist playing = new Playlist.PlaylistBuilder("key", "Title").build();
		setCurrent(playing);
		// Ages of 23 and 25 hours fall either side of the one-day limit checked at the end.
		saveAged("fresh.json", 23);
		saveAged("stale.json", 25);
		String saved = read("fresh.json");
		// The text read back ends in a newline, so cutting 8 characters truncates its last line
		// and leaves a file that exists but cannot be read as a playlist.
		write("corrupt.json", saved.substring(0, saved.length() - 8));

		for (String[] file : new String[][] { { "stale.json", "STALE" }, { "corrupt.json", "ERROR_LOADING" }, { "missing.json", "NOT_FOUND" } }) {
			// Each failing load must send exactly one PLAYLIST_NOT_LOADED broadcast whose STATUS
			// tells the cases apart, and must leave the current playlist untouched.
			List<Intent> sent = handleForIntents(intent("LOAD", file[0]));
			assertEquals(1, sent.size());
			assertEquals(file[0], PKG + ".Audio" + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", sent.get(0).getAction());
			assertEquals(file[0], file[1], sent.get(0).getStringExtra(EXTRA + "STATUS"));
			assertSame("a failed load keeps the current playlist", playing, current());
		}
		assertEquals("a day's age is the default limit", Arrays.asList("PLAYLIST_LOADED"), handle(intent("LOAD", "fresh.json")));
		assertEquals(1, current().size());
	}

	@Test
	public void expandAfterCancelIsReportedOnceAsCancelled() throws Exception
	{
		setCurrent(new Playlist.PlaylistBuilder("key", "Title").build());
		// The service is created without an intent so that CANCEL and EXPAND reach one instance;
		// CANCEL goes through onStartCommand, as a started service receives it, and EXPAND then
		// runs on that same instance.
		IntentService service = Robolectric.buildService(manager).create().get();
		service.onStartCommand(intent("CANCEL", null), 0, 1);
		List<Intent> sent = handleForIntents(service, expand());
		// Despite SAVE_AFTER_EXPANDING, only the ERROR broadcast is sent, so a cancelled expansion
		// is not followed by a save.
		assertEquals(1, sent.size());
		assertEquals(PKG + ".Audio" + screen + ".PlaylistManager.broadcast.ERROR", sent.get(0).getAction());
		assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	private Intent expand()
	{
		Intent expand = intent("EXPAND", "list.json");
		// Every manager gets the same four Audio280390 arrays, which hold the three tones the
		// expand test checks.
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio280390_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio280390_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio280390_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio280390_track_types);
		return expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	// a one-track playlist saved as if hours ago
	private void saveAged(String name, int hours) throws Exception
	{
		// The four arrays give one track each: its file, its title, an empty description and its
		// type.
		Playlist p = new Playlist.PlaylistBuilder("key", "Title").addTracks(new String[] { "tone_a.wav" }, new String[] { "A" }, new String[] { "" }, new String[] { "asset" }).build();
		new Playlist.PlaylistLoader(p).save(app, name);
		// The saved file is taken as a JSON header line followed by one more line; only the
		// header's timestamp changes, and both lines are written back.
		String[] lines = read(name).split("\n");
		JSONObject header = new JSONObject(lines[0]);
		// For 25 hours this is now minus 90,000,000 ms.
		header.put("timestamp", System.currentTimeMillis() - hours * HOUR);
		write(name, header + "\n" + lines[1] + "\n");
	}

	private String read(String name) throws Exception
	{
		StringBuilder text = new StringBuilder();
		// Lines are rejoined with a newline after each, so the text ends in one even if the file
		// did not.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(app.openFileInput(name), "UTF-8"))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				text.append(line).append('\n');
			}
		}
		return text.toString();
	}

	private void write(String name, String text) throws Exception
	{
		try (Writer out = new OutputStreamWriter(app.openFileOutput(name, 0), "UTF-8")) {
			out.write(text);
		}
	}

	private Intent intent(String action, String filename)
	{
		// An explicit intent to the manager class whose action carries this screen's number;
		// FILENAME is put even when null, as for CANCEL.
		Intent intent = new Intent(PKG + ".Audio" + screen + ".PlaylistManager.action." + action, null, app, manager);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	// runs the intent on a new manager as its worker thread would, and returns what it broadcast
	private List<Intent> handleForIntents(Intent intent) throws Exception
	{
		return handleForIntents(Robolectric.buildService(manager, intent).create().get(), intent);
	}

	private List<Intent> handleForIntents(IntentService service, Intent intent) throws Exception
	{
		// Cleared first so the list holds only what this one call broadcast.
		shadowOf(app).clearBroadcastIntents();
		// onHandleIntent is protected in IntentService, so it is looked up on the manager class
		// and made accessible; getDeclaredMethod finds it only if that class itself declares it.
		Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		return new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
	}

	// the broadcasts' actions, without the manager's prefix
	private List<String> handle(Intent intent) throws Exception
	{
		List<String> actions = new ArrayList<String>();
		for (Intent sent : handleForIntents(intent)) {
			// Removing the prefix built from this screen's number leaves the bare name, such as
			// PLAYLIST_SAVED; a broadcast with another prefix stays whole and fails the
			// comparison.
			actions.add(sent.getAction().replace(PKG + ".Audio" + screen + ".PlaylistManager.broadcast.", ""));
		}
		return actions;
	}

	// the manager's static current playlist, whatever its copy calls it
	private Field currentPlaylist() throws Exception
	{
		// The first static field of type Playlist is taken; each manager is expected to declare
		// just one, since getDeclaredFields follows no set order.
		for (Field field : manager.getDeclaredFields()) {
			if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				return field;
			}
		}
		throw new AssertionError("no current playlist");
	}

	private Playlist current() throws Exception
	{
		return (Playlist) currentPlaylist().get(null);
	}

	private void setCurrent(Playlist playlist) throws Exception
	{
		currentPlaylist().set(null, playlist);
	}
}
