package app.priletor.murottalJuz29MP3;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other track field
 * is blanked.
 */
final class Audio478881$18 implements Runnable {
  final Audio478881 audio;
  final AudioItem item;

  Audio478881$18(Audio478881 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio478881.clearPendingTrackInfo(audio);
    Audio478881.prepareTrackInfoDialog(audio);
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    Audio478881.refreshTrackInfoText(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
