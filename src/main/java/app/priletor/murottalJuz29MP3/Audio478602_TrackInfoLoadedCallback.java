/*
 * Receives a finished TrackInfo for one item, copies it into Audio478602's track-info fields, then
 * swaps dialog 3 for dialog 2. Title and description always come from the AudioItem. Only artist,
 * album and year come from the result.
 */
package app.priletor.murottalJuz29MP3;

final class Audio478602_TrackInfoLoadedCallback
implements TrackInfoCallback {
    final Audio478602 activity;
    final AudioItem item;

    Audio478602_TrackInfoLoadedCallback(Audio478602 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The earlier values are cleared first so that nothing from a previous item remains for a
        // field not set below.
        this.activity.removeDialog(3);
        // Both lookup references are dropped, so the screen no longer sees a lookup in progress.
        this.activity.trackInfoTask = null; this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with the item's title and description and blank
        // artist, album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll offset restarts at 0 for each newly shown item.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
