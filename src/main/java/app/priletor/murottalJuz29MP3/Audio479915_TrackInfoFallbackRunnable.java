/*
 * Shows the track-info dialog for one item without looking up any metadata. It closes dialog 3,
 * clears the pending task and item, fills the activity's fields from the item alone and opens
 * dialog 2.
 */
package app.priletor.murottalJuz29MP3;

final class Audio479915_TrackInfoFallbackRunnable implements Runnable {
    final AudioItem item;
    final Audio479915 activity;
    
    Audio479915_TrackInfoFallbackRunnable(final Audio479915 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Gives the same fields as the callback with null info: only the title and description come
     * from the item.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null; this.activity.pendingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Resetting the offset makes the new info open at its top, not at the point where an
        // earlier dialog was left.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
