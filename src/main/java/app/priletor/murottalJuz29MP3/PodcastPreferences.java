/*
 * Gives every screen the one fixed player type, STREAM, whatever the context.
 */
package app.priletor.murottalJuz29MP3;

import android.content.Context;

/**
 * The app's player settings.
 */
public class PodcastPreferences {

	/**
	 * The player type the screens use: every screen plays its playlist as a stream.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
