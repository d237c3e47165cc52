/*
 * Receives the outcome of a track-info download for one AudioItem and passes it to the owning
 * Audio479936 screen. Metadata goes to showTrackInfo for that item. A failure may store the
 * response text in the screen's lastBadHtml field. Both fields are fixed in the constructor.
 */
package app.priletor.murottalJuz29MP3;

/**
 * Requests track info for one item. On success it shows that item's metadata.
 */
final class Audio479936_TrackDownloadCallback
    implements LiveStreamInfoTask.DownloadCallback
{

    final Audio479936 audio;
    final AudioItem item;

    Audio479936_TrackDownloadCallback(Audio479936 activity, AudioItem audioItem)
    {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // The item captured at construction is the one passed on, whatever the screen is showing
        // when the metadata arrives.
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 keep the response text
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        }
        // Any other failure code leaves the previous lastBadHtml unchanged.
        audio.lastBadHtml = html;
    }
}
