/*
 * Robolectric tests for the Html124977 web screen, reached the way a user reaches it. Setup opens
 * the start screen, clicks one entry of its list and builds Html124977 from the intent that click
 * started, then keeps the WebView and the WebViewClient the screen installed. Each test drives
 * that client directly (page started and finished, URL overrides, the geolocation prompt). It then
 * checks what the screen did in response: its refresh action view, WebView history, started
 * intents and toasts.
 */
package app.priletor.murottalJuz29MP3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class Html124977Test {

	private static final String INDEX = "file:///android_asset/Html124977/index.html";
	private static final String PAGE2 = "file:///android_asset/Html124977/page2.html";

	private Application app;
	private Html124977 activity;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void openFromStartScreen() {
		app = RuntimeEnvironment.getApplication();
		// With activity checking on, startActivity fails for an intent no declared activity
		// resolves; the first pass of the link test relies on this to reach the screen's toasts.
		shadowOf(app).checkActivities(true);
		Activity000 start = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list = (ListView) ((android.view.ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		// Position and id 11 are the entry this test expects to open Html124977; taking the intent
		// that click started gives the new screen the same extras a device would.
		list.performItemClick(null, 11, 11);
		activity = Robolectric.buildActivity(Html124977.class, shadowOf(start).getNextStartedActivity()).setup().get();
		// Work posted during setup runs before the WebView and client are read and before any
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
		webView = activity.findViewById(R.id.webView1);
		client = shadowOf(webView).getWebViewClient();
	}

	@Test
	public void showsItsPageRefreshReloadsAndAdsStayEmpty() throws Exception {
		ShadowWebView shadowWebView = shadowOf(webView);
		// The shadow WebView only records the URL, so the packaged asset is read separately to
		// show the page exists and carries the expected heading text.
		assertEquals(INDEX, shadowWebView.getLastLoadedUrl());
		try (InputStream page = app.getAssets().open("Html124977/index.html")) {
			// The "\\A" delimiter makes the Scanner return the whole stream as a single token.
			assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("Murottal Juz 29"));
		}

		// The refresh item must be handled (true) and call reload exactly once.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertEquals(1, shadowWebView.getReloadInvocations());
		// The page callbacks are fired by hand: starting a page must expand the refresh item's
		// action view and finishing it must collapse it again.
		client.onPageStarted(webView, INDEX, null);
		assertTrue(activity.refreshItem.isActionViewExpanded());
		client.onPageFinished(webView, INDEX);
		assertFalse(activity.refreshItem.isActionViewExpanded());

		View ads = activity.findViewById(R.id.contentAdLayout);
		// The ad container must stay hidden.
		assertEquals(View.GONE, ads.getVisibility());
	}

	@Test
	public void ownPagesAndWebLinksStayInTheWebViewAndBackGoesBack() {
		// False means the WebView loads the URL itself, both for an outside web link and for
		// another page in the screen's own asset folder.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
		assertFalse(client.shouldOverrideUrlLoading(webView, PAGE2));
		// the WebView's history as it loads the two pages
		shadowOf(webView).pushEntryToHistory(INDEX);
		shadowOf(webView).pushEntryToHistory(PAGE2);

		// With two history entries, BACK is consumed (true) and calls goBack once, so the WebView
		// returns to INDEX; the activity neither finishes nor starts another screen.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertEquals(INDEX, webView.getUrl());
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void linksGoToTheirAppsOrToastWhenNoneCanOpenThem() {
		// Each row pairs a link with the action and decoded data of the intent its handler must
		// receive.
		String[][] links = {
				// link, action expected, data expected
				{"tel:555-0100", Intent.ACTION_DIAL, "tel:5550100"},
				{"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
				{"geo:21.42,39.82", Intent.ACTION_VIEW, "geo:21.42,39.82"},
				{"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
				{"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
				{"sms:5550100", Intent.ACTION_VIEW, "sms:5550100"},
		};
		// Parallel to links: toasts[i] is the message expected when nothing can open links[i]; the
		// youtube and sms rows share one message.
		int[] toasts = {R.string.dialer_not_available, R.string.no_email_clients_configured,
				R.string.no_app_found_to_open_map_location, R.string.no_app_found_to_open_market_link,
				R.string.no_app_found_to_open_url, R.string.no_app_found_to_open_url};

		// First pass, with no handler registered: each start fails, and the client must still
		// return true, show the toast and have started nothing.
		for (int i = 0; i < links.length; i++) {
			assertTrue(links[i][0], client.shouldOverrideUrlLoading(webView, links[i][0]));
			assertEquals(links[i][0], app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(app).getNextStartedActivity());
		}

		// Second pass registers one handler per scheme, so each link now resolves and must start
		// its intent with no toast.
		for (int i = 0; i < links.length; i++) {
			ComponentName handler = new ComponentName("some.app", "some.app.Handler" + i);
			IntentFilter filter = new IntentFilter(links[i][1]);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// The scheme is the text before the first colon, e.g. "tel" from "tel:555-0100", so
			// the filter matches only that link's kind.
			filter.addDataScheme(links[i][0].substring(0, links[i][0].indexOf(':')));
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
			// Clearing the first pass's toasts lets the null check below see only toasts from this
			// pass.
			ShadowToast.reset();

			assertTrue(links[i][0], client.shouldOverrideUrlLoading(webView, links[i][0]));
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(links[i][1], started.getAction());
			// Uri.decode removes escaping from the data string; the tel row expects "tel:5550100"
			// from "tel:555-0100", so the dash is gone from the number dialed.
			assertEquals(links[i][2], android.net.Uri.decode(started.getDataString()));
			assertNull(ShadowToast.getLatestToast());
		}
	}

	@Test
	public void appLinksOpenTheAppsScreenAndPage() {
		// An andromo link naming this screen and a page must start a screen; building that intent
		// shows the new screen loads PAGE2.
		assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Html124977/page2.html"));
		Intent started = shadowOf(app).getNextStartedActivity();
		Html124977 opened = Robolectric.buildActivity(Html124977.class, started).setup().get();
		assertEquals(PAGE2, shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());

		// A host no screen answers to starts nothing and toasts failed_to_open_url with the link
		// filled in.
		assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Nowhere"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.failed_to_open_url, "andromo://Nowhere"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void geolocationPromptIsDeniedWithoutAskingWhileGeolocationIsOff() {
		// The one-element array lets the anonymous callback record its answer; it stays null if
		// the callback is never invoked.
		final Boolean[] allowed = {null};
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
				new GeolocationPermissions.Callback() {
					@Override
					public void invoke(String origin, boolean allow, boolean retain) {
						allowed[0] = allow;
					}
				});
		// The prompt is answered at once with false, and no runtime permission is requested.
		assertEquals(Boolean.FALSE, allowed[0]);
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}
}
