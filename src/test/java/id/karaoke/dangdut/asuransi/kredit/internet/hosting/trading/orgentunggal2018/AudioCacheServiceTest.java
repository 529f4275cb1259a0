/*
 * Drives AudioCacheService with Robolectric through the same intents the screen sends. Each test
 * starts from cacheService, which creates the service, selects cache.dat and runs the loader it
 * started. download sends DOWNLOAD and then runs the FileDownloader intent by hand on the test
 * thread, while the slow-server test runs it on its own thread and waits with await. After each
 * run, idle delivers what was posted to the main looper, and the checks read the file on disk, the
 * service's state and the broadcasts the shadow application recorded. started consumes the
 * recorded service starts in order, so every step has to take its intent before the next one is
 * sent.
 */
package id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The cache service's jobs through its intents, as the screen sends them: a track downloaded from
 * 127.0.0.1 and kept in the saved cache map, a download cancelled, a cached file deleted, and
 * downloads that fail. The services it starts are run here, since the host only records them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String PKG = "id.karaoke.dangdut.asuransi.kredit.internet.hosting.trading.orgentunggal2018";
	/**
	 * Extra keys are the package name, ".extra." and the key, e.g. X + "FROM_URI".
	 */
	private static final String X = PKG + ".extra.";
	/**
	 * The body served for /song.mp3; downloaded files are compared against these bytes.
	 */
	private static final byte[] SONG = "ID3 a short song".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final LocalServer server;

	public AudioCacheServiceTest() throws IOException
	{
		// Three paths: an audio file, an HTTP 500 answer, and a 200 answer that is a web page.
		server = new LocalServer().serve("/song.mp3", 200, "audio/mpeg", SONG)
			.serve("/gone.mp3", 500, "text/plain", "Server error".getBytes())
			.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
	}

	@Before
	public void mountStorage()
	{
		// Runs before every test, so the cache sees external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer()
	{
		// JUnit makes a new instance for each test, so each test gets its own server, closed here.
		server.close();
	}

	@Test
	public void downloadedTrackIsOnDiskAndInTheSavedCacheMap() throws Exception
	{
		AudioCacheService cache = cacheService();
		String url = server.url("/song.mp3");
		// overwrite false; sendDownload always sets AUTOPLAY true, which the DOWNLOADED broadcast
		// has to echo.
		download(cache, url, false);
		String path = cache.getFilePath(url);
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
		Intent downloaded = broadcast("AudioCache.broadcast.DOWNLOADED");
		assertEquals(url, downloaded.getStringExtra(X + "FROM_URI"));
		assertEquals(path, downloaded.getStringExtra(X + "TO_PATH"));
		assertTrue(downloaded.getBooleanExtra(X + "AUTOPLAY", false));

		// startId 2 because the DOWNLOAD was command 1; the saver the service starts is then run
		// by hand, and idle delivers its SAVED broadcast.
		cache.onStartCommand(new Intent(PKG + ".AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "cache.dat"), 0, 2);
		Intent save = started(AudioCacheSaver.class);
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		idle();
		broadcast("AudioCache.broadcast.SAVED");

		// A fresh service that loads cache.dat still knows the url, path and state, so the map
		// really was written.
		AudioCacheService reloaded = cacheService();
		assertTrue(reloaded.isCached(url));
		assertEquals(path, reloaded.getFilePath(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, reloaded.getStatus(url));
	}

	@Test
	public void overwriteDownloadsACachedTrackAgain() throws Exception
	{
		AudioCacheService cache = cacheService();
		String url = server.url("/song.mp3");
		download(cache, url, false);
		File file = new File(cache.getFilePath(url));
		// The file now differs from SONG, so only a real second download can make the next check
		// pass.
		Files.write(file.toPath(), "an old copy".getBytes());
		download(cache, url, true);
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void cancelledDownloadLeavesNoFile() throws Exception
	{
		// Port 0 lets the system pick a free port, read back from getAddress.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 makes the server send a chunked body with no length given.
			exchange.sendResponseHeaders(200, 0);
			// a chunk each 50 ms for up to 10 s, until the client goes
			try (OutputStream out = exchange.getResponseBody()) {
				// 200 chunks of 1024 bytes, one each 50 ms, last up to 10 s, long enough to cancel
				// in the middle.
				for (int i = 0; i < 200; i++) {
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
				// the download stopped
			}
		});
		slow.start();
		try {
			AudioCacheService cache = cacheService();
			String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
			sendDownload(cache, url, false);
			// the downloader works on its own thread, as it does in the app
			FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
			// startId 1 for the download; the intent cancelDownload started for the downloader is
			// delivered the same way as command 2.
			downloader.onStartCommand(started(FileDownloader.class), 0, 1);
			// The status changes come from the downloader thread through the main looper, so the
			// test polls instead of checking once.
			await(() -> cache.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
			cache.cancelDownload(url);
			downloader.onStartCommand(started(FileDownloader.class), 0, 2);
			await(() -> cache.getStatus(url) == CacheItem.CacheState.CANCELLED);
			assertFalse(new File(cache.getFilePath(url)).exists());
			// Neither the final file nor its ".part" file may be left behind.
			assertFalse(new File(cache.getFilePath(url) + ".part").exists());
			assertFalse(cache.isCached(url));
		} finally {
			slow.stop(0);
		}
	}

	@Test
	public void deletedFileLeavesTheCache() throws Exception
	{
		AudioCacheService cache = cacheService();
		String url = server.url("/song.mp3");
		download(cache, url, false);
		File file = new File(cache.getFilePath(url));
		assertTrue(file.exists());

		cache.onStartCommand(new Intent(PKG + ".AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url), 0, 2);
		// A deleted track goes back to READY, which is only seen after the main looper posts are
		// delivered.
		await(() -> cache.getStatus(url) == CacheItem.CacheState.READY);
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
		assertEquals(url, broadcast("AudioCache.broadcast.DELETED").getStringExtra(X + "FROM_URI"));
	}

	@Test
	public void serverErrorOrAWebPageIsADownloadError() throws Exception
	{
		AudioCacheService cache = cacheService();
		for (String path : new String[] { "/gone.mp3", "/page.mp3" }) {
			String url = server.url(path);
			// Cleared on each pass so broadcast() finds this path's ERROR and not the one from the
			// previous path.
			shadowOf(app).clearBroadcastIntents();
			download(cache, url, false);
			assertEquals(path, CacheItem.CacheState.ERROR, cache.getStatus(url));
			assertFalse(path, cache.isCached(url));
			assertFalse(path, new File(cache.getFilePath(url)).exists());
			String message = broadcast("AudioCache.broadcast.ERROR").getStringExtra(X + "FILE");
			// The message names the cause: "HTTP 500" for the server error, the content type for
			// the web page.
			assertTrue(message, message.contains(path.equals("/gone.mp3") ? "HTTP 500" : "text/html"));
		}
	}

	// a cache service that has loaded its map, as the screen selects it when bound
	private AudioCacheService cacheService()
	{
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Selecting the cache starts the loader, which is run by hand here; idle then delivers its
		// result to the service.
		cache.selectCache("cache.dat");
		Intent load = started(AudioCacheLoader.class);
		Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
		idle();
		return cache;
	}

	// the screen's DOWNLOAD intent
	private void sendDownload(AudioCacheService cache, String url, boolean overwrite)
	{
		Intent intent = new Intent(PKG + ".AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
		cache.onStartCommand(intent.putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "OVERWRITE", overwrite), 0, 1);
	}

	// sends DOWNLOAD and runs the download it starts
	private void download(AudioCacheService cache, String url, boolean overwrite)
	{
		sendDownload(cache, url, overwrite);
		Intent intent = started(FileDownloader.class);
		// Runs the download at once on the test thread; idle then delivers the status changes it
		// posted.
		Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	// the next intent started for the service
	private Intent started(Class<?> service)
	{
		// getNextStartedService removes each intent it returns, so starts of other services
		// skipped here are lost to later calls.
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		throw new AssertionError("nothing started " + service.getSimpleName());
	}

	private Intent broadcast(String action)
	{
		// A copy of the recorded broadcasts; the first one with a matching action is returned, so
		// an earlier broadcast wins over a later one.
		List<Intent> sent = new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
		for (Intent intent : sent) {
			if ((PKG + "." + action).equals(intent.getAction())) {
				return intent;
			}
		}
		throw new AssertionError("no " + action + " broadcast");
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	// delivers what other threads post to the main thread until the condition holds, 10 s at most
	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Checks every 20 ms, about 500 times before the 10 s run out; idle comes first so posted
		// changes are seen by the condition.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("timed out");
	}
}
