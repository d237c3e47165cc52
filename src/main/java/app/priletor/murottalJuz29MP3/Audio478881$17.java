package app.priletor.murottalJuz29MP3;

final class Audio478881$17 implements TrackInfoCallback {
  final Audio478881 audio;
  final AudioItem item;

  Audio478881$17(Audio478881 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);
    Audio478881.clearPendingTrackInfo(audio);
    audio.trackTitle = item.title;
    // With null info, artist, album and year become empty strings instead of keeping an earlier
    // track's values.
    if (info != null) {
      audio.trackArtist = info.artist;
      audio.trackAlbum = info.album;
      audio.trackYear = info.year;
    } else {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    Audio478881.refreshTrackInfoText(audio);
    audio.showingTrackInfo = true;
    Audio478881.prepareTrackInfoDialog(audio);
    audio.showDialog(2);
  }
}
