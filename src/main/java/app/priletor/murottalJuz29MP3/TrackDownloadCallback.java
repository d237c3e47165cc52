package app.priletor.murottalJuz29MP3;

final class TrackDownloadCallback implements TrackHtmlDownloader.DownloadCallback {
    final Audio478882 audio;
    final AudioItem item;

    TrackDownloadCallback(Audio478882 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(TrackMetadata metadata)
    {
        audio.onTrackHTMLDownloaded(item, metadata);
    }

    @Override
    public final void onHtmlReceived(String html, int code)
    {
        // Only codes -3 and -1 keep the HTML in lastBadHtml. Every other code is ignored.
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
