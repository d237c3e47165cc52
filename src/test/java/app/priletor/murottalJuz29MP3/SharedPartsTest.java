/*
 * Robolectric tests of two shared parts: the time-label formatter and the playlist adapter's row
 * binding. The adapter test builds a two-track playlist, creates two rows against a FrameLayout
 * parent, marks track 1 as current, and checks that only that row swaps its description for the
 * playback state.
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {

	@Test
	public void timeLabelsShowMinutesAndSecondsAndHoursFromOneHourOn() {
		// A negative time gives "0:00", and 59999 ms is cut down to 59 seconds rather than rounded
		// up to a minute.
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("10:05", TimeFormatter.format(605000));
		// 3607000 ms is 1 h 0 min 7 s, so the hour field appears and the minutes are padded to two
		// digits.
		assertEquals("1:00:07", TimeFormatter.format(3607000));
	}

	@Test
	public void onlyThePlayingRowShowsThePlaybackState() {
		Playlist playlist = new Playlist.PlaylistBuilder("list", "List")
				.addTracks(new String[] {"a.wav", "b.wav"}, new String[] {"A", ""}, new String[] {"first", "second"},
						new String[] {"asset", "asset"}).build();
		PlaylistAdapter adapter = new PlaylistAdapter(RuntimeEnvironment.getApplication(), null, null, playlist,
				R.layout.audio_list_row_audio478586);
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		PlaylistAdapter.RowHolder first = adapter.onCreateViewHolder(parent, 0);
		PlaylistAdapter.RowHolder second = adapter.onCreateViewHolder(parent, 0);

		playlist.setCurrentIndex(1);
		playlist.playbackState = AudioService.PlaybackState.Paused;
		adapter.onBindViewHolder(first, 0);
		adapter.onBindViewHolder(second, 1);
		assertEquals("A", text(first, android.R.id.text1));
		assertEquals("first", text(first, android.R.id.text2));
		// The second track's title is the empty string, so the row shows the fallback text.
		assertEquals("Untitled track", text(second, android.R.id.text1));
		assertEquals("Paused", text(second, android.R.id.text2));

		// The row only changes when it is bound again, so the state change is followed by a new
		// bind.
		playlist.playbackState = AudioService.PlaybackState.Playing;
		adapter.onBindViewHolder(second, 1);
		assertEquals("Playing", text(second, android.R.id.text2));
	}

	private static String text(PlaylistAdapter.RowHolder holder, int id) {
		return ((TextView) holder.itemView.findViewById(id)).getText().toString();
	}
}
