/*
 * Fetches the status page of a live stream's server and turns its one comma-separated line into
 * TrackMetadata. read opens the page next to the stream's URL, insists on HTTP 200, reads the
 * whole body as UTF-8 text and hands it to parseStatus. parseStatus strips the markup, parses the
 * six numeric fields and keeps the rest as the title. Any network, HTTP or format problem comes
 * out of read as an exception.
 */
package app.priletor.murottalJuz29MP3;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its Shoutcast server: the status page "/7.html" on the
 * stream's host and port holds one line
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * An unreachable server or a page that is not such a line is a failure.
 */
public class LiveStreamInfoTask extends TrackInfoTask<String> {

	/**
	 * Receives a downloaded status: the metadata, or the failing text with its code.
	 */
	public interface DownloadCallback {

		void onMetadata(TrackMetadata metadata);

		void onError(String html, int code);
	}

	private static final int TIMEOUT_MILLIS = 10000;

	public LiveStreamInfoTask(TrackInfoTask.Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata read(String streamUri) throws Exception {
		URL statusUrl = new URL(new URL(streamUri), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
		try {
			// a Shoutcast server sends its pages (not the stream) only to a browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Reading the code sends the request; anything but 200 becomes an IOException instead
			// of an attempt to parse an error page.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " from " + statusUrl);
			}
			StringBuilder html = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					html.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
			return parseStatus(html.toString());
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Parses the text of a "/7.html" page; the song title may itself hold commas.
	 */
	@SuppressWarnings("deprecation")
	static TrackMetadata parseStatus(String html) throws IOException {
		// fromHtml drops the tags and decodes entities, so only the visible text is split.
		String text = Html.fromHtml(html).toString().trim();
		// The limit of 7 leaves every comma after the sixth inside the title: "5,1,9,100,7,128,Juz
		// 29, part 1" gives the title "Juz 29, part 1".
		String[] fields = text.split(",", 7);
		if (fields.length < 7) {
			throw new IOException("Not a stream status page");
		}
		TrackMetadata metadata = new TrackMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			throw new IOException("Not a stream status page", e);
		}
		metadata.title = fields[6].trim();
		return metadata;
	}
}
