package app.priletor.murottalJuz29MP3;

/**
 * Shows dialog 2 for the item with only its title and description, and blanks every other field.
 */
final class Audio479901_TrackInfoFallbackRunnable implements Runnable {

    Audio479901_TrackInfoFallbackRunnable(Audio479901 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null; this.outer.pendingTrackInfoItem = null;
        // Here the dialog is prepared before the fields are filled. The view is updated after they
        // are set.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    private final Audio479901 outer;
    private final AudioItem item;
}
