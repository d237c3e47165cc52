/*
 * Robolectric test of the Audio478882 screen. It checks the one-track list and saved playlist, and
 * playback with its position and length labels. Pause must hide the position label, the repeat
 * indicator must store and apply one-track repeat, and Share must carry the title.
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio478882Test {

	@Test
	public void screenShowsPlaysPausesSwitchesModeAndShares() {
		ScreenTestSupport device = new ScreenTestSupport();
		Audio478882 screen = device.open(Audio478882.class).get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(1, list.getAdapter().getItemCount());
		assertTrue(new File(screen.getFilesDir(), "Audio478882_playlist.json").exists());

		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		// Three settled seconds let playback start and the position label reach "0:02".
		device.settle(Duration.ofSeconds(3));
		assertTrue(device.audioService.isPlaying());
		assertEquals("71. Nuh", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
		assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

		screen.findViewById(R.id.pause).performClick();
		device.settle();
		assertTrue(device.audioService.isPaused());
		// A paused screen hides the position label right after the pause settles.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		screen.findViewById(R.id.indicator_repeat).performClick();
		// Read with no settle, so the click must write the mode at once.
		assertEquals("ONE_TRACK", screen.getSharedPreferences("app.priletor.murottalJuz29MP3.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		// The service must take up the same mode.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audioService.getRepeatMode());

		RoboMenuItem share = new RoboMenuItem(0);
		// Group id 4 selects Share in the screen's context-item handling.
		share.setGroupId(4);
		screen.onContextItemSelected(share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("71. Nuh"));
	}
}
