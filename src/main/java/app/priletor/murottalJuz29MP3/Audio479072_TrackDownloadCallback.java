/*
 * Implements the stream info task's download callback for an Audio479072 activity and one item:
 * metadata goes straight to the activity's track info dialog, and HTML from some errors is stored
 * on the activity.
 */
package app.priletor.murottalJuz29MP3;

// Passes a stream's metadata on to the track info dialog, and keeps the HTML of a failed lookup.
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
	public void onError( String html, int code ) {
		// The HTML is kept in lastBadHtml only for codes -3 and -1; all other codes are ignored.
		if (code == -3 || code == -1) {
			// Each matching error overwrites the stored HTML, and onMetadata never clears it.
			activity.lastBadHtml = html;
		}
	}
}
