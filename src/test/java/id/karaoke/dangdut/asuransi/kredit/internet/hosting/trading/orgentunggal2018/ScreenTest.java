/*
 * Opens each screen through MainActivity's list and drives it as a user would, with clicks, menus
 * and context menus. It checks the views and the single AudioService created in setUp, which the
 * screen reaches by binding. Since nothing runs the host's work by itself, run pops each started
 * service intent and hands it to AudioService or to a new SetRingtoneService. idle runs the main
 * looper's queued messages. Players never decode audio: data sources and media info are faked in
 * setUp and reset in tearDown, along with the static current playlist.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/**
 * Each screen opened from the launcher as a user would, one test a job. The screens are separate
 * copies of one template, so one parameterized test runs them all. The test does the host's part:
 * it hands the started services' intents to the services and runs the main looper.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest
{
	private static final String PKG = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018";

	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static List<Object[]> screens()
	{
		return Arrays.asList(new Object[][] {
			{ "280376" },
			{ "280378" },
			{ "280383" },
			{ "280384" },
			{ "280386" },
			{ "280388" },
			{ "280389" },
			{ "280390" },
			{ "280392" },
			{ "280393" },
			{ "280395" },
			{ "280396" },
			{ "280397" },
			{ "280398" },
			{ "280399" },
			{ "280400" },
			{ "280401" },
			{ "280405" },
		});
	}

	private final String number;
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public ScreenTest(String number)
	{
		this.number = number;
	}

	@Before
	public void setUp()
	{
		// the players decode nothing: a bundled track is known by its offset in the package, and lasts 5 s
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
		// Every source reports a duration of 5000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Binding to AudioService returns this instance's binder, so the screen and the assertions
		// share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		open();
	}

	@After
	public void tearDown() throws Exception
	{
		// The current playlist is static on the manager, so it is cleared along with the shadows'
		// static state.
		setCurrentPlaylist(null);
		DataSource.reset();
		ShadowMediaPlayer.resetStaticState();
		ShadowMediaMetadataRetriever.reset();
	}

	@Test
	public void launcherOpensTheScreenWhichListsItsTracks()
	{
		assertEquals("Audio " + number, screen.getTitle().toString());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		StringBuilder shown = new StringBuilder();
		// Only rows the RecyclerView has laid out are children; all three are expected to fit.
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.append(text(list.getChildAt(i), R.id.track_row_title)).append(" / ").append(text(list.getChildAt(i), R.id.track_row_description)).append('\n');
		}
		assertEquals("Tone A / Placeholder tone, 440 Hz\nTone B / Placeholder tone, 554 Hz\nTone C / Placeholder tone, 659 Hz\n", shown.toString());
	}

	@Test
	public void playPauseNextPreviousSeekAndStopGoThroughAudioService()
	{
		click(R.id.play);
		assertPlaying("Tone A");
		// Pause brings the play button back, and next while paused starts Tone B playing.
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertPlaying("Tone B");
		click(R.id.prev);
		assertPlaying("Tone A");

		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called as a user's drag would call it, with 2000 ms, and the label reads
		// 0:02 once the looper runs.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		idle();
		assertEquals(2000, service.getPosition());
		assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

		// Stop is picked from the options menu; afterwards play is shown again.
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptWhenOpenedAgain()
	{
		// One click on each indicator gives SHUFFLE and ONE_TRACK in the service.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// Reopening builds a new screen, whose menu must take its checked items from the service's
		// modes.
		open();
		assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_single);

		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		open();
		assertChecked(R.id.shuffle_mode_off, R.id.repeat_mode_all);
	}

	@Test
	public void sharesFromOptionsMenuAndTrackContextMenu()
	{
		// Clicking a row starts that track, here the third.
		row(2).performClick();
		run();
		assertPlaying("Tone C");
		menu(R.id.share);
		assertEquals("Listening to Tone C", sharedText());
		// The context menu shares the long-clicked track, Tone B, not the one playing.
		contextMenu(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Tone B", sharedText());
	}

	@Test
	public void showsTrackInfoOfBundledTrack() throws IOException
	{
		DataSource tone;
		try (AssetFileDescriptor fd = app.getAssets().openFd("tone_b.wav")) {
			// Built through the transform set in setUp, so the metadata is stored under the key
			// the bundled tone_b.wav gets.
			tone = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Orgen Band");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		contextMenu(1, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals("Tone B", text(info, R.id.title_text));
		// Artist, album and year come from the metadata; the description comes from the track
		// arrays.
		assertEquals("Orgen Band|Tones|2018|Placeholder tone, 554 Hz", text(info, R.id.artist_text) + "|" + text(info, R.id.album_text) + "|"
				+ text(info, R.id.year_text) + "|" + text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfBundledTrackSurvivesARotationWhileThePlaylistLoads() throws Exception
	{
		// the info task waits until the screen has turned
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		contextMenu(1, R.string.audio_context_menu_track_info);
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The dialog shown while the info task waits; its id is shown again on the recreated
		// screen.
		int progress = shadowOf(screen).getLastShownDialogId();
		// The stored LOADING status is what the recreated screen finds, so the info must still
		// come through while the playlist counts as loading.
		setManagerStatus(PlaylistStatus.LOADING);
		// recreate destroys the screen and builds a new one as a rotation does; the dropped task
		// never runs, so the info shown comes from work the new screen starts.
		screen = controller.recreate().get();
		// Android shows a managed dialog again after a rotation; this host leaves that to the test
		screen.showDialog(progress);
		assertEquals("Tone B", text(trackInfo(), R.id.title_text));
	}

	@Test
	public void showsTrackInfoOfLiveStreamFromItsServer() throws Exception
	{
		// Only /7.html is served; the stream URL points at the same host and port, and the body is
		// the status line whose fields the assertions below check.
		try (LocalServer server = new LocalServer().serve("/7.html", 200, "text/html", "<html><body>12,1,30,100,9,128,Live Song</body></html>".getBytes())) {
			// the screen takes a playlist from its manager
			setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio" + number + "/playlist_762122_643747_" + number, "Radio")
					.addTracks(new String[] {server.url("/stream")}, new String[] {"Radio"}, new String[] {"Live radio"}, new String[] {"stream"}).build());
			// Sent as the manager would send it, so the screen takes up the playlist just set;
			// idle then delivers it.
			app.sendBroadcast(new Intent(PKG + ".Audio" + number + ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
			idle();
			assertEquals("Radio", text(row(0), R.id.track_row_title));

			contextMenu(0, R.string.audio_context_menu_track_info);
			View info = trackInfo();
			// The expected text joins its lines with the platform separator.
			String nl = System.lineSeparator();
			assertEquals("Radio" + nl + nl + "Live Song", text(info, R.id.title_text));
			// From the body 12,1,30,100,9,128,Live Song the screen shows 12 listeners with 9
			// unique, a peak of 30, a maximum of 100, 128 kbps, and Live Song under the title.
			assertEquals("Server is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl + "Max listeners: 100" + nl
					+ "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		}
	}

	@Test
	public void setsTracksAsRingtoneNotificationAndAlarmThroughThePermissionSteps()
	{
		// Starts with storage mounted, a GSM phone type, and both writing system settings and
		// external storage refused, so setting a ringtone has to pass both permission steps.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		allowWriteSettings(false);
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// the screen asks for the system settings first, then for the storage
		contextMenu(0, R.string.audio_context_menu_ringtone);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button opens the system's write settings screen for a result.
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		allowWriteSettings(true);
		// The setting is allowed before the result is delivered, as the user would have done on
		// that screen.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is given to the app and in the result; run then hands the SetRingtoneService
		// intent to a new instance.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		run();
		assertSoundSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "Tone A");

		// once allowed, the other sounds are set at once
		contextMenu(1, R.string.audio_context_menu_notification_sound);
		// Both permissions are now held, so no dialog or request comes between the menu item and
		// the service.
		run();
		assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "Tone B");
		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		run();
		assertSoundSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "Tone C");
	}

	private void setCurrentPlaylist(Playlist playlist) throws Exception
	{
		// the manager's static setter, whatever its copy calls it
		for (Method method : Class.forName(PKG + ".Audio" + number + "_PlaylistManager").getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class})) {
				method.invoke(null, playlist);
			}
		}
	}

	// the manager's stored status, whatever its copy calls the setter
	private void setManagerStatus(PlaylistStatus status) throws Exception
	{
		// A separate instance is built just to reach the setter; the test relies on the status
		// outliving it, since the screen never sees this instance.
		Class<? extends Service> manager = Class.forName(PKG + ".Audio" + number + "_PlaylistManager").asSubclass(Service.class);
		Service instance = Robolectric.buildService(manager).create().get();
		for (Method method : manager.getDeclaredMethods()) {
			if (!Modifier.isStatic(method.getModifiers()) && Arrays.equals(method.getParameterTypes(), new Class<?>[] {PlaylistStatus.class})) {
				method.setAccessible(true);
				method.invoke(instance, status);
			}
		}
	}

	// opens the screen from the launcher, after leaving the one open
	private void open()
	{
		if (controller != null) {
			// The screen left open is taken down first so that only one is live.
			controller.pause().stop().destroy();
		}
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The launcher's content view's first child is taken to be its list of screens.
		ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// the launcher lists the screen by its label
		int position = 0;
		while (position < screens.getCount() && !("Audio " + number).equals(screens.getAdapter().getItem(position))) {
			position++;
		}
		// Fails if no row has this screen's label.
		assertTrue(position < screens.getCount());
		shadowOf(screens).performItemClick(position);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(PKG + ".Audio" + number, intent.getComponent().getClassName());
		// setup runs create, start and resume; the looper is then idled so posted work has run.
		controller = Robolectric.buildActivity(screenClass(intent), intent).setup();
		screen = controller.get();
		idle();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> screenClass(Intent intent)
	{
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	// does the host's part: hands each started service its intent
	private void run()
	{
		// Work posted by the click runs first, since that work may start the services.
		idle();
		// Each started service intent is taken once, and the looper is idled after each, since a
		// service may start another; intents for other services are dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				// AudioService intents go to the bound instance, so its state stays the one the
				// tests assert on.
				service.onStartCommand(intent, 0, 1);
			} else if (name.equals(SetRingtoneService.class.getName())) {
				// SetRingtoneService gets a new instance whose onHandleIntent runs on this thread,
				// not on a worker.
				Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
			}
		}
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		run();
	}

	// picks an item of the options menu
	private void menu(int id)
	{
		Menu menu = optionsMenu();
		// The item must exist in this screen's menu before it is picked.
		assertNotNull(menu.findItem(id));
		menu.performIdentifierAction(id, 0);
		run();
	}

	private Menu optionsMenu()
	{
		idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private View row(int position)
	{
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	// long-clicks a track and picks an item of its context menu
	private void contextMenu(int position, int titleRes)
	{
		// The long click must be handled, opening the track's menu as an AlertDialog that lists
		// its items by title.
		assertTrue(row(position).performLongClick());
		idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int i = 0;
		// The item is found by its title text, not by its position.
		while (!screen.getString(titleRes).equals(String.valueOf(items.getAdapter().getItem(i)))) {
			i++;
		}
		shadowOf(items).performItemClick(i);
		idle();
	}

	// waits for the track info dialog, which a background task fills
	private View trackInfo()
	{
		// Polls up to 250 times with 20 ms sleeps, about 5 s, running the looper each time so the
		// task's result is delivered; the dialog counts once title_text is in it.
		for (int i = 0; i < 250; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return dialog.findViewById(R.id.scrollview);
			}
			sleep();
		}
		throw new AssertionError("no track info shown");
	}

	private static void sleep()
	{
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private void assertPlaying(String title)
	{
		// Checks the service, the title on the screen, and that pause has replaced play.
		assertTrue(service.isPlaying());
		assertEquals(title, service.getCurrentItem().title);
		assertEquals(title, text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	private void assertChecked(int shuffleId, int repeatId)
	{
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(shuffleId).isChecked());
		assertTrue(menu.findItem(repeatId).isChecked());
	}

	private String sharedText()
	{
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private void allowWriteSettings(boolean allowed)
	{
		// Sets the app's WRITE_SETTINGS operation to allowed or errored for this process's uid.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	// the track went into the media store as a sound of its type, which is now that type's default
	private void assertSoundSet(int type, String typeColumn, String title)
	{
		// The most recent insert is the one from the last sound set.
		List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
		assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(values.getAsBoolean(typeColumn));
		// A default is set for the type, shown by a non-null default URI.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
