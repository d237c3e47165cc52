/*
 * Holds one cached track's record as public fields with no checks: pin flag, file name, state and
 * stored position, all changed directly by their owner.
 */
package app.priletor.murottalJuz29MP3;

/**
 * One entry of the cache index (AudioCacheMap), keyed there by the track's uri.
 */
public class CacheItem {

	/**
	 * The state names are written to the index file, so they are never renamed.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * True while the track's file is kept in the cache folder (it has been downloaded).
	 */
	public boolean pinned;
	/**
	 * Name of the track's file in the cache folder; "" before one is given.
	 */
	public String fileName = "";
	/**
	 * Starts in NONE, so a fresh entry and the one empty() returns are indistinguishable.
	 */
	public CacheState state = CacheState.NONE;
	/**
	 * The position stored for the track (AudioCacheService.setProgress).
	 */
	public int progress;

	/**
	 * A new entry with no file, not pinned, in state NONE: what is answered for a uri the index
	 * does not hold.
	 */
	public static CacheItem empty() {
		// Each call builds a new object, so a caller may change it without touching another entry.
		return new CacheItem();
	}
}
