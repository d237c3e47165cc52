package app.priletor.murottalJuz29MP3;

// Shows the track info dialog with only the item's own title and description.
final class Audio479072$18 implements Runnable {
	final Audio479072 activity;
	final AudioItem item;

	Audio479072$18(Audio479072 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Audio479072.access$5300(activity);
		
		// Display information about the item.
		Audio479072.access$5500(activity);
		// Same fields as the track info callback, but with only the item's title and description;
		// access$5500 runs here before they are set.
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio479072.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
