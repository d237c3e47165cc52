/*
 * Finishes a tag lookup for one item on Audio479895. It moves the item's title and description,
 * plus the looked-up artist, album and year, into the activity's track-info fields, then replaces
 * the progress dialog with the info dialog.
 */
package app.priletor.murottalJuz29MP3;

final class Audio479895_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio479895 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed and the connection closed before the result dialog is
        // shown.
        outer.removeDialog(3 /* Get track info dialog */);
        // Both are cleared once the result arrives, so the activity no longer holds this lookup as
        // pending.
        outer.pendingTask = null; outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // A null info blanks the artist, album and year so values from an earlier item are not
        // shown.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Offset 0 opens the info dialog at its top for this item.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // All fields are set first, because dialog 2 is filled from them.
        outer.showDialog(2 /* Track info dialog */);
    }

    Audio479895_TrackInfoLoadedCallback(Audio479895 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }
}
