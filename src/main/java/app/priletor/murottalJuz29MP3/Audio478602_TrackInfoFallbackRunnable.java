/*
 * Ends a track-info lookup on Audio478602 without metadata. It clears the running task and item,
 * fills the screen's track-info fields from the AudioItem alone and shows dialog 2.
 */
package app.priletor.murottalJuz29MP3;

final class Audio478602_TrackInfoFallbackRunnable
implements Runnable {
    final Audio478602 activity;
    final AudioItem item;

    Audio478602_TrackInfoFallbackRunnable(Audio478602 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the dialog with only the item's title and description. Artist, album, year and the
        // shoutcast field are left blank.
        this.activity.removeDialog(3);
        // Clearing the task and the item first marks the lookup as finished before the new dialog
        // appears.
        this.activity.trackInfoTask = null; this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
