package app.priletor.murottalJuz29MP3;

/**
 * Requests track info for one item. On success it shows that item's metadata.
 */
final class Audio479936_TrackDownloadCallback
    implements LiveStreamInfoTask.DownloadCallback
{

    final Audio479936 audio;
    final AudioItem item;

    Audio479936_TrackDownloadCallback(Audio479936 audio1, app.priletor.murottalJuz29MP3.AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the response text
        if (i != -3 && i != -1)
        {
            return;
        }
        // Any other failure code leaves the previous lastBadHtml unchanged.
        audio.lastBadHtml = s;
    }
}
