/*
 * Drives the screen step by step, settling the device after each action before its effects are
 * checked. The Share item is found by its title rather than by group id. The expected shared text
 * is built from the listening_to string resource.
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * Audio478881 opened from the start screen: its playlist is expanded and saved, a tapped row plays
 * in AudioService, Pause pauses, the shuffle indicator switches the stored mode, and the row's
 * context menu shares the track.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Audio478881Test {

	@Test
	public void openPlayPauseShuffleShare() {
		ScreenTestSupport device = new ScreenTestSupport();
		Audio478881 screen = device.open(Audio478881.class).get();

		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// An explicit measure and layout give the list children before getChildAt(0).
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		View row = list.getChildAt(0);
		assertEquals("70. Al-Ma'arij", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertTrue(new File(screen.getFilesDir(), "Audio478881_playlist.json").exists());

		row.performClick();
		device.settle();
		assertEquals(AudioService.PlaybackState.Playing, device.audioService.getState());
		assertEquals("70. Al-Ma'arij", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
		// While playing, Pause is the visible control; after pausing, Play is.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		device.settle(Duration.ofSeconds(1));
		assertEquals(AudioService.PlaybackState.Paused, device.audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		screen.findViewById(R.id.indicator_shuffle).performClick();
		device.settle();
		// The indicator confirms with a toast from the audio_shuffle_is_on string.
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", screen.getSharedPreferences("app.priletor.murottalJuz29MP3.AudioActivity",
				Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.getChildAt(0).createContextMenu(menu);
		MenuItem share = null;
		for (int i = 0; i < menu.size(); i++) {
			// Matched by title, so this test does not rely on the group id.
			if (menu.getItem(i).getTitle().equals(screen.getString(R.string.audio_context_menu_share))) {
				share = menu.getItem(i);
			}
		}
		// Fails here rather than passing null to the screen.
		assertNotNull(share);
		screen.onContextItemSelected(share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The expected text is the listening_to format filled with the track title.
		assertEquals(screen.getString(R.string.listening_to, "70. Al-Ma'arij"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
