/*
 * Helpers that prepare a Uri before it is passed to another app.
 */
package app.priletor.murottalJuz29MP3;

import android.net.Uri;

/**
 * Prepares the links of the HTML screen for the apps they are handed to.
 */
public class UriBuilder {

	/**
	 * The link with its scheme in lower case, as intent filters match it. A link without a scheme
	 * names no app to open it and is refused.
	 */
	public static Uri normalize(Uri uri) {
		if (!uri.isAbsolute()) {
			throw new IllegalArgumentException("No scheme: " + uri);
		}
		return uri.normalizeScheme();
	}

	/**
	 * An equivalent copy of the link, scheme kept; the code changes nothing.
	 */
	public static Uri rebuild(Uri uri, int code) {
		return uri.buildUpon().build();
	}
}
