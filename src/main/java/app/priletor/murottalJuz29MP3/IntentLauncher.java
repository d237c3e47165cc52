/*
 * Turns links into intents. createIntent picks a send-to intent for the two message schemes and a
 * view intent for every other scheme. launch maps a link's host to one of the app's own activity
 * classes and its path to a page extra. openUrl views any link directly. None of it keeps state,
 * and only launch absorbs a missing activity.
 */
package app.priletor.murottalJuz29MP3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands the HTML screen's links to the apps that open them.
 */
public class IntentLauncher {

	/** The page an HTML screen opens, read by Html124977. */
	static final String EXTRA_NAVIGATION_PAGE = "app.priletor.murottalJuz29MP3.NAVIGATION_PAGE";

	/**
	 * The intent for a link: sms and smsto compose a message, any other scheme views the link.
	 */
	public static Intent createIntent(Uri uri, String scheme) {
		if ("sms".equals(scheme) || "smsto".equals(scheme)) {
			return new Intent(Intent.ACTION_SENDTO, uri);
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens one of the app's own links, andromo://Screen/page: the app's screen of that class
	 * name, and on an HTML screen the page at that path (the NAVIGATION_PAGE extra). Returns
	 * false when the app has no such screen.
	 */
	public static boolean launch(Context context, Uri uri) {
		String screen = uri.getHost();
		if (screen == null) {
			return false;
		}
		// The host is used as a simple class name inside the app's package: a link with host
		// Html124977 and path /about.html starts the package name plus ".Html124977" with the page
		// "/about.html", since getPath keeps the leading slash.
		Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + screen);
		String page = uri.getPath();
		if (page != null && !page.isEmpty()) {
			intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Views the link in the app that opens it; throws ActivityNotFoundException when there is none.
	 */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
