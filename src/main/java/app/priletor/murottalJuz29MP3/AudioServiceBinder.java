/*
 * Hands a bound caller its service through a binder, holding the service only weakly so the binder
 * alone never keeps it reachable.
 */
package app.priletor.murottalJuz29MP3;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return: it hands a bound caller the service.
 */
public class AudioServiceBinder extends Binder {

	final WeakReference<Service> serviceReference;

	public AudioServiceBinder(Service service) {
		serviceReference = new WeakReference<Service>(service);
	}
}
