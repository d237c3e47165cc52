/*
 * Checks external storage by comparing its state string with MEDIA_MOUNTED, so a read-only or
 * unmounted volume gives false.
 */
package app.priletor.murottalJuz29MP3;

import android.os.Environment;

/**
 * Storage checks for the audio cache, whose folder is on the shared storage.
 */
public class CacheSettings {

	/**
	 * True when the shared storage is mounted for reading and writing.
	 */
	public static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
