/*
 * Loads a saved cache index in the background and reports the outcome as a local broadcast. Each
 * request intent runs in turn on the IntentService worker. A new AudioCacheMap reads the file and
 * is handed to AudioCacheService only while the service is still alive. The reply action is
 * BROADCAST_ACTION_PREFIX followed by the outcome word.
 */
package app.priletor.murottalJuz29MP3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file (FILENAME, in the app's files) on the worker thread, registers the
 * loaded map with AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR, each with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	static final String BROADCAST_ACTION_PREFIX = "app.priletor.murottalJuz29MP3.AudioCacheLoader.broadcast.";
	static final String EXTRA_FILENAME = "app.priletor.murottalJuz29MP3.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "app.priletor.murottalJuz29MP3.extra.MERGE_AND_DELETE";

	/**
	 * Set when the service is destroyed; a load still running then answers CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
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
		String reply;
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			map.read(this, filename);
			// Checked after the read, so a destroy during a long read drops the map instead of
			// registering it.
			if (cancelled) {
				reply = "CANCELLED";
			} else {
				AudioCacheService.putCacheMap(filename, map);
				reply = "LOADED";
			}
		} catch (FileNotFoundException e) {
			// This catch comes before the IOException one, so a missing index is told apart from
			// other read failures.
			reply = "FILE_NOT_FOUND";
		} catch (IOException e) {
			reply = "ERROR";
		}
		Intent result = new Intent(BROADCAST_ACTION_PREFIX + reply);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		// MERGE_AND_DELETE is only echoed back, defaulting to false; this service neither merges
		// nor deletes.
		result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
