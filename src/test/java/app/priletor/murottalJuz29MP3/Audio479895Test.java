/*
 * Robolectric test of the Audio479895 screen, from opening to the Track info dialog. It covers
 * playback and pause through AudioService's state, shuffle applied to the service and stored, then
 * Share and Track info. Context items are taken from the row's context menu by group id: 4 is
 * Share and 6 is Track info. The Track info step waits on real time as well as on the looper.
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio479895Test {

	@Test
	public void opensPlaysPausesShufflesSharesAndShowsTrackInfo() throws Exception {
		ScreenTestSupport device = new ScreenTestSupport();
		Audio479895 screen = device.open(Audio479895.class).get();

		// the playlist is expanded from the arrays, shown and saved
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		// Lays the list out so position 0 has a view holder.
		list.layout(0, 0, 480, 800);
		View row = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("73. Al-Muzzammil", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertTrue(new File(screen.getFilesDir(), "Audio479895_playlist.json").exists());

		row.performClick();
		device.settle(Duration.ofSeconds(2));
		assertEquals(AudioService.PlaybackState.Playing, device.audioService.getState());
		assertEquals("73. Al-Muzzammil", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

		// paused: the time label blinks
		screen.findViewById(R.id.pause).performClick();
		device.settle(Duration.ofMillis(600));
		assertEquals(AudioService.PlaybackState.Paused, device.audioService.getState());
		View time = screen.findViewById(R.id.time_current);
		int shown = time.getVisibility();
		device.settle(Duration.ofMillis(600));
		// Two samples 600 ms apart must differ.
		assertTrue(shown != time.getVisibility());

		screen.findViewById(R.id.indicator_shuffle).performClick();
		device.settle();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService.getShuffleMode());
		assertEquals("SHUFFLE", screen.getSharedPreferences("app.priletor.murottalJuz29MP3.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));

		// the row's context menu: Share, then Track info (read off the main thread)
		assertTrue(screen.onContextItemSelected(contextItem(row, 4)));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to 73. Al-Muzzammil", sent.getStringExtra(Intent.EXTRA_TEXT));

		screen.onContextItemSelected(contextItem(row, 6));
		// Up to 100 rounds of 20 ms, about 2 s: sleeping lets the read finish, settling runs its
		// result on the main thread, and showingTrackInfo ends the wait.
		for (int i = 0; i < 100 && !screen.showingTrackInfo; i++) {
			Thread.sleep(20);
			device.settle();
		}
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The dialog's description comes from the track's info.
		assertEquals("Surah Al-Muzzammil", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	private static MenuItem contextItem(View row, int groupId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
		row.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == groupId) return menu.getItem(i);
		}
		// Null when the row's menu has no item in that group.
		return null;
	}
}
