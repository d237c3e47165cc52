/*
 * Tests the three TrackInfoTask kinds, which each read metadata in the background and report to a
 * Callback. The asset and file tasks read tags through Robolectric's shadow
 * MediaMetadataRetriever, which is primed per data source. The live-stream task fetches a status
 * page from a local HttpServer started by serve(). run() executes a task, waits for it, drains the
 * main looper, and checks that exactly one callback arrived. Recorder stores that callback's value
 * in the shared result field.
 */
package app.priletor.murottalJuz29MP3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	private HttpServer server;
	/**
	 * The handler reads this on every request, so a test can change the page after serve() without
	 * restarting the server.
	 */
	private String statusPage;
	private int statusCode = 200;
	/**
	 * Written by Recorder and returned by run(); null means the task failed.
	 */
	private TrackMetadata result;
	private int calls;
	/**
	 * Counted only by the onError override in the failure test.
	 */
	private int errors;

	@After
	public void stopServer() {
		// Null when a test never started a server.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void assetTaskReadsTheAssetsTags() throws Exception {
		// The metadata is registered under the same descriptor, offset and length the task is
		// given, because the shadow looks tags up by data source.
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("067.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Mulk");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz 29");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

		TrackMetadata metadata = run(new AssetAsyncTask(new Recorder()), afd);

		assertEquals("Al-Mulk", metadata.getSongTitle());
		assertEquals("Reciter", metadata.artist);
		assertEquals("Juz 29", metadata.album);
		assertEquals("2020", metadata.year);
	}

	@Test
	public void fileTaskReadsTagsGivesEmptyWithoutTagsAndNullWhenUnreadable() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Al-Qalam");
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException("broken"));

		TrackMetadata metadata = run(new FileAsyncTask(new Recorder()), "file:///sdcard/tagged.mp3");
		assertEquals("Al-Qalam", metadata.getSongTitle());
		assertEquals("2021", metadata.year);
		assertNull(metadata.artist);

		// A readable source with no tags gives the shared empty instance; null is kept for a
		// source that cannot be read.
		assertSame(TrackMetadata.empty(), run(new FileAsyncTask(new Recorder()), "/sdcard/untagged.mp3"));
		assertEquals("", TrackMetadata.empty().getSongTitle());
		assertNull(run(new FileAsyncTask(new Recorder()), "/sdcard/broken.mp3"));
	}

	@Test
	public void liveStreamTaskReadsTheServersStatusPage() throws Exception {
		// The page body is a comma list: listeners, status, peak, max, unique, bitrate, then the
		// title. Commas inside the title are kept, so ",Part 2" stays in it. The &amp; entity is
		// unescaped, giving "Artist & Band - Song, Part 2".
		String stream = serve("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>3,1,10,100,2,128,Artist &amp; Band - Song, Part 2</body></html>");

		TrackMetadata metadata = run(new LiveStreamInfoTask(new Recorder()), stream);

		assertEquals(3, metadata.currentListeners);
		assertEquals(1, metadata.status);
		assertEquals(10, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(2, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Artist & Band - Song, Part 2", metadata.getSongTitle());
	}

	@Test
	public void badStatusPagesAndUnreachableServersFail() throws Exception {
		// Six fields with no title is rejected.
		String stream = serve("<html><body>3,1,10,100,2,128</body></html>");
		assertNull(run(new LiveStreamInfoTask(new Recorder()), stream));

		// A non-numeric count fails the parse even though seven fields are present.
		statusPage = "<html><body>3,1,ten,100,2,128,Song</body></html>";
		assertNull(run(new LiveStreamInfoTask(new Recorder()), stream));

		statusPage = "<html><body>Not found</body></html>";
		// A 404 fails even though the body is still sent.
		statusCode = 404;
		assertNull(run(new LiveStreamInfoTask(new Recorder()), stream));

		// The freshly bound port is closed right away, so nothing listens on it when the task
		// connects.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closedPort = socket.getLocalPort();
		socket.close();
		// The override also calls super.onError, the Callback default, so the normal failure
		// delivery is kept and run() still sees exactly one call.
		Recorder recorder = new Recorder() {
			@Override
			public void onError(Exception e, String message) {
				errors++;
				super.onError(e, message);
			}
		};
		assertNull(run(new LiveStreamInfoTask(recorder), "http://127.0.0.1:" + closedPort + "/stream"));
		assertEquals(1, errors);
	}

	/** Serves statusPage as /7.html on 127.0.0.1 and returns a stream url on that server. */
	private String serve(String page) throws IOException {
		statusPage = page;
		// Port 0 asks the system for any free port; a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(statusCode, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		// Only /7.html is served, so the task must derive the status page from this stream URL's
		// host and port.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	/** Runs the task on its background thread, then delivers its result on the main looper. */
	@SuppressWarnings("unchecked")
	private <P> TrackMetadata run(TrackInfoTask<P> task, P source) throws Exception {
		// Reset so that a count left over from an earlier run cannot satisfy the check below.
		calls = 0;
		task.execute(source);
		// get waits up to 15 seconds for the background work. The result is then posted to the
		// main looper, which only runs when it is idled on the next line.
		task.get(15, TimeUnit.SECONDS);
		shadowOf(getMainLooper()).idle();
		assertEquals(1, calls);
		return result;
	}

	/** Overrides onTrackInfoReady only, as most screens do: a failure arrives as null. */
	class Recorder implements TrackInfoTask.Callback {
		@Override
		public void onTrackInfoReady(TrackMetadata metadata) {
			result = metadata;
			calls++;
		}
	}
}
