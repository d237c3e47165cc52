package app.priletor.murottalJuz29MP3;

// From getting the track's metadata...
final class Audio479072_TrackDownloadCallback implements LiveStreamInfoTask.DownloadCallback {
	Audio479072_TrackDownloadCallback(Audio479072 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	final Audio479072 activity;
	final AudioItem item;

	@Override
	public void onMetadata(TrackMetadata metadata) {
		activity.showTrackInfoDialog(item, metadata);
	}
	
	@Override
	public void onError( String html, int state ) {
		// The HTML is kept in lastBadHtml only for states -3 and -1; all other states are ignored.
		if (state == -3 || state == -1) {
			activity.lastBadHtml = html;
		}
	}
}
