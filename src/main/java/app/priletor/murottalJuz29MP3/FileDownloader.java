/*
 * Queues HTTP downloads on a single worker thread, keyed by source uri. onStartCommand dispatches
 * each intent: an empty uri only stops an idle service, a cancel flags the matching Download, and
 * anything else builds a Download, registers it and hands it to the executor. Each Download sends
 * one final reply broadcast, removes itself and, once the map is empty, leaves the foreground and
 * stops with the latest start id. The cancelled flag is the only signal crossing threads, checked
 * before starting and between buffers.
 */
package app.priletor.murottalJuz29MP3;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one request at a time on a worker thread,
 * showing the download notification while it runs. Replies are local broadcasts that echo
 * FROM_URI and AUDIO_CACHE_FILENAME: DOWNLOADING and PROGRESS (PROGRESS_BYTES, TOTAL_BYTES, 0 when
 * unknown) with TO_PATH, DOWNLOADED with TO_PATH, AUTOPLAY and AUTOPLAY_INTENT, CANCELLED, and
 * ERROR with ERROR_MESSAGE. A CANCEL request stops the download of FROM_URI that was requested
 * before the cancel's TIMESTAMP; its partial file is deleted.
 */
public class FileDownloader extends Service {
	static final String ACTION_CANCEL = "app.priletor.murottalJuz29MP3.FileDownloader.action.CANCEL";
	/**
	 * Reply actions are this prefix followed by DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
	 * ERROR.
	 */
	static final String BROADCAST_ACTION_PREFIX = "app.priletor.murottalJuz29MP3.FileDownloader.broadcast.";
	static final String EXTRA_PREFIX = "app.priletor.murottalJuz29MP3.extra.";
	static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
	static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
	static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
	static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
	/**
	 * A cancel affects a download only if the download's timestamp is not later than the cancel's;
	 * a missing value reads as 0 on a request and Long.MAX_VALUE on a cancel.
	 */
	static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
	static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
	static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	/**
	 * Minimum gap between PROGRESS broadcasts and notification updates, so a fast connection does
	 * not send one per buffer.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * Requests queued or running, by FROM_URI.
	 */
	private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();
	/**
	 * A single thread runs requests one after another in arrival order, so only one file is
	 * written at a time.
	 */
	private ExecutorService executor;
	private LocalBroadcastManager broadcaster;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * The latest start id, written after the request is queued, so a worker that finds no request
	 * left stops the service only when no later start came in.
	 */
	private volatile int lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		executor = Executors.newSingleThreadExecutor();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; clients reach it only through start intents and reply broadcasts.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated like one with an empty uri.
		String fromUri = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
		if (fromUri == null || fromUri.length() == 0) {
			if (downloads.isEmpty()) {
				// stopSelf(startId) stops only if this is the most recent start, so a request
				// started meanwhile keeps the service alive.
				stopSelf(startId);
			}
		} else if (ACTION_CANCEL.equals(intent.getAction())) {
			Download download = downloads.get(fromUri);
			// Example: a download stamped 100 is cancelled by a cancel stamped 150, while a newer
			// request stamped 200 that replaced the map entry is left running.
			if (download != null && download.timestamp <= intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE)) {
				download.cancelled = true;
			}
			if (downloads.isEmpty()) {
				stopSelf(startId);
			}
		} else {
			Download download = new Download(intent);
			// A second request for the same uri replaces the map entry; the earlier Download still
			// runs from the queue but is no longer reachable by a cancel.
			downloads.put(fromUri, download);
			executor.execute(download);
		}
		lastStartId = startId;
		// Not sticky, so queued requests are not redelivered if the process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Flags every registered download; shutdown still runs queued tasks, and each one sees its
		// flag and ends with CANCELLED.
		for (Download download : downloads.values()) {
			download.cancelled = true;
		}
		executor.shutdown();
		super.onDestroy();
	}

	/**
	 * Every reply echoes the request's uri and cache file name so a receiver can match it to its
	 * entry.
	 */
	private Intent createReply(String reply, Intent request) {
		Intent intent = new Intent(BROADCAST_ACTION_PREFIX + reply);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		return intent;
	}

	/**
	 * Shows or updates the download notification; total 0 shows an indeterminate bar.
	 */
	private void showNotification(String fileName, long bytes, long total, boolean first) {
		// Built once and reused, so later calls only change text and progress.
		if (notificationBuilder == null) {
			// The channel is the one AudioCacheService creates.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		// Example: 300000 of 1200000 bytes shows a quarter-full bar.
		notificationBuilder.setContentText(fileName).setProgress((int) total, (int) bytes, total <= 0);
		if (first) {
			// The first call makes the service foreground with this notification; later calls
			// update it under the same id.
			startForeground(R.id.audio_download_notification, notificationBuilder.build());
		} else {
			notificationManager.notify(R.id.audio_download_notification, notificationBuilder.build());
		}
	}

	private final class Download implements Runnable {
		final Intent request;
		final String fromUri;
		final String toPath;
		final long timestamp;
		/**
		 * Set on the main thread by a cancel or onDestroy and read by the worker, hence volatile.
		 */
		volatile boolean cancelled;

		Download(Intent request) {
			this.request = request;
			this.fromUri = request.getStringExtra(EXTRA_FROM_URI);
			this.toPath = request.getStringExtra(EXTRA_TO_PATH);
			// A request without a timestamp gets 0, so any stamped cancel reaches it.
			this.timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0L);
		}

		@Override
		public void run() {
			try {
				// Sends exactly one final reply per request, whichever way download() returns.
				broadcaster.sendBroadcast(download());
			} finally {
				// The two-argument remove drops the entry only if it is still this Download, so a
				// later request for the same uri stays registered.
				downloads.remove(fromUri, this);
				if (downloads.isEmpty()) {
					// Passing true also removes the download notification.
					stopForeground(true);
					stopSelf(lastStartId);
				}
			}
		}

		private Intent error(String message) {
			Intent reply = createReply("ERROR", request);
			reply.putExtra(EXTRA_ERROR_MESSAGE, message);
			return reply;
		}

		/**
		 * Runs the download and returns the final reply.
		 */
		private Intent download() {
			// A request cancelled while still queued ends here without touching the network or the
			// file.
			if (cancelled) {
				return createReply("CANCELLED", request);
			}
			File file = new File(toPath);
			// Without OVERWRITE an existing file is left untouched, because this return comes
			// before the try whose finally deletes the file.
			if (file.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
				return error("File already exists: " + toPath);
			}
			showNotification(file.getName(), 0, 0, true);
			Intent downloading = createReply("DOWNLOADING", request);
			downloading.putExtra(EXTRA_TO_PATH, toPath);
			broadcaster.sendBroadcast(downloading);
			HttpURLConnection connection = null;
			boolean complete = false;
			try {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				int code = connection.getResponseCode();
				// Any status outside 2xx ends as ERROR, e.g. a 404 gives a message starting with
				// HTTP 404.
				if (code < 200 || code >= 300) {
					return error("HTTP " + code + " " + connection.getResponseMessage());
				}
				String contentType = connection.getContentType();
				ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				if (contentType != null && unacceptable != null) {
					// Parameters and case are dropped, so "Audio/MPEG; charset=x" is looked up as
					// "audio/mpeg"; the list must hold lower-case types.
					String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
					if (unacceptable.contains(mimeType)) {
						return error("Unacceptable content type " + mimeType);
					}
				}
				// getContentLength gives -1 when the length is unknown; clamped to 0, it means
				// unknown in PROGRESS and gives an indeterminate bar.
				long total = Math.max(connection.getContentLength(), 0);
				long bytes = 0;
				long lastProgress = System.currentTimeMillis();
				InputStream in = connection.getInputStream();
				// Creates or truncates the target, which the finally below deletes unless the copy
				// completes.
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[16384];
					int count;
					while ((count = in.read(buffer)) != -1) {
						// Checked once per buffer, so a cancel takes effect after at most one more
						// read.
						if (cancelled) {
							return createReply("CANCELLED", request);
						}
						out.write(buffer, 0, count);
						bytes += count;
						// Example: with a buffer every 100 ms, about every fifth read sends a
						// PROGRESS.
						if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
							lastProgress = System.currentTimeMillis();
							Intent progress = createReply("PROGRESS", request);
							progress.putExtra(EXTRA_TO_PATH, toPath);
							progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
							progress.putExtra(EXTRA_TOTAL_BYTES, total);
							broadcaster.sendBroadcast(progress);
							showNotification(file.getName(), bytes, total, false);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				// Set only after both streams close without error, so a failing close still
				// deletes the file.
				complete = true;
				Intent downloaded = createReply("DOWNLOADED", request);
				downloaded.putExtra(EXTRA_TO_PATH, toPath);
				downloaded.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
				// The pending intent is passed on as received, null when the request had none.
				PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
				downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				return downloaded;
			} catch (IOException e) {
				// Some IOExceptions carry no message; toString still gives the exception's class
				// name.
				return error(e.getMessage() != null ? e.getMessage() : e.toString());
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
				// A cancelled or failed download leaves no partial file.
				if (!complete) {
					file.delete();
				}
			}
		}
	}
}
