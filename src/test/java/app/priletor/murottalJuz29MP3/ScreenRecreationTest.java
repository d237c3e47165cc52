/*
 * Tests audio screens that are recreated or stopped while playback, fetches, loads or service
 * bindings are in progress. Each scenario gets a fresh ScreenTestSupport, so screens talk to the
 * real AudioService and their service intents are delivered as a device would. Scenarios looped
 * over several screen classes tag every assertion with the class name.
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio screens recreated (rotation) or stopped at awkward moments. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecreationTest {

	@Test
	public void aTrackAskedForAtLaunchPlaysOnlyOnce() {
		for (Class<? extends Activity> type : Arrays.asList(Audio478586.class, Audio478602.class, Audio479901.class)) {
			ScreenTestSupport device = new ScreenTestSupport();
			ActivityController<? extends Activity> controller =
					Robolectric.buildActivity(type, new Intent(device.app, type).putExtra("AutoPlayTrack", 0)).setup();
			device.settle(Duration.ofSeconds(1));
			assertTrue(type.getSimpleName(), device.audioService.isPlaying());
			controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
			device.settle();
			// The recreated screen gets the same launch intent, so the service staying stopped
			// shows the autoplay request is not acted on a second time.
			controller.recreate();
			device.settle(Duration.ofSeconds(1));
			assertTrue(type.getSimpleName(), device.audioService.isStopped());
		}
	}

	@Test
	public void trackInfoPendingAtRecreationIsFetchedWhileTheListStillLoads() {
		for (Class<? extends Activity> type : Arrays.asList(Audio478586.class, Audio478633.class, Audio479901.class)) {
			ScreenTestSupport device = new ScreenTestSupport();
			ActivityController<? extends Activity> controller = device.open(type);
			// the device has not run the fetches yet
			List<Runnable> fetches = new ArrayList<>();
			// Collecting AsyncTask work instead of running it lets the test count fetches queued
			// before and after recreation.
			ShadowPausedAsyncTask.overrideExecutor(fetches::add);
			RoboMenuItem trackInfo = new RoboMenuItem(0);
			// A context item with id 0 in group 6 must queue exactly one fetch.
			trackInfo.setGroupId(6);
			controller.get().onContextItemSelected(trackInfo);
			assertEquals(type.getSimpleName(), 1, fetches.size());
			// the new screen's LOAD waits in the manager's queue while the device restores the
			// progress dialog it saved (Robolectric's showDialog keeps no managed dialogs)
			controller.recreate();
			// The progress dialog with id 3 is created and prepared by hand, and preparing it must
			// queue the second fetch.
			Dialog progress = ReflectionHelpers.callInstanceMethod(controller.get(), "onCreateDialog", ClassParameter.from(int.class, 3));
			ReflectionHelpers.callInstanceMethod(controller.get(), "onPrepareDialog", ClassParameter.from(int.class, 3),
					ClassParameter.from(Dialog.class, progress));
			assertEquals(type.getSimpleName(), 2, fetches.size());
		}
	}

	@Test
	public void recreatedWhileTheManagerLoadsShowsTheListItHolds() {
		ScreenTestSupport device = new ScreenTestSupport();
		ActivityController<Audio478602> controller = device.open(Audio478602.class);
		// the status the manager's worker holds while it reads the file
		device.app.getSharedPreferences("app.priletor.murottalJuz29MP3.Audio478602.PlaylistManager", 0).edit()
				.putString("STATUS", "LOADING").commit();
		// Writing LOADING as the manager's stored STATUS makes the recreated screen find a load in
		// progress; it must still show the one-item list rather than an empty one.
		controller.recreate();
		assertEquals(1, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void stoppingAfterTheServiceWentAwayReleasesTheBindingAndStartBindsAgain() {
		ScreenTestSupport device = new ScreenTestSupport();
		ActivityController<Audio479895> controller = device.open(Audio479895.class);
		// The connection is read from the private playerConnection field so the test can report
		// the service as gone.
		ServiceConnection connection = ReflectionHelpers.getField(controller.get(), "playerConnection");
		// After the service went away the screen must still unbind on stop.
		connection.onServiceDisconnected(new ComponentName(device.app, AudioService.class));
		controller.pause().stop();
		assertTrue(shadowOf(device.app).getUnboundServiceConnections().contains(connection));
		// Clearing recorded bindings makes the check below see only the bind done on restart.
		shadowOf(device.app).getBoundServiceConnections().clear();
		controller.restart().resume();
		assertFalse(shadowOf(device.app).getBoundServiceConnections().isEmpty());
	}
}
