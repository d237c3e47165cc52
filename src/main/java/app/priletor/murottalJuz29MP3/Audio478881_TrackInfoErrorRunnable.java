/*
 * Failure path of an Audio478881 track-info lookup: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving the stored track fields unchanged.
 */
package app.priletor.murottalJuz29MP3;

import android.widget.Toast;

final class Audio478881_TrackInfoErrorRunnable implements Runnable {
  final Audio478881 audio;

  Audio478881_TrackInfoErrorRunnable(Audio478881 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
