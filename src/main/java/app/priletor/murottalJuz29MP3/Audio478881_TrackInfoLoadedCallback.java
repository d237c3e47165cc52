/*
 * Copies a lookup result into an Audio478881 screen and shows dialog 2. Title and description
 * always come from the captured AudioItem, while artist, album and year come from the TrackInfo
 * when there is one.
 */
package app.priletor.murottalJuz29MP3;

final class Audio478881_TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio478881 audio;
  final AudioItem item;

  Audio478881_TrackInfoLoadedCallback(Audio478881 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);
    // The task and the item are dropped first, so the lookup reads as finished.
    audio.trackInfoTask = null; audio.trackInfoItem = null;
    audio.trackInfoTitle = item.title;
    // With null info, artist, album and year become empty strings instead of keeping an earlier
    // track's values.
    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Each new dialog opens scrolled to the top.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
