package app.priletor.murottalJuz29MP3;

import android.widget.Toast;

final class Audio479915$19 implements Runnable {
    final Audio479915 this$0;
    
    Audio479915$19(final Audio479915 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No track-info fields change.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
