/*
 * Forwards a LiveStreamInfoTask download's callbacks for one AudioItem to Audio478882: metadata
 * goes to showTrackInfo, error codes -1 and -3 store the returned HTML in lastBadHtml, and any
 * other code is ignored.
 */
package app.priletor.murottalJuz29MP3;

final class TrackDownloadCallback implements LiveStreamInfoTask.DownloadCallback {
    final Audio478882 audio;
    final AudioItem item;

    TrackDownloadCallback(Audio478882 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch (code)
        {
        default:
            return;
        case -3:
        case -1:
            audio.lastBadHtml = html;
        }
    }
}
