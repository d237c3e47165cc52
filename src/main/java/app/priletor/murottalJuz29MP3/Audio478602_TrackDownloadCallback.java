/*
 * Bridges a metadata download for one AudioItem back to its Audio478602 screen. Results go to
 * showTrackInfo, and selected failures are only recorded in the screen's lastBadHtml field.
 */
package app.priletor.murottalJuz29MP3;

/**
 * Passes metadata fetched for this item to showTrackInfo.
 */
final class Audio478602_TrackDownloadCallback
implements LiveStreamInfoTask.DownloadCallback {
    final Audio478602 activity;
    final AudioItem item;

    Audio478602_TrackDownloadCallback(Audio478602 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Passes the item captured at construction, not whatever item the screen tracks now.
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only failure codes -3 and -1 keep the returned string in lastBadHtml; other codes are
        // ignored.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.activity.lastBadHtml = html;
    }
}
