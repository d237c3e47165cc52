/*
 * Exercises the download cache against a local HTTP server on a free port of 127.0.0.1. Intents
 * and bound calls make AudioCacheService download, cancel and delete tracks, and the test checks
 * files on disk, item states in the index, the download notification and the local broadcasts.
 * Robolectric only records started services, so deliverNext plays the system's part and runUntil
 * repeats it, together with the main looper, until a condition holds or ten seconds pass. Every
 * test shares one bound service whose index is opened in setUp and dropped from the static map in
 * tearDown.
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every action, broadcast and extra name the cache services use.
	 */
	private static final String P = "app.priletor.murottalJuz29MP3.";
	private static final String CACHE = "Audio478586_cache.dat";
	/**
	 * Filled in setUp with the low byte of each index (0, 1 … 255, 0, 1 …), so a file with bytes
	 * missing or out of order fails the byte-for-byte comparisons.
	 */
	private static final byte[] TRACK = new byte[50000];

	/**
	 * Holds a /slow.mp3 response after its first 1,000 bytes until counted down; tearDown always
	 * counts it down so no server thread stays blocked.
	 */
	private final CountDownLatch slowGate = new CountDownLatch(1);
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * One controller per service class name, standing for the single instance the system would
	 * keep; setUp registers the bound cache service here so started intents reach that same
	 * instance.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Start id last handed to each class, compared with the id that class passed to stopSelf.
	 */
	private final Map<String, Integer> lastStartIds = new HashMap<String, Integer>();
	/**
	 * Counts across all classes, so every delivered start gets a new id.
	 */
	private int startId;
	private HttpServer server;
	private Application app;
	private AudioCacheService service;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < TRACK.length; i++) {
			TRACK[i] = (byte) i;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /track.mp3 sends the whole body in one write, while /slow.mp3 sends 1,000 bytes, waits
		// on slowGate, then sends the rest. A path with no context, such as /missing.mp3, gets the
		// server's 404.
		server.createContext("/track.mp3", exchange -> send(exchange, TRACK.length, false));
		server.createContext("/slow.mp3", exchange -> send(exchange, 1000, true));
		server.start();
		IntentFilter filter = new IntentFilter();
		// An intent carrying a category only matches a filter that lists it, so DEFAULT is added
		// for broadcasts sent with that category.
		for (String name : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "ALREADY_IN_CACHE" }) {
			filter.addAction(P + "AudioCache.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

		// Bound as a screen binds it: its own cache file is opened (none exists yet).
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		running.put(AudioCacheService.class.getName(), controller);
		// The service is reached through the binder's serviceReference, the way a bound screen
		// reaches it.
		AudioServiceBinder binder = (AudioServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class));
		service = (AudioCacheService) binder.serviceReference.get();
		// Opening the cache looks up its index file and answers with some broadcast; setUp waits
		// for any one and then clears the list so each test sees only its own.
		service.openCache(CACHE);
		runUntil("index looked up", () -> !broadcasts.isEmpty());
		broadcasts.clear();
	}

	@After
	public void tearDown() {
		// Released first so a waiting /slow.mp3 response can end before the server stops.
		slowGate.countDown();
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Open indexes are kept in a static map keyed by file name; clearing this one keeps the
		// next test from inheriting its entries.
		AudioCacheService.putCacheMap(CACHE, null);
		server.stop(0);
	}

	private void send(HttpExchange exchange, int firstPart, boolean waitForGate) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		// The declared length is always the full 50,000 bytes, even when the body is split; with
		// firstPart equal to that length the second write sends nothing.
		exchange.sendResponseHeaders(200, TRACK.length);
		OutputStream out = exchange.getResponseBody();
		out.write(TRACK, 0, firstPart);
		out.flush();
		try {
			if (waitForGate) {
				slowGate.await(10, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		out.write(TRACK, firstPart, TRACK.length - firstPart);
		out.close();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent cacheIntent(String action, String uri) {
		// Explicit intent to the cache service, with the track URL in FROM_URI.
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
	}

	/**
	 * Returns the first recorded broadcast with that name, or null; later ones with the same name
	 * stay hidden, so tests clear the list before repeating a step.
	 */
	private Intent received(String name) {
		for (Intent intent : broadcasts) {
			if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * Plays the system: hands each started service its intent (one running instance per class,
	 * a new one once it stopped itself after its latest start) and runs the main looper.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void deliverNext() throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		String name = intent.getComponent().getClassName();
		ServiceController controller = running.get(name);
		if (controller != null) {
			ShadowService shadow = shadowOf((Service) controller.get());
			// stopSelf(id) only stops a service when id is its latest start id: started with ids 3
			// then 4, stopSelf(3) keeps this controller in use, while stopSelf(4) gets it
			// destroyed and a fresh instance built for this intent.
			if (shadow.isStoppedBySelf() && shadow.getStopSelfId() >= lastStartIds.getOrDefault(name, 0)) {
				controller.destroy();
				controller = null;
			}
		}
		if (controller == null) {
			// The class is only known by name from the intent, hence the raw types.
			controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
			running.put(name, controller);
		}
		// Recorded before startCommand, so a stopSelf made during this start is compared against
		// this id.
		lastStartIds.put(name, ++startId);
		controller.withIntent(intent).startCommand(0, startId);
	}

	/**
	 * Each pass delivers one pending started service, or else sleeps 5 ms so server and download
	 * threads can progress; it then idles the main looper so posted broadcasts and callbacks run
	 * before done is tested again.
	 */
	private void runUntil(String what, BooleanSupplier done) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out: " + what);
			}
			if (shadowOf(app).peekNextStartedService() != null) {
				deliverNext();
			} else {
				Thread.sleep(5);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void downloadIntentCachesTrackAndSavesIndexThenDeleteIntentRemovesIt() throws Exception {
		String uri = url("/track.mp3");
		app.startService(cacheIntent("DOWNLOAD", uri));
		// By the time SAVED arrives, the DOWNLOADED broadcast read below is already recorded.
		runUntil("index saved", () -> received("SAVED") != null);

		String path = received("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		assertEquals(uri, received("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
		assertEquals(service.getCachePath(service.getItem(uri).fileName), path);
		assertTrue(service.isDownloaded(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
		// A finished download leaves no download notification behind.
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));

		// The saved index file, read back by the loader.
		AudioCacheService.putCacheMap(CACHE, null);
		// The static entry was just dropped, so LOADED means AudioCacheLoader rebuilt the index
		// from the file written before SAVED.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", CACHE));
		runUntil("index loaded", () -> received("LOADED") != null);
		assertTrue(AudioCacheService.getCacheMap(CACHE).isDownloaded(uri));

		app.startService(cacheIntent("DELETE", uri));
		runUntil("deleted", () -> received("DELETED") != null);
		assertEquals(path, received("DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(uri));
		// Deleting keeps the entry but returns it to READY.
		assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
	}

	@Test
	public void failingDownloadReportsError() throws Exception {
		String uri = url("/missing.mp3");
		app.startService(cacheIntent("DOWNLOAD", uri));
		runUntil("error", () -> received("ERROR") != null);
		// The message starts with the HTTP status, FILE names the URL, and no partial file is left
		// at the item's path.
		assertTrue(received("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("HTTP 404"));
		assertEquals(uri, received("ERROR").getStringExtra(P + "extra.FILE"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
		assertFalse(service.isDownloaded(uri));
		assertFalse(new File(service.getPath(uri)).exists());
	}

	@Test
	public void boundCallsActOnTheSameIndex() throws Exception {
		String uri = url("/slow.mp3");
		assertFalse(service.hasItem(uri));
		// Setting a state alone creates the entry that hasItem then reports.
		service.setState(uri, CacheItem.CacheState.PLAYING);
		assertTrue(service.hasItem(uri));
		assertEquals(CacheItem.CacheState.PLAYING, service.getItem(uri).state);

		assertTrue(service.download(uri));
		runUntil("downloading", () -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
		assertEquals(app.getString(R.string.status_downloading), shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(service.getItem(uri).fileName, shown.extras.getString(Notification.EXTRA_TEXT));
		// cancelDownload starts an intent that deliverNext hands to the bound instance; only then
		// is the gate opened, so the stalled stream ends as CANCELLED rather than DOWNLOADED.
		service.cancelDownload(uri);
		deliverNext();
		slowGate.countDown();
		runUntil("cancelled", () -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(service.getPath(uri)).exists());
		assertFalse(service.isDownloaded(uri));
		assertNull(received("DOWNLOADED"));
	}

	@Test
	public void missingFileIsDownloadedAgainAndDeletedWithoutBroadcast() throws Exception {
		String uri = url("/track.mp3");
		service.download(uri);
		runUntil("downloaded", () -> received("DOWNLOADED") != null);
		File first = new File(service.getPath(uri));
		// Asking again for a track already on disk broadcasts ALREADY_IN_CACHE with the existing
		// path, sets READY and shows no notification; one looper idle delivers it.
		assertTrue(service.download(uri));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(first.getPath(), received("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));

		// With the file removed outside the service, the next download fetches it again instead of
		// reporting it as cached.
		assertTrue(first.delete());
		broadcasts.clear();
		service.download(uri);
		runUntil("downloaded again", () -> received("DOWNLOADED") != null);
		File second = new File(service.getPath(uri));
		assertArrayEquals(TRACK, Files.readAllBytes(second.toPath()));

		assertTrue(second.delete());
		broadcasts.clear();
		// delete still returns true and resets the item when the file is already gone, but sends
		// no DELETED broadcast.
		assertTrue(service.delete(uri));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.isDownloaded(uri));
		assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
		assertNull(received("DELETED"));
	}

	@Test
	public void entriesCollectedBeforeTheFirstOpenAreKept() throws Exception {
		// Registered under its own key rather than the class name, so deliverNext never hands this
		// instance any intents.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		running.put("second", controller);
		AudioCacheService fresh = controller.get();
		// An entry set before the first openCache has to survive the index being opened; the wait
		// ends once no started service is pending.
		fresh.setState("http://a/1.mp3", CacheItem.CacheState.STOPPED);
		fresh.openCache("Audio478602_cache.dat");
		runUntil("index looked up", () -> shadowOf(app).peekNextStartedService() == null);
		assertEquals(CacheItem.CacheState.STOPPED, fresh.getItem("http://a/1.mp3").state);
		AudioCacheService.putCacheMap("Audio478602_cache.dat", null);
	}

	@Test
	public void mergeCacheTakesInTheSharedFileThenDeletesAndSkipsIt() throws Exception {
		// An index with no deletion listener, written out as the shared file that mergeCache
		// reads.
		AudioCacheMap shared = new AudioCacheMap(null);
		shared.setDownloaded("http://a/1.mp3", true);
		shared.setState("http://a/2.mp3", CacheItem.CacheState.QUEUED);
		shared.write(app, "audio_cache.dat");
		service.setState("http://a/2.mp3", CacheItem.CacheState.STOPPED);
		service.mergeCache("audio_cache.dat");
		runUntil("merged", () -> received("LOADED") != null);
		assertTrue(service.isDownloaded("http://a/1.mp3"));
		// The open index's own entry wins over the shared file's.
		assertEquals(CacheItem.CacheState.STOPPED, service.getItem("http://a/2.mp3").state);
		// The merge deletes the shared file, and a second merge of the now-missing file starts no
		// service.
		runUntil("shared file deleted", () -> !app.getFileStreamPath("audio_cache.dat").exists());
		service.mergeCache("audio_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void indexTellsStateChangesAndUnpinningDeletesTheFile() throws Exception {
		List<String> changes = new ArrayList<String>();
		List<String> deletions = new ArrayList<String>();
		// The deletion listener gets the URL, the path and whether removal succeeded; only the URL
		// and that flag are recorded.
		AudioCacheMap map = new AudioCacheMap((fromUri, toPath, ok) -> deletions.add(fromUri + " " + ok));
		map.statusListener = (key, state) -> changes.add(key + " " + state);
		assertEquals(CacheItem.CacheState.NONE, map.getItem("u").state);
		assertFalse(map.hasItem("u"));
		map.setState("u", CacheItem.CacheState.QUEUED);
		// The same state set twice is reported once, because the status listener only hears
		// changes.
		map.setState("u", CacheItem.CacheState.QUEUED);
		map.setState("u", CacheItem.CacheState.DOWNLOADED);
		assertEquals(List.of("u QUEUED", "u DOWNLOADED"), changes);

		new File(map.getDirectory()).mkdirs();
		// Once a file with the generated name exists, generating a name for the same URL gives a
		// different one.
		map.setFileName("u", map.generateFileName("http://a/u.mp3"));
		File file = new File(map.getPath("u"));
		Files.write(file.toPath(), TRACK);
		assertNotEquals(map.getItem("u").fileName, map.generateFileName("http://a/u.mp3"));
		map.setDownloaded("u", true);
		// Clearing the downloaded flag deletes the file and calls the listener once with true;
		// clearing it again does nothing.
		map.setDownloaded("u", false);
		map.setDownloaded("u", false);
		assertFalse(file.exists());
		assertEquals(List.of("u true"), deletions);
	}
}
