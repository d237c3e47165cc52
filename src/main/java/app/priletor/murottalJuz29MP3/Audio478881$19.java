package app.priletor.murottalJuz29MP3;

import android.widget.Toast;

final class Audio478881$19 implements Runnable {
  final Audio478881 audio;

  Audio478881$19(Audio478881 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    // 1 equals Toast.LENGTH_LONG. Dialog 3 is closed first.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
