package app.priletor.murottalJuz29MP3;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio479904 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio479904 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio479904.access$5300(owner);

        owner.infoTitle = item.title;

        // When trackInfo is null, artist, album and genre are blank. Title and path always come
        // from the item.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }

        // The comment field is always cleared here, whatever trackInfo holds.
        owner.infoComment = "";
        owner.infoPath = item.path;

        Audio479904.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio479904.access$5500(owner);
        owner.showDialog(2);
    }
}
