/*
 * A plain holder with package-private fields and no accessors.
 */
package app.priletor.murottalJuz29MP3;

/**
 * A track's artist, album and year.
 */
public class TrackInfo {

	String artist;
	String album;
	String year;
}
