/*
 * Tests SetRingtoneService, which copies a track into the media store and makes it the default
 * sound of a given type, reporting RINGTONE_SET or ERROR by local broadcast. setSound sends the
 * extras a screen sends and runs the service synchronously; listen records each broadcast's action
 * name without the service prefix, so tests compare "RINGTONE_SET" and "ERROR".
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	static final String P = "app.priletor.murottalJuz29MP3.SetRingtoneService.";

	final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void listen() {
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Stripping prefix P leaves only the broadcast's short name.
				broadcasts.add(intent.getAction().substring(P.length()));
			}
		}, new IntentFilter(P + "RINGTONE_SET") {
			{
				// The anonymous subclass's initializer adds the second action and the DEFAULT
				// category to the filter.
				addAction(P + "ERROR");
				addCategory(Intent.CATEGORY_DEFAULT);
			}
		});
	}

	/** Starts the service with the extras a screen's setAsRingtone sends. */
	void setSound(Application app, String file, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", new AudioItem(file, "67. Al-Mulk", "Surah Al-Mulk", AudioItem.TrackType.ASSET));
		intent.putExtra(P + "AUDIO_FOLDER", "");
		intent.putExtra(P + "RINGTONE_TYPE", type);
		// handleIntent runs the service's work on the test thread, so the default sound is set
		// when the call returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// The broadcasts sent by the service are delivered on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setsEachOfTheThreeSounds() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		byte[] track = read(app.getAssets().open("067.wav"));
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
			// Each type starts with no default, so the URI read afterwards can only come from this
			// call.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
			setSound(app, "067.wav", type);
			assertEquals("RINGTONE_SET", broadcasts.get(broadcasts.size() - 1));
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
			// The new default must point into external audio media, and its content must equal the
			// asset's bytes.
			assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
			assertArrayEquals(track, read(app.getContentResolver().openInputStream(sound)));
		}
	}

	static byte[] read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			// try-with-resources closes the stream once it has been read in full.
			return stream.readAllBytes();
		}
	}

	@Test
	public void missingTrackIsAnError() {
		Application app = RuntimeEnvironment.getApplication();
		setSound(app, "missing.wav", RingtoneManager.TYPE_ALARM);
		// For a missing asset the first broadcast is ERROR, and the default alarm stays unset.
		assertEquals("ERROR", broadcasts.get(0));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
