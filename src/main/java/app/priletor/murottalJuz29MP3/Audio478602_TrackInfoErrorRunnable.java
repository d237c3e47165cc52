/*
 * Failure handler for Audio478602's track-info lookup: it drops dialog 3 and shows a long
 * unable_to_get_track_info toast, and it does not touch the stored track fields.
 */
package app.priletor.murottalJuz29MP3;

import android.widget.Toast;

final class Audio478602_TrackInfoErrorRunnable
implements Runnable {
    final Audio478602 activity;

    Audio478602_TrackInfoErrorRunnable(Audio478602 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
