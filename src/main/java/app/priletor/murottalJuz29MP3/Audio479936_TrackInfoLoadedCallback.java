/*
 * Receives a TrackInfo lookup result for one AudioItem and displays it in the Audio479936 info
 * dialog. Artist, album and year come from the result, or are blanked when it is null. The scroll
 * is then reset, showingTrackInfo is set, and dialog 2 opens last, so the dialog sees every field
 * already written.
 */
package app.priletor.murottalJuz29MP3;

final class Audio479936_TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Audio479936 audio;
    final AudioItem item;

    Audio479936_TrackInfoLoadedCallback(Audio479936 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Closes dialog 3 before dialog 2 opens. Title and description always come from the item,
        // never from the lookup.
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            // With no track info, the fields are set to empty strings so the refreshed views show
            // blanks.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always blanked here; no lookup value fills it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        // Unlike the fallback runnable, the refresh animation starts after the fields are written
        // rather than before.
        audio.startRefreshAnimation();
        audio.showDialog(2);
    }
}
