/*
 * A Runnable that ends a track info lookup with a minimal result. It clears the activity's task
 * and pending item, fills the track fields from the item alone, and opens dialog 2.
 */
package app.priletor.murottalJuz29MP3;

// Shows the track info dialog with only the item's own title and description.
final class Audio479072_TrackInfoFallbackRunnable implements Runnable {
	final Audio479072 activity;
	final AudioItem item;

	Audio479072_TrackInfoFallbackRunnable(Audio479072 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null; activity.pendingTrackInfoItem = null;
		
		// Display information about the item.
		// Same fields as the track info callback, but with only the item's title and description.
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.trackInfoScrollY = 0;
		// The flag is set before showDialog is called, so it is already true when dialog 2 is
		// opened.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
