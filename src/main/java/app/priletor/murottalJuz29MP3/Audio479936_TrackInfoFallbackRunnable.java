/*
 * Fills the Audio479936 track-info fields from the item alone and then opens the info dialog. It
 * writes straight into the activity's fields, so showDialog(2) comes last and the dialog reads
 * values that are already set.
 */
package app.priletor.murottalJuz29MP3;

final class Audio479936_TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio479936 audio;
    final AudioItem item;

    Audio479936_TrackInfoFallbackRunnable(Audio479936 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    /**
     * Fallback that shows the item's own title and description with every looked-up field blank,
     * then opens dialog 2.
     */
    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, in the same order as
        // Audio479936_TrackInfoLoadedCallback.
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.startRefreshAnimation();
        // Only title and description come from the item; artist, album, year and shoutcast are
        // blanked, not left from an earlier track.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
