/*
 * Saves a registered cache index to disk in the background and reports the outcome by local
 * broadcast. onStartCommand puts the service in the foreground before the IntentService queues the
 * intent. onHandleIntent then looks the map up by file name in AudioCacheService, writes it with
 * AudioCacheMap.write and sends BROADCAST_ACTION_PREFIX followed by the reply word.
 * AudioCacheUpdater reuses createNotification.
 */
package app.priletor.murottalJuz29MP3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files on the worker thread, and answers SAVED, CANCELLED or ERROR with FILENAME. It is
 * started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
	static final String BROADCAST_ACTION_PREFIX = "app.priletor.murottalJuz29MP3.AudioCacheSaver.broadcast.";
	static final String EXTRA_FILENAME = "app.priletor.murottalJuz29MP3.extra.FILENAME";

	/**
	 * Set when the service is destroyed; a save not yet written then answers CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on every start command, before the base class queues the intent, so the service
		// is already in the foreground while the write waits its turn.
		startForeground(R.id.audio_cache_saver_notification, createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The notification the index services show while they run, in the channel AudioCacheService
	 * creates.
	 */
	static Notification createNotification(Context context) {
		// Ongoing, so it cannot be swiped away while the service runs; no content intent is set,
		// so tapping it opens nothing.
		return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.ic_menu_save).setOngoing(true).setShowWhen(false).build();
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String reply;
		// When no map is registered under the name, the reply is ERROR and nothing is written.
		if (map == null) {
			reply = "ERROR";
		} else if (cancelled) {
			reply = "CANCELLED";
		} else {
			try {
				map.write(this, filename);
				reply = "SAVED";
			} catch (IOException e) {
				reply = "ERROR";
			}
		}
		// Unlike AudioCacheLoader, the reply carries only the file name and no MERGE_AND_DELETE
		// extra.
		Intent result = new Intent(BROADCAST_ACTION_PREFIX + reply);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
