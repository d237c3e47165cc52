package app.priletor.murottalJuz29MP3;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html124977 extends AndromoActivity {
    // Layout elements
    WebView webView;
    MenuItem refreshItem;

    // Activity/layout state
    int cachedIndex = -1;
    private int savedIndex = -1;
    private boolean externalLinksAllowed = true;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    // Geolocation feature
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    // Web view client used to override some of the navigation functionality
    private final class NavigationClient extends WebViewClient {
        String lastUrl = "";

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24+ delivers a WebResourceRequest; older versions call the String overload
            // below. Both paths end in handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                // A null or empty URL is swallowed so the WebView never tries to load it.
                lastUrl = url;
                return true;
            } else {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Cookies are synced once per finished page, in addition to the periodic sync between
            // onResume and onPause.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Kept in a field so a menu created later can still show the load in progress.
            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
        }

        /**
         * Returns whether an activity was started. On any exception it shows the generic "no app"
         * toast instead.
         */
        private boolean startIntentForUri(Uri baseUri, String scheme) {
            boolean started = false;
            String url = baseUri.toString();

            // Save this to the possibly-problematic URL to avoid before redirecting home later
            this.lastUrl = url;

            try {
                Intent intent = IntentLauncher.createIntent(baseUri, scheme);

                // Start the activity
                startActivity(intent);

                //If we got this far, everything is fine
                started = true;
            } catch (Exception ix) {
                // Not available to open url - display toast to let user know
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return started;
        }

        /**
         * A failToastId of 0 means a failed launch stays silent.
         */
        private boolean startActionForUri(String action, Uri baseUri, int failToastId) {
            boolean started = false;
            String url = baseUri.toString();

            // Save this to the possibly-problematic URL to avoid before redirecting home later
            this.lastUrl = url;

            try {
                Intent intent = new Intent(action, baseUri);

                // Start the activity
                startActivity(intent);

                //If we got this far, everything is fine
                started = true;
            } catch (Exception ix) {
                // Not available to open url - display toast to let user know if failToastId exists
                if (failToastId != 0) {
                    Toast.makeText(getApplicationContext(), failToastId,
                            Toast.LENGTH_SHORT).show();
                }
            }

            return started;
        }

        /**
         * Returns true when the link is consumed here and false to let the WebView load it. Branch
         * order matters: app URIs and tel are always handed off. sms/smsto are handed off here
         * only when external links are disabled; otherwise they reach the generic external branch.
         * Every branch that hands a link off records it in lastUrl for the about:blank bounce.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            // Initialize variables we need in multiple spots below
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Handle the app's own URIs
            if (UriChecker.isAppUri(uri)) {
                // Try to launch the intent. If there is no app available for any reason, display the error toast
                if (!IntentLauncher.launch(Html124977.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                // Save this as the last loaded URL to avoid a bounce later
                lastUrl = uri.toString();
                return true;
            } // Handle tel links
            else if ("tel".equals(scheme)) {
                // Bring up the dialer
                startActionForUri(Intent.ACTION_DIAL, UriBuilder.rebuild(UriChecker.cleanUri(uri), 5432), R.string.dialer_not_available);
                return true; // Event was successfully handled
            } // If external links are disabled, sms links are still opened in another app
            else if (!externalLinksAllowed && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentForUri(UriBuilder.rebuild(uri, 5432), scheme);
                return true;
            } // If mailto, attempt to bring up the appropriate client
            else if ("mailto".equals(scheme)) {
                // Bring up the appropriate client
                startActionForUri(Intent.ACTION_VIEW, UriBuilder.rebuild(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                // Bring up the appropriate client
                startActionForUri(Intent.ACTION_VIEW, UriBuilder.rebuild(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                // Bring up the appropriate client
                startActionForUri(Intent.ACTION_VIEW, UriBuilder.rebuild(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                // Bring up the appropriate client
                startActionForUri(Intent.ACTION_VIEW, UriBuilder.rebuild(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // If external links are allowed, open the link in the appropriate app
            else if (externalLinksAllowed) {
                Uri normalizedUri = null;
                String normalizedUrl = null;

                try {
                    // Let the WebView load web links itself
                    if (UriChecker.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    normalizedUri = UriBuilder.normalize(uri);
                    normalizedUrl = normalizedUri.toString();

                    // It's definitely an external link if we've gotten this far.
                    try {
                        // Only ActivityNotFoundException is handled here. Any other failure from
                        // normalize or openUrl falls to the outer catch, which also consumes the
                        // link.
                        IntentLauncher.openUrl(view.getContext(), normalizedUrl);
                    } catch (ActivityNotFoundException e) {
                        // Could not launch an app for a normalized URL - notify the user
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    // Update the lastUrl
                    lastUrl = normalizedUrl;

                    return true;
                } catch (Exception e) {
                    // Normalization or opening failed
                    if (UriChecker.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.shortenUrl(UriChecker.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } // If we had created a normalizedUri, display that in the toast
                    else if (normalizedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(normalizedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = normalizedUrl;
                        return true;
                    } // We never parsed the URI...use the string version of our last url
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                }
            } // Let the WebView load its own asset page
            else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } // An "about:blank" url: go back to the last url we handled
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Convert the last URL to a URI
                Uri lastUri = Uri.parse(lastUrl);
                boolean handledScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // Include tel:, sms:, mailto: & andromo: links because they are handled above
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        handledScheme = true;
                    }
                }
                if (handledScheme) {
                    handleUrl(view, lastUri);
                    return true;
                } // Otherwise reload the last url in the webview
                else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            } else {
                // Update the lastUrl
                lastUrl = url;
                return false;
            }
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @SuppressWarnings("deprecation")
        @Override
        public void onExceededDatabaseQuota(String url,
                                            String databaseIdentifier,
                                            long currentQuota,
                                            long estimatedSize,
                                            long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size so the page has headroom. For example, a 5 MB
            // estimate gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Geolocation is granted only when both fine and coarse location are already held.
         * Otherwise the callback waits until the user answers the permission request or the
         * rationale dialog.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // if geolocation should be enabled (e.g. there is a map, then do this request
            if (geolocationEnabled) {

                // if we already have both fine and coarse location permissions then just allow the request
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html124977.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html124977.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The last argument is the retain flag. With false, the WebView asks again on
                    // the next request from this origin.
                    callback.invoke(origin, true, false);
                    return;
                }

                // If we do not have any or both permissions, then we need to ask!
                // Save a reference to the permission request so we can call it after they choose
                pendingGeoCallback = callback;
                // Only one pending request is held at a time. A new prompt replaces the stored
                // callback and origin.
                pendingGeoOrigin = origin;

                // If a rationale should be shown, explain the request first
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html124977.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Html124977.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permissions.
                                    ActivityCompat.requestPermissions(Html124977.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining the rationale dialog, or cancelling it below,
                                    // denies the origin without asking the system.
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    new android.app.AlertDialog.Builder(Html124977.this).setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancel)
                            .create().show();
                } // Otherwise request the permissions directly
                else {
                    ActivityCompat.requestPermissions(Html124977.this, locationPermissions, 1);
                }
            } else {
                // deny any geolocation requests unless geolocation is enabled
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Called when Android needs to create the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call parent
        super.onCreate(savedInstanceState);

        // Initialize the layout index if it hasn't been set yet
        if (cachedIndex == -1) cachedIndex = ActivityIndexResolver.resolve(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Html124977_activity_title);

        // Support cookies in the webview
        CookieSyncManager.createInstance(this);

        // Configure the webview to load our HTML file
        webView = ((WebView) findViewById(R.id.webView1));
        webView.setWebChromeClient(new ChromeClient());
        // This only switches the setting on. When the flag is false, ChromeClient still denies
        // every prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new NavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name. For example, package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        // Enable the web storage API used by HTML5 apps
        webView.getSettings().setDomStorageEnabled(true);

        // Lollipop and later: allow mixed content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Accept third party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives all five zoom settings. On-screen controls are always hidden, so
        // zooming is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled); // Builtin means, there is zoom controls
        webView.getSettings().setDisplayZoomControls(false); // this set to hide the actual controls
        webView.getSettings().setSupportZoom(zoomEnabled);  // this is set to allow the manual finger zooming
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The download is offered to an app that handles both the URL and its MIME type.
                // If none exists, the URL is opened through IntentLauncher instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }
            }
        });

        // Check to see if there was a local intent
        String navigationPage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, so both null and empty are
            // checked below.
            navigationPage = intent.getStringExtra("app.priletor.murottalJuz29MP3.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            // Load the requested page
            String url = "file:///android_asset/Html124977" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restore the WebView state
            webView.restoreState(savedInstanceState);
        } else {
            // Load the default URL
            webView.loadUrl(getString(R.string.Html124977_webview_content));
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Called when the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // Call parent
        super.onDestroy();
    }

    /**
     * Called when the activity starts
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Called when the activity moves to the background
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView pause and resume are called by name through reflection. If the call cannot be
        // made, it is ignored and the WebView is left running. Cookie syncing stops after the
        // WebView is paused and restarts after it resumes.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle. onCreate restores it only when no navigation
        // page was requested.
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Call super implementation of on back pressed
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The null checks ensure a result is applied only while a prompt is pending. Results
        // without a pending callback, or with another request code, go to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // if ANY of the permissions are not granted, geolocation is denied
            boolean permissionGranted = true;

            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            } else {
                permissionGranted = false;
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);

            // Cleared so a later result with code 1 is not applied to an answered prompt.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            // Call super if we don't handle it here
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Override the back button to go back in the WebView if necessary
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        // Otherwise, call the normal on key down
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // The menu can be used before onCreate has assigned the WebView, so a null view is
                // skipped but the item is still consumed.
                if (webView != null) {
                    webView.reload();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Save a reference to the refresh menu item if we need to update it
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after a page has started loading. The refresh item is updated here
        // so it matches the current loading state.
        if (loading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load displayed ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Call pause/resume on the web view through reflection
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null)
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
    }

    /**
     * Updates the refresh menu item if the menu has been created
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * The type of activity to be tracked in analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    /**
     * The activity name to be tracked in analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html124977_activity_title);
    }

    /**
     * If true, have AndromoActivity handle the custom window color!
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Check to see if the parent thinks it can be reached or not
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    /**
     * Check to see if the toolbar should be enabled or not
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
