/*
 * Shows the track-info dialog using only the item's own title and description: it removes dialog
 * 3, clears the pending track-info request, blanks artist, album, year and shoutcast, resets the
 * scroll to the top and shows dialog 2.
 */
package app.priletor.murottalJuz29MP3;

final class TrackInfoDisplayRunnable
    implements Runnable
{
  final Audio478882 audio;
  final AudioItem item;

  TrackInfoDisplayRunnable(Audio478882 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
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
