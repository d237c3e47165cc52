/*
 * Receives parsed tags for one item and publishes them through Audio479901's track-info fields,
 * which dialog 2 reads while it is prepared.
 */
package app.priletor.murottalJuz29MP3;

/**
 * Fills the track info fields once lookup finishes, then replaces dialog 3 with dialog 2.
 */
final class Audio479901_TrackInfoLoadedCallback implements TrackInfoCallback {

    Audio479901_TrackInfoLoadedCallback(Audio479901 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removing dialog 3 destroys it, so the next lookup's showDialog(3) builds a fresh one.
        this.activity.removeDialog(3);
        // Cleared before anything is shown, so once the result is in, nothing treats the lookup as
        // still running.
        this.activity.metadataTask = null; this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo clears artist, album and year, so values from an earlier track do not
        // remain.
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // This path never has a shoutcast value, so it is always cleared.
        this.activity.trackInfoShoutcast = "";
        // The description always comes from the playlist item, never from the tags.
        this.activity.trackInfoDescription = this.item.description;
        // Offset 0 opens the dialog at its top instead of where an earlier item was scrolled.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // The fields are set before the dialog is prepared, so the dialog shows this item's
        // values.
        this.activity.showDialog(2);
    }

    private final Audio479901 activity;
    private final AudioItem item;
}
