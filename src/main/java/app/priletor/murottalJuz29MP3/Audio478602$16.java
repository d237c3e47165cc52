package app.priletor.murottalJuz29MP3;

/**
 * Passes metadata fetched for this item to showTrackInfo.
 */
final class Audio478602$16
implements LiveStreamInfoTask.DownloadCallback {
    final Audio478602 this$0;
    final AudioItem val$item;

    Audio478602$16(Audio478602 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }

    @Override
    public final void onError(String string, int n) {
        // Only failure codes -3 and -1 keep the returned string in lastBadHtml; other codes are
        // ignored.
        if (n != -3 && n != -1) {
            return;
        }
        this.this$0.lastBadHtml = string;
    }
}
