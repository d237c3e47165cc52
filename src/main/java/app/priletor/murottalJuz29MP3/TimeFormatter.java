/*
 * Turns milliseconds into the clock text of the time labels, always with US digits.
 */
package app.priletor.murottalJuz29MP3;

/**
 * Formats a playback time for the time labels.
 */
public class TimeFormatter {

	/**
	 * "m:ss" below one hour, "h:mm:ss" from one hour up; a negative time shows as "0:00".
	 */
	public static String format(int ms) {
		// Whole seconds, truncated: 3725000 ms gives 3725 s, hours 1, minutes 62 % 60 = 2, so
		// "1:02:05"; 61500 ms gives "1:01".
		int seconds = Math.max(ms, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
