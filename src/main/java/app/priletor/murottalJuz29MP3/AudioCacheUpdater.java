/*
 * Marks one track as downloaded in a cache index and writes the index back, on the IntentService
 * worker thread. Only SET_DOWNLOADED intents are handled. When AudioCacheService holds a map under
 * the file name, that in-memory map is the one changed, so its other holders see the update;
 * otherwise a fresh map is read from disk. The reply goes out as a local broadcast whose action is
 * BROADCAST_ACTION_PREFIX followed by the outcome word.
 */
package app.priletor.murottalJuz29MP3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in another cache index (AUDIO_CACHE_FILENAME, in the app's files) that
 * the track KEY was downloaded to PATH, and writes that index. The map registered under the name
 * is updated in place; without one, the file is read first (a missing file starts empty). Answers
 * SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), CANCELLED or ERROR (KEY). It is started as a
 * foreground service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "app.priletor.murottalJuz29MP3.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String BROADCAST_ACTION_PREFIX = "app.priletor.murottalJuz29MP3.AudioCacheUpdater.broadcast.";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "app.priletor.murottalJuz29MP3.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_KEY = "app.priletor.murottalJuz29MP3.extra.KEY";
	static final String EXTRA_PATH = "app.priletor.murottalJuz29MP3.extra.PATH";
	static final String EXTRA_AUTOPLAY = "app.priletor.murottalJuz29MP3.extra.AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT = "app.priletor.murottalJuz29MP3.extra.AUTOPLAY_INTENT";

	/**
	 * Set when the service is destroyed; an update not yet written then answers CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This reuses AudioCacheSaver's notification under its own id, so the two services'
		// notifications stay distinct.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or any other action is dropped without a reply.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String reply;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = new AudioCacheMap(null);
				// The fresh map has no listeners, so the setters below notify nobody. A registered
				// map notifies whatever listeners it holds.
				try {
					map.read(this, filename);
				} catch (FileNotFoundException e) {
					// No index yet: the entry starts a new one.
				}
			}
			// Checked once after the read; a destroy after this point still lets the write finish.
			if (cancelled) {
				reply = "CANCELLED";
			} else {
				// Only the last path element is stored: a PATH ending in audio_cache/1a2b.mp3
				// records 1a2b.mp3, which getPath later joins to the cache folder.
				map.setFileName(key, new File(path).getName());
				// The file name and pin are set before the state, so the entry is complete when
				// DOWNLOADED is announced to a status listener.
				map.setDownloaded(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				map.write(this, filename);
				reply = "SAVED";
			}
		} catch (IOException e) {
			reply = "ERROR";
		}
		Intent result = new Intent(BROADCAST_ACTION_PREFIX + reply);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_KEY, key);
		// Only a SAVED reply carries PATH and the autoplay extras; CANCELLED and ERROR carry KEY
		// alone.
		if ("SAVED".equals(reply)) {
			result.putExtra(EXTRA_PATH, path);
			result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			// The PendingIntent is passed through for the receiver to fire; this service never
			// sends it.
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
