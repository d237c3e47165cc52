/*
 * Failure path of a track-info lookup, run as a Runnable: it closes the progress dialog, shows a
 * long toast, and opens no info dialog.
 */
package app.priletor.murottalJuz29MP3;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio479901_TrackInfoErrorRunnable implements Runnable {

    Audio479901_TrackInfoErrorRunnable(Audio479901 activity) {
        super();
        this.activity = activity;
    }
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio479901 activity;
}
