package app.priletor.murottalJuz29MP3;

final class Audio479936_TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio479936 audio;
    final AudioItem item;

    Audio479936_TrackInfoFallbackRunnable(Audio479936 audio1, app.priletor.murottalJuz29MP3.AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    /**
     * Fallback that shows the item's own title and description with every looked-up field blank,
     * then opens dialog 2.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.startRefreshAnimation();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
