/*
 * Runs the Audio479936 screen through one scenario: its single row and saved playlist file,
 * playing and pausing that track, switching to repeat-all from the options menu, and opening the
 * track info dialog. That dialog's title and description are both checked.
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio479936Test {

	@Test
	public void screenShowsPlaysPausesSwitchesModeAndShowsTrackInfo() {
		ScreenTestSupport device = new ScreenTestSupport();
		ActivityController<Audio479936> controller = device.open(Audio479936.class);
		Audio479936 screen = controller.get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(1, list.getAdapter().getItemCount());
		assertTrue(new File(screen.getFilesDir(), "Audio479936_playlist.json").exists());

		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		device.settle(Duration.ofSeconds(3));
		assertTrue(device.audioService.isPlaying());
		assertEquals("77. Al-Mursalat", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());

		screen.findViewById(R.id.pause).performClick();
		// The pause is given a full second to settle before the service state is checked.
		device.settle(Duration.ofSeconds(1));
		assertTrue(device.audioService.isPaused());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals("ALL_TRACKS", screen.getSharedPreferences("app.priletor.murottalJuz29MP3.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audioService.getRepeatMode());

		// Robolectric's paused AsyncTask shadow then runs each task directly on the calling
		// thread, so the track info work finishes inside onContextItemSelected and one plain
		// settle is enough to show both texts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		screen.onContextItemSelected(trackInfo);
		device.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("77. Al-Mursalat", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Surah Al-Mursalat", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}
}
