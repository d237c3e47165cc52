/*
 * Drives the Audio479901 start screen through one Robolectric scenario that depends on its order:
 * clicking the playlist row starts the track, and the title, time labels, pause button, repeat
 * toggle and share text all come from that playing track. ScreenTestSupport opens the activity and
 * its settle calls let playback and queued work run. The test checks the screen's views, the
 * shared audio service's state, the REPEAT_MODE preference, the toast, and the intent started from
 * the context menu.
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio479901 from the start screen: its playlist row, playing the row, pause with the blinking
 * time, the repeat indicator, and Share from the row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio479901Test {

	@Test
	public void openPlayPauseRepeatShare() {
		ScreenTestSupport device = new ScreenTestSupport();
		Audio479901 screen = device.open(Audio479901.class).get();

		// the first open expands the playlist from the arrays, shows it and saves it
		RecyclerView list = screen.findViewById(R.id.recycler);
		// getChildAt(0) is the first laid-out child, the only Al-Muddaththir row; the context menu
		// later in the test is built from this same view.
		View row = list.getChildAt(0);
		assertEquals("74. Al-Muddaththir", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertTrue(new File(screen.getFilesDir(), "Audio479901_playlist.json").exists());
		// Nothing has been played yet, so the title shows its placeholder.
		assertEquals("No track", text(screen, R.id.track_title));

		row.performClick();
		// The 1.5 s settle is what lets the track start; the position label asserted below depends
		// on this length.
		device.settle(Duration.ofMillis(1500));
		assertTrue(device.audioService.isPlaying());
		assertEquals("74. Al-Muddaththir", text(screen, R.id.track_title));
		assertEquals("0:01", text(screen, R.id.time_current));
		assertEquals("1:00", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		device.settle();
		assertEquals(AudioService.PlaybackState.Paused, device.audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// While paused the label blinks, so the test compares two samples taken 600 ms apart
		// instead of expecting a fixed visibility.
		int shown = screen.findViewById(R.id.time_current).getVisibility();
		device.settle(Duration.ofMillis(600));
		assertNotEquals(shown, screen.findViewById(R.id.time_current).getVisibility());

		// repeat goes OFF -> ONE_TRACK, in the service and in the stored preferences
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audioService.getRepeatMode());
		assertEquals("ONE_TRACK", screen.getSharedPreferences("app.priletor.murottalJuz29MP3.AudioActivity", 0)
				.getString("REPEAT_MODE", null));
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());

		// The context menu is really built from the row, so the Share item is found by its
		// localized title rather than by an id.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row.createContextMenu(menu);
		MenuItem share = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_share))) {
				share = menu.getItem(i);
			}
		}
		// onContextItemSelected returns true once it handles the item, and handling Share starts a
		// SEND intent whose text names the playing track.
		assertTrue(screen.onContextItemSelected(share));
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to 74. Al-Muddaththir", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Reads the current text of the TextView with the given id.
	 */
	private static String text(Audio479901 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
