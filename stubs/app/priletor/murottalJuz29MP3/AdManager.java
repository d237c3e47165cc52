package app.priletor.murottalJuz29MP3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows no ad: the screens call it where an ad would load, and the ad container is left empty
 * and hidden.
 */
public class AdManager {

	/**
	 * Shows no ad: empties and hides the container (which may be null).
	 */
	public static void loadAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	/**
	 * Nothing to refresh.
	 */
	public static void refresh() {
	}
}
