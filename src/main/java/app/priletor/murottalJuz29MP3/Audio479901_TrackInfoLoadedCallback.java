package app.priletor.murottalJuz29MP3;

/**
 * Fills the track info fields once lookup finishes, then replaces dialog 3 with dialog 2.
 */
final class Audio479901_TrackInfoLoadedCallback implements TrackInfoCallback {

    Audio479901_TrackInfoLoadedCallback(Audio479901 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null; this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo clears artist, album and year, so values from an earlier track do not
        // remain.
        if(trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // This path never has a shoutcast value, so it is always cleared.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // The fields are set before the dialog is prepared, so the dialog shows this item's
        // values.
        this.outer.showDialog(2);
    }

    private final Audio479901 outer;
    private final AudioItem item;
}
