/*
 * Fills the owner's track-info fields from the item's own title and description, blanks the rest,
 * then removes dialog 3 and shows dialog 2.
 */
package app.priletor.murottalJuz29MP3;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio479904 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio479904 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Both references are cleared before the fields are filled, so nothing still marks a
        // lookup as pending.
        this.owner.trackInfoTask = null; this.owner.pendingTrackInfoItem = null;

        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;

        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
