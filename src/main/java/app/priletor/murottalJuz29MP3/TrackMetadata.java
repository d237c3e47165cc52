/*
 * The mutable result of a track-info task, filled in directly through package-private fields.
 */
package app.priletor.murottalJuz29MP3;

/**
 * What a track-info task found: a live stream's status (status, listeners, bitrate and the song
 * playing) or a file's tags (title, artist, album, year). empty() is one shared instance that
 * callers compare with ==; it means nothing was found.
 */
public class TrackMetadata {

	/**
	 * The instance empty() returns; its fields hold the defaults, zero and null.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** Non-zero when the stream is online. */
	int status;
	/**
	 * Listener counts of a stream; readTags leaves them at 0 for a file.
	 */
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	/** Stream bitrate in kbps. */
	int bitrate;

	/** The song playing on a stream, or a file's title tag. */
	String title;
	String artist;
	String album;
	String year;

	public static TrackMetadata empty() {
		return EMPTY;
	}

	/**
	 * The song playing (or the title tag); "" when there is none.
	 */
	public String getSongTitle() {
		return (title != null) ? title : "";
	}
}
