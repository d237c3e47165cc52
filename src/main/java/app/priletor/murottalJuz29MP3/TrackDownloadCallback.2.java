package app.priletor.murottalJuz29MP3;

final class TrackDownloadCallback implements TrackDownloader.DownloadCallback {
    final Audio479904 owner;
    final AudioItem item;

    TrackDownloadCallback(Audio479904 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onComplete(TrackMetadata trackMetadata) {
        Audio479904.access$3300(owner, item, trackMetadata);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 record the message on the owner. Every other code is ignored.
        if ((code == -3) || (code == -1))
        {
            owner.trackErrorMessage = message;
            return;
        }
    }
}
