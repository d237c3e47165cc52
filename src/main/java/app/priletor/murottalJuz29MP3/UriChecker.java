/*
 * Sorts links from the HTML screen into the app's own, web and phone links, and shapes them for
 * display.
 */
package app.priletor.murottalJuz29MP3;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Sorts and formats the links of the HTML screen.
 */
public class UriChecker {

	/** The scheme of the app's own links. */
	static final String APP_SCHEME = "andromo";

	/** The HTML screen's own pages, which stay in its WebView. */
	static final String PAGE_PREFIX = "file:///android_asset/Html124977";

	/** The longest link shown whole in a toast. */
	private static final int MAX_DISPLAY_LENGTH = 50;

	/**
	 * Whether the link is one of the app's own ("andromo:").
	 */
	public static boolean isAppUri(Uri uri) {
		// An exact, case-sensitive match; getScheme is null for a relative link, which then gives
		// false.
		return APP_SCHEME.equals(uri.getScheme());
	}

	/**
	 * The link as a reader sees it, escapes decoded.
	 */
	public static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/**
	 * The text cut to MAX_DISPLAY_LENGTH characters, ending in an ellipsis when cut.
	 */
	public static String shortenUrl(String url) {
		if (url.length() <= MAX_DISPLAY_LENGTH) {
			return url;
		}
		// Keeps 49 characters plus the ellipsis, so a 60-character link comes out at exactly 50.
		return url.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}

	/**
	 * A tel: link holding only the number's dialable characters (separators and any "//" dropped).
	 */
	public static Uri cleanUri(Uri uri) {
		// For "tel:555-1234" the scheme-specific part is "555-1234", which is stripped to
		// "5551234".
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
	}

	/**
	 * Whether the WebView loads the link itself: http and https links, and the screen's own pages.
	 */
	public static boolean isWebUri(Uri uri) {
		String scheme = uri.getScheme();
		// The scheme tests ignore case and are false for a null scheme; the page test compares the
		// raw string, so the prefix must match exactly.
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
				|| uri.toString().startsWith(PAGE_PREFIX);
	}
}
