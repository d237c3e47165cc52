/*
 * Robolectric tests of the Audio478586 screen, run through ScreenTestSupport. The first opens the
 * screen with its one-track playlist and walks through go-to-current, playing, the notification,
 * pause, shuffle and Share. The second saves a six-track playlist first and checks that shuffled
 * rows and playback agree. Each step acts on a view or menu item and lets the device settle so
 * playback can advance. It then checks the views, AudioService and the stored preferences.
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio478586Test {

	@Test
	public void screenShowsPlaysPausesSwitchesModeAndShares() {
		ScreenTestSupport device = new ScreenTestSupport();
		ActivityController<Audio478586> controller = device.open(Audio478586.class);
		Audio478586 screen = controller.get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(1, list.getAdapter().getItemCount());
		// Opening the screen writes its playlist to this file in the app's files directory.
		assertTrue(new File(screen.getFilesDir(), "Audio478586_playlist.json").exists());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		// Nothing is playing yet, so go-to-current answers with a toast; the reset clears it so
		// the later null check sees only new toasts.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();

		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		// Three settled seconds let playback start and the position label move.
		device.settle(Duration.ofSeconds(3));
		assertTrue(device.audioService.isPlaying());
		assertEquals("67. Al-Mulk", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
		assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
		// The foreground notification's tap target must reopen this screen.
		PendingIntent tap = shadowOf(device.audioService).getLastForegroundNotification().contentIntent;
		assertEquals(Audio478586.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		// With a track playing, go-to-current shows no toast.
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.pause).performClick();
		device.settle(Duration.ofSeconds(1));
		assertTrue(device.audioService.isPaused());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		// The mode is stored under PLAYLIST_MODE in the preferences file named after
		// AudioActivity.
		assertEquals("SHUFFLE", screen.getSharedPreferences("app.priletor.murottalJuz29MP3.AudioActivity",
				Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

		RoboMenuItem share = new RoboMenuItem(0);
		// The screen picks the context action by group id, and 4 is the Share group, as the
		// context-menu tests find it.
		share.setGroupId(4);
		screen.onContextItemSelected(share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Al-Mulk"));
	}

	@Test
	public void afterShuffleEachRowShowsTheTrackItPlays() throws Exception {
		ScreenTestSupport device = new ScreenTestSupport();
		String[] files = { "067.wav", "068.wav", "069.wav", "070.wav", "071.wav", "072.wav" };
		String[] titles = { "67", "68", "69", "70", "71", "72" };
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio478586/playlist_908941_613807_478586", "");
		// Saved before the screen opens, so the screen lists these six tracks instead of a single
		// one.
		new Playlist.PlaylistLoader(builder.addTracks(files, titles, titles, new String[] { "asset", "asset", "asset",
				"asset", "asset", "asset" }).build()).save(device.app, "Audio478586_playlist.json");
		Audio478586 screen = device.open(Audio478586.class).get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);

		screen.findViewById(R.id.indicator_shuffle).performClick();
		// Measuring and laying out a tall list gives all six rows view holders.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < titles.length; i++) {
			TextView row = (TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(android.R.id.text1);
			// After shuffling, each row's text must match the adapter item at its position.
			assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(i).title, row.getText().toString());
		}
		list.findViewHolderForAdapterPosition(2).itemView.performClick();
		device.settle(Duration.ofSeconds(1));
		// Playing row 2 must show that same item's title.
		assertEquals(((PlaylistAdapter) list.getAdapter()).getItem(2).title,
				((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}
}
