/*
 * Callback for one Audio478881 track lookup. A metadata result is forwarded to showTrackInfo with
 * the item captured at construction, and a failure can only update the screen's lastBadHtml field.
 */
package app.priletor.murottalJuz29MP3;

final class Audio478881_TrackDownloadCallback implements LiveStreamInfoTask.DownloadCallback {
  final Audio478881 audio;
  final AudioItem item;

  Audio478881_TrackDownloadCallback(Audio478881 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(final TrackMetadata metadata) {
    audio.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(final String message, final int code) {
    // Only codes -3 and -1 keep the message in lastBadHtml. Every other error code is dropped here.
    if (code == -3 || code == -1) {
      audio.lastBadHtml = message;
    }
  }
}
