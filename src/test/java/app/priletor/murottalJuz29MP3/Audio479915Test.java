/*
 * Runs the Audio479915 screen through one scenario: its single row and saved playlist file,
 * playing that row, pausing with a blinking time label, tapping the repeat indicator, and opening
 * the track info dialog from a context menu item.
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio479915Test {

	@Test
	public void screenShowsPlaysPausesSwitchesRepeatAndShowsTrackInfo() {
		ScreenTestSupport device = new ScreenTestSupport();
		Audio479915 screen = device.open(Audio479915.class).get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(1, list.getAdapter().getItemCount());
		assertTrue(new File(screen.getFilesDir(), "Audio479915_playlist.json").exists());

		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		device.settle(Duration.ofSeconds(3));
		assertTrue(device.audioService.isPlaying());
		assertEquals("76. Al-Insan", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// Only the total is checked here; before the pause the current time is checked just for
		// being visible.
		assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
		View time = screen.findViewById(R.id.time_current);
		assertEquals(View.VISIBLE, time.getVisibility());

		// Paused, the time label blinks.
		screen.findViewById(R.id.pause).performClick();
		device.settle();
		assertTrue(device.audioService.isPaused());
		// Because two samples are compared, the blink check works whichever phase the pause left
		// the label in.
		int shown = time.getVisibility();
		device.settle(Duration.ofMillis(500));
		assertNotEquals(shown, time.getVisibility());

		// One tap from the default mode moves the service to ONE_TRACK.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audioService.getRepeatMode());

		// Group id 6 selects track info, and the dialog is given a one-second settle to be filled
		// and shown before its title is read.
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		screen.onContextItemSelected(trackInfo);
		device.settle(Duration.ofSeconds(1));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("76. Al-Insan", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}
}
