/*
 * Runnable for a failed track-info lookup on an Audio478633 screen. Its only effects are removing
 * dialog 3 and showing a long unable_to_get_track_info toast.
 */
package app.priletor.murottalJuz29MP3;

import android.widget.Toast;

/**
 * Failure path. It leaves the track-info fields untouched.
 */
final class Audio478633_TrackInfoErrorRunnable implements Runnable {
	
	final Audio478633 audio;
	
	
	Audio478633_TrackInfoErrorRunnable(Audio478633 activity) {
		audio = activity;
	}
	
	
	@Override
	public final void run(){
		// Dialog 3 is dismissed before the toast, so the user is not left with it open.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
