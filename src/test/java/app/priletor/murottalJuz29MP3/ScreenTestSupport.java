/*
 * Keeps one ServiceController per service class name, so every intent for the same service reaches
 * one instance, and a start id counter shared by all services. open() and settle() move the main
 * looper and started services forward together; AudioService is created up front and its binder
 * returned to every bindService for it.
 */
package app.priletor.murottalJuz29MP3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the device's part in screen tests and tries: opens a screen from the start screen's list,
 * binds the real AudioService, and hands every service intent the app starts to the real service,
 * as Android would. Media files get a length of one minute in Robolectric's media player.
 */
public class ScreenTestSupport {

	public final Application app = RuntimeEnvironment.getApplication();
	public final AudioService audioService;
	/**
	 * Keyed by class name; AudioService is entered in the constructor, other services on the first
	 * intent delivered to them.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Incremented before each delivery, so ids start at 1 and keep growing across all services.
	 */
	private int startId;

	public ScreenTestSupport() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		services.put(AudioService.class.getName(), controller);
		audioService = controller.get();
		// bindService for AudioService returns the created service's own binder, so the screen
		// under test and audioService are the same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent(app, AudioService.class)));
	}

	/**
	 * Opens the screen by choosing it in the start screen's list, then lets it settle.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Activity> ActivityController<T> open(Class<T> type) {
		Activity000 start = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		// The list position is the class name's index in activity_000_classes; indexOf gives -1 if
		// the screen is not listed.
		int position = Arrays.asList(start.getResources().getStringArray(R.array.activity_000_classes))
				.indexOf(type.getName());
		list.performItemClick(null, position, position);
		Intent intent = shadowOf(start).getNextStartedActivity();
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		settle();
		return controller;
	}

	/**
	 * Runs posted work and delivers started services' intents until nothing is left to do, then
	 * lets the given time pass.
	 */
	public void settle(Duration time) {
		// At most 20 rounds, each draining the main looper and then delivering one started service
		// intent, so services that keep starting each other cannot loop forever.
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) break;
			deliver(intent);
		}
		// The clock advances by the given time, then work posted in the meantime is run.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void settle() {
		settle(Duration.ZERO);
	}

	private void deliver(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		// The first intent for a service creates it; later intents reuse that controller and so
		// the same service object.
		if (controller == null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
				controller = Robolectric.buildService(type, intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, controller);
		}
		// onStartCommand is called directly, bypassing startService, so the intent reaches the
		// existing service instance.
		controller.get().onStartCommand(intent, 0, ++startId);
		// An IntentService only queues the intent for its worker, so that worker looper is drained
		// to handle it now.
		if (controller.get() instanceof IntentService) {
			Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
			shadowOf(worker).idle();
		}
	}
}
