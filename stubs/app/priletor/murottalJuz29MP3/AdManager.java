package app.priletor.murottalJuz29MP3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ad. The screens' calls stay in
 * place; the ad container is left empty and hidden.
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
