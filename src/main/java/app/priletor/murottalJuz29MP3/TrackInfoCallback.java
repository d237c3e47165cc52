/*
 * A one-method listener that receives a TrackInfo once it is read.
 */
package app.priletor.murottalJuz29MP3;

/**
 * Receives a track's info; info is null when none could be read.
 */
public interface TrackInfoCallback {

	void onTrackInfo(TrackInfo info);
}
