/*
 * Receives the result of a track-info lookup for the item given at construction and turns it into
 * the activity's info dialog. The callback holds the activity directly, so it writes the
 * activity's fields itself and swaps dialog 3 for dialog 2 in one pass.
 */
package app.priletor.murottalJuz29MP3;

final class Audio479915_TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio479915 activity;
    
    Audio479915_TrackInfoLoadedCallback(final Audio479915 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Removes dialog 3, fills the track-info fields and shows dialog 2. A null trackInfo clears
     * artist, album and year, so values from an earlier item never carry over.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Both are cleared before the dialog shows, so the activity no longer treats a lookup as
        // running.
        this.activity.trackInfoTask = null; this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // This lookup never supplies a value for trackInfoShoutcast. It is blanked so that text
        // from an earlier item is not kept.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
