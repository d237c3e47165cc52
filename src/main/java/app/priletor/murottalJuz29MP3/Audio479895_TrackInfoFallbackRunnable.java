/*
 * A Runnable that ends a track info lookup on an Audio479895 activity with a minimal result. It
 * clears the pending task and item, sets the dialog fields from the item's title and description
 * only, blanks the rest, and opens dialog 2.
 */
package app.priletor.murottalJuz29MP3;

final class Audio479895_TrackInfoFallbackRunnable implements Runnable {
    final Audio479895 outer;
    final AudioItem item;

    @Override
    public final void run() {
        // If no track info could be fetched, display only basic data.
        outer.removeDialog(3 /* Get track info dialog */);
        // This matches the null-info case of the track info callback.
        outer.pendingTask = null; outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // The flag is set before showDialog, so it is already true when dialog 2 is opened.
        outer.showingTrackInfo = true;
        outer.showDialog(2 /* Track info dialog */);
    }

    Audio479895_TrackInfoFallbackRunnable(Audio479895 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }
}
