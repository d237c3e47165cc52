/*
 * Error path for a track-info request on Audio479936: dialog 3 is dismissed first, then the user
 * sees the unable_to_get_track_info string as a long toast.
 */
package app.priletor.murottalJuz29MP3;

import android.widget.Toast;

final class Audio479936_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio479936 audio;

    Audio479936_TrackInfoErrorRunnable(Audio479936 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
