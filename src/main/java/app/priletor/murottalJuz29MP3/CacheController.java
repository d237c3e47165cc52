/*
 * Defines a callback, nested in an otherwise empty interface, that receives an entry's key and its
 * new cache state.
 */
package app.priletor.murottalJuz29MP3;

/**
 * What AudioCacheService is to its cache maps: the owner told of every state change.
 */
public interface CacheController {

	/**
	 * Told each time an entry of the cache index changes state.
	 */
	interface StatusListener {
		void onStateChanged(String key, CacheItem.CacheState state);
	}
}
