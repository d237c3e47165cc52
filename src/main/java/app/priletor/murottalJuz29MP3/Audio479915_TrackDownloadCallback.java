/*
 * Passes the outcome of one item's download task back to the Audio479915 activity. Metadata goes
 * to showTrackInfoDialog together with the item fixed at construction. An error can only store the
 * returned HTML on the activity.
 */
package app.priletor.murottalJuz29MP3;

/**
 * Download listener tied to one item. A successful result is passed on together with that item.
 */
final class Audio479915_TrackDownloadCallback implements LiveStreamInfoTask.DownloadCallback {
    final AudioItem item;
    final Audio479915 activity;
    
    Audio479915_TrackDownloadCallback(final Audio479915 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata result) {
        this.activity.showTrackInfoDialog(this.item, result);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // Only error codes -1 and -3 keep the returned HTML. Any other code is ignored.
        switch (code) {
            // Cases -1 and -3 share a single body. No break is needed because the switch ends
            // right after it.
            case -1:
            case -3: {
                this.activity.lastBadHtml = html;
            }
        }
    }
}
