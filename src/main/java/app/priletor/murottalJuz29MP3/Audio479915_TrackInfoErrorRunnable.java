/*
 * Posted when track info cannot be fetched. It removes dialog 3 from the activity and reports the
 * failure with a long toast.
 */
package app.priletor.murottalJuz29MP3;

import android.widget.Toast;

final class Audio479915_TrackInfoErrorRunnable implements Runnable {
    final Audio479915 activity;
    
    Audio479915_TrackInfoErrorRunnable(final Audio479915 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // No track-info fields change.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
