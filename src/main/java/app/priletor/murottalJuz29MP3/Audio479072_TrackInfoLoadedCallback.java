/*
 * Callback run when a track info lookup finishes. It closes dialog 3, clears the activity's
 * pending task and item, and copies the item's title and description into the activity's fields.
 * Artist, album and year come from trackInfo when it is given. It then opens dialog 2, and a null
 * trackInfo leaves the same fields as the fallback runnable.
 */
package app.priletor.murottalJuz29MP3;

// Receives the track info and shows it in the track info dialog.
final class Audio479072_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio479072 activity;
	final AudioItem item;

	Audio479072_TrackInfoLoadedCallback(Audio479072 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null; activity.pendingTrackInfoItem = null;
		// Configure information for dialog to show track title and description.
		activity.trackTitle = item.title;
		// Without track info, artist, album and year are blanked so values from an earlier track
		// are not shown.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		// Always cleared, because this dialog shows a stored track.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// The scroll position starts at zero for every track shown.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);  // Show dialogue with track info.
	}
}
