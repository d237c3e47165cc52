/*
 * Robolectric test of the Audio479072 screen. It checks the one-track list and saved playlist,
 * playback and its position label, and the position label blinking while paused. Shuffle is set
 * through the options handler, and Share must send the exact text.
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
public class Audio479072Test {

	@Test
	public void screenShowsPlaysPausesSwitchesShuffleAndShares() {
		ScreenTestSupport device = new ScreenTestSupport();
		Audio479072 screen = device.open(Audio479072.class).get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(1, list.getAdapter().getItemCount());
		assertTrue(new File(screen.getFilesDir(), "Audio479072_playlist.json").exists());

		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		// Three settled seconds give playback time to start and the position to reach "0:02".
		device.settle(Duration.ofSeconds(3));
		assertTrue(device.audioService.isPlaying());
		assertEquals("72. Al-Jinn", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

		screen.findViewById(R.id.pause).performClick();
		device.settle();
		assertTrue(device.audioService.isPaused());
		View time = screen.findViewById(R.id.time_current);
		// Samples the label's visibility, waits 500 ms and expects it to have flipped, since the
		// paused label blinks rather than staying put.
		int shown = time.getVisibility();
		device.settle(Duration.ofMillis(500));
		assertNotEquals(shown, time.getVisibility());

		// Calls the options handler directly; the choice must land in PLAYLIST_MODE.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals("SHUFFLE", screen.getSharedPreferences("app.priletor.murottalJuz29MP3.AudioActivity",
				Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

		RoboMenuItem share = new RoboMenuItem(0);
		// Group id 4 selects Share in the screen's context-item handling.
		share.setGroupId(4);
		screen.onContextItemSelected(share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to 72. Al-Jinn", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
