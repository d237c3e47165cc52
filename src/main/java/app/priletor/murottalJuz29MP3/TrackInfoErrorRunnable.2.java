package app.priletor.murottalJuz29MP3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio479904 owner;

    TrackInfoErrorRunnable(Audio479904 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
