package app.priletor.murottalJuz29MP3;

final class Audio479936_TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Audio479936 audio;
    final AudioItem item;

    Audio479936_TrackInfoLoadedCallback(Audio479936 audio1, app.priletor.murottalJuz29MP3.AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes dialog 3 before dialog 2 opens. Title and description always come from the item,
        // never from the lookup.
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            // With no track info, the fields are set to empty strings so the refreshed views show
            // blanks.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.startRefreshAnimation();
        audio.showDialog(2);
    }
}
