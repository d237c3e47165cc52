/*
 * Holds the application context once a screen calls setContext, and answers the two cache switches
 * from boolean resources. Before setContext both answers are false.
 */
package app.priletor.murottalJuz29MP3;

import android.content.Context;

/**
 * The app's cache settings (R.bool.audio_cache_enabled, R.bool.audio_auto_download), read from
 * the app's resources through the application context the screens hand in.
 */
public class NetworkState {

	private static Context appContext;

	/**
	 * Only the application context is kept in the static field, so no screen is held after it
	 * closes.
	 */
	static void setContext(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Whether tracks may be kept in the download cache.
	 */
	public static boolean isCacheEnabled() {
		return appContext != null && appContext.getResources().getBoolean(R.bool.audio_cache_enabled);
	}

	/**
	 * Whether queued downloads may start on their own.
	 */
	public static boolean isAutoDownloadEnabled() {
		return appContext != null && appContext.getResources().getBoolean(R.bool.audio_auto_download);
	}
}
