/*
 * Robolectric test of the Audio478633 screen. It checks the row text and the saved playlist file,
 * then playing and pausing through AudioService's state. Shuffle is set through the options menu,
 * and Share is taken from the row's own context menu and checked for its exact text.
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/**
 * Audio478633 opened from the start screen: its playlist, play and pause, a mode, Share.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio478633Test {

	@Test
	public void playsPausesSwitchesModeAndShares() {
		ScreenTestSupport device = new ScreenTestSupport();
		Audio478633 screen = device.open(Audio478633.class).get();
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Read straight from the list's first child, relying on opening to have laid it out.
		View row = list.getChildAt(0);
		assertEquals("69. Al-Haqqah", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertTrue(new File(screen.getFilesDir(), "Audio478633_playlist.json").exists());

		row.performClick();
		device.settle(Duration.ofSeconds(1));
		assertEquals(AudioService.PlaybackState.Playing, device.audioService.getState());
		assertEquals("69. Al-Haqqah", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

		screen.findViewById(R.id.pause).performClick();
		// Checked 200 ms after pausing, when the position label is hidden.
		device.settle(Duration.ofMillis(200));
		assertEquals(AudioService.PlaybackState.Paused, device.audioService.getState());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		// clickMenuItem goes through the activity's options menu instead of calling the handler
		// directly.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		device.settle();
		// The mode must reach both the service's playlist and the stored preference; mode 0 is
		// MODE_PRIVATE.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService.getPlaylist().shuffleMode);
		assertEquals("SHUFFLE", screen.getSharedPreferences("app.priletor.murottalJuz29MP3.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));

		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Builds the row's context menu and takes its group-4 item; share stays null if there is
		// none.
		row.createContextMenu(menu);
		MenuItem share = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 4) share = menu.getItem(i);
		}
		screen.onContextItemSelected(share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to 69. Al-Haqqah", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
