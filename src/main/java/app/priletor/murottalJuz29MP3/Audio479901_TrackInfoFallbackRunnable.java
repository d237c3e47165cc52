/*
 * Opens the track info dialog for an item when no metadata could be read, using only the item's
 * own title and description.
 */
package app.priletor.murottalJuz29MP3;

/**
 * Shows dialog 2 for the item with only its title and description, and blanks every other field.
 */
final class Audio479901_TrackInfoFallbackRunnable implements Runnable {

    Audio479901_TrackInfoFallbackRunnable(Audio479901 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Both are cleared first, so the lookup no longer counts as pending once the dialog opens.
        this.activity.metadataTask = null; this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Offset 0 opens the dialog at its top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

    private final Audio479901 activity;
    private final AudioItem item;
}
