/*
 * A Runnable that reports a failed track info lookup on an Audio479895 activity by closing dialog
 * 3 and showing a long toast. pendingTask and pendingItem are not cleared here.
 */
package app.priletor.murottalJuz29MP3;

import android.widget.Toast;

final class Audio479895_TrackInfoErrorRunnable implements Runnable {
    final Audio479895 outer;

    @Override
    public final void run() {
        outer.removeDialog(3 /* Get track info dialog */);
        // Only the progress dialog is removed. No track info dialog is shown, and showingTrackInfo
        // is left unchanged.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio479895_TrackInfoErrorRunnable(Audio479895 audio) {
        outer = audio;
    }
}
