package app.priletor.murottalJuz29MP3;

import android.widget.Toast;

final class Audio479936$19
    implements Runnable
{

    final Audio479936 audio;

    Audio479936$19(Audio479936 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
