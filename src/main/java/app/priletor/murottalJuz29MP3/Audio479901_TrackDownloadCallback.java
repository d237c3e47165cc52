/*
 * Passes a metadata download result for one item to Audio479901. Success goes to
 * showTrackInfoDialog together with the item, and two failure codes store the returned HTML.
 */
package app.priletor.murottalJuz29MP3;

/**
 * Receives the result of a metadata download for one item.
 */
final class Audio479901_TrackDownloadCallback implements LiveStreamInfoTask.DownloadCallback {

    Audio479901_TrackDownloadCallback(Audio479901 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // The item fixed at construction travels with the metadata, which pairs the answer with
        // its request.
        this.activity.showTrackInfoDialog(this.item, metadata);
    }
    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML. Every other failure is ignored.
        if((errorCode == -3) || (errorCode == -1)) {
            this.activity.lastBadHtml = html;
        }
    }

    private final Audio479901 activity;
    private final AudioItem item;
}
