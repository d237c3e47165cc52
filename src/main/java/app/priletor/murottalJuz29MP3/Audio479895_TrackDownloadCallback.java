/*
 * Download callback for an Audio479895 activity that holds the activity and the item it was made
 * for. Metadata is passed on with that item. Errors -1 and -3 store the given URL in lastBadUrl,
 * overwriting any earlier value.
 */
package app.priletor.murottalJuz29MP3;

// Receives the track info loaded for an item
final class Audio479895_TrackDownloadCallback implements LiveStreamInfoTask.DownloadCallback {
    final Audio479895 outer;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Hands the loaded metadata to the activity together with the item it was requested for.
        outer.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Remember the URL only for these two error codes
        if (code == -1 || code == -3)
            outer.lastBadUrl = url;
    }

    Audio479895_TrackDownloadCallback(Audio479895 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }
}
