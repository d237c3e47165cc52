/*
 * A Runnable that closes the activity's dialog 3 and shows a long toast saying the track info
 * could not be fetched, changing no track fields.
 */
package app.priletor.murottalJuz29MP3;

import android.widget.Toast;

// Tells the user that the track info could not be fetched.
final class Audio479072_TrackInfoErrorRunnable implements Runnable {
	final Audio479072 activity;

	Audio479072_TrackInfoErrorRunnable(Audio479072 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Dialog 3 is removed before the toast, as in the two track info handlers.
		activity.removeDialog(3);
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
