/*
 * Turns a TrackInfo result into Audio478633's track-info fields. Dialog 3 is removed and the
 * lookup references are cleared. Title and description come from the captured item, and artist,
 * album and year come from the result.
 */
package app.priletor.murottalJuz29MP3;

/**
 * Fills the track-info fields for one item and then shows dialog 2.
 */
final class Audio478633_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final AudioItem item;
	
	final Audio478633 audio;
	
	
	Audio478633_TrackInfoLoadedCallback(Audio478633 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		
		// Clearing both references tells the screen that no lookup is running any more.
		audio.currentTask = null; audio.gettingTrackItem = null;
		audio.trackInfoTitle = item.title;
		
		// Without info, artist, album and year are blank. The shoutcast field is always blank
		// here.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		// The description never comes from the result.
		audio.trackInfoDescription = item.description;
		
		// Saved after every field is set, so the stored values match what dialog 2 is shown with.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
