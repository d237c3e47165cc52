package app.priletor.murottalJuz29MP3;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio479901$19 implements Runnable {

    Audio479901$19(Audio479901 outer) {
        super();
        this.outer = outer;
    }
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio479901 outer;
}
