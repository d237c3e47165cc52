/*
 * Fills Audio478882's track-info fields once a TrackInfo arrives and shows dialog 2, after
 * removing dialog 3 and clearing the pending request; title and description always come from the
 * AudioItem.
 */
package app.priletor.murottalJuz29MP3;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Audio478882 audio;
  final AudioItem item;

  TrackInfoLoadedCallback(Audio478882 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
    audio.trackInfoTitle = item.title;

    // A null TrackInfo still opens the dialog, with artist, album and year empty, the same result
    // as TrackInfoDisplayRunnable.
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }

    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
