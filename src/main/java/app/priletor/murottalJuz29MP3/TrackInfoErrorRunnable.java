/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * Audio478882 instance as the toast's context.
 */
package app.priletor.murottalJuz29MP3;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{
  final Audio478882 audio;

  TrackInfoErrorRunnable(Audio478882 audio) {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
