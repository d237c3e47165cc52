/*
 * Finishes a track-info lookup on Audio478633 without metadata. It clears the running task and
 * item references, fills the info fields from the captured AudioItem and shows dialog 2.
 */
package app.priletor.murottalJuz29MP3;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audio478633_TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item;
	
	final Audio478633 audio;
	
	
	Audio478633_TrackInfoFallbackRunnable(Audio478633 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}
	
	
	@Override
	public final void run(){
		audio.removeDialog(3);
		audio.currentTask = null; audio.gettingTrackItem = null;
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// The scroll offset resets, so the dialog opens at its top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
