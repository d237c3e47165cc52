package app.priletor.murottalJuz29MP3;

/**
 * Download listener tied to one item. A successful result is passed on together with that item.
 */
final class Audio479915$16 implements LiveStreamInfoTask.DownloadCallback {
    final AudioItem val$item;
    final Audio479915 this$0;
    
    Audio479915$16(final Audio479915 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata result) {
        this.this$0.showTrackInfoDialog(this.val$item, result);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -1 and -3 keep the returned HTML. Any other code is ignored.
        switch (n) {
            case -1:
            case -3: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
        }
    }
}
