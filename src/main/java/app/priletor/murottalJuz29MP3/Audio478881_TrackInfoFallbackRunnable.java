/*
 * Ends an Audio478881 track-info lookup without metadata. It resets the screen's lookup state and
 * fills the track fields from the captured item before dialog 2 is shown.
 */
package app.priletor.murottalJuz29MP3;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other track field
 * is blanked.
 */
final class Audio478881_TrackInfoFallbackRunnable implements Runnable {
  final Audio478881 audio;
  final AudioItem item;

  Audio478881_TrackInfoFallbackRunnable(Audio478881 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    // Both lookup references are cleared, so the screen stops treating the lookup as running.
    audio.trackInfoTask = null; audio.trackInfoItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
