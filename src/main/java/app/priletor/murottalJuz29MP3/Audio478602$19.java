package app.priletor.murottalJuz29MP3;

import android.widget.Toast;

final class Audio478602$19
implements Runnable {
    final Audio478602 this$0;

    Audio478602$19(Audio478602 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
