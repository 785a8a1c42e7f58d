/*
 * The single activity that hosts the site in a WebView. onCreate loads Pref, builds the layout,
 * wires the download, client and chrome helpers into the WebView, and then picks a start url. It
 * takes the incoming intent's site url first, then the saved last url, then the site root. It
 * passes activity and permission results on to LvLWebChrome and RequestPermission. On pause it
 * flushes cookies and writes Pref to disk, and the back key skips over error pages in history.
 */
package com.melvadex.webapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * The bare site host, used both by LvLWebClient and by isSiteUrl.
     */
    private static final String HOST_DOMAIN = "melvadex.com";
    private static final String USER_AGENT = "..::LvL Web App";
    private WebView mWebView;
    private LvLWebChrome mLvLWebChrome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.navigationBarColor));
        }

        // Must run before loadSite, which reads Pref.Data.LAST_URL.
        Pref.init(this);

        setContentView(R.layout.main_activity);
        ((TextView) findViewById(R.id.appVersion)).setText(getString(R.string.app_version, BuildConfig.VERSION_NAME));
        mWebView = findViewById(R.id.webView);
        initWebView(mWebView);
        // Restores the back/forward history, but loadSite still runs afterwards and loads a url.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        }
        loadSite(mWebView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link that arrives while the activity runs is loaded only if it points at the site.
        // Other links are ignored.
        if (intent.getData() != null) {
            Uri uri = intent.getData();
            if (mWebView != null && isSiteUrl(uri)) {
                mWebView.loadUrl(String.valueOf(uri));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Writes cookies to storage so the session survives the process being killed.
            CookieManager.getInstance().flush();
        }
        // true makes Pref write with commit, synchronously, before the activity is paused.
        Pref.saveMain(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history into the bundle that onCreate later restores.
        mWebView.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If back key OR back gesture detected -> check for pseudo-empty history page then passes to history previous page
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView != null && mWebView.canGoBack()) {
                WebBackForwardList backForwardList = mWebView.copyBackForwardList();
                // canGoBack ensures there is an earlier entry, so currentIndex - 1 is at least 0.
                String historyUrl = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() - 1).getUrl();
                // Check for the error page to be back once to show the previous (still valid) page and not the error one
                if (historyUrl.startsWith("data:text/html")) {
                    // Two steps back in total. For example, with history [A, error, B] and B
                    // shown, the result is A.
                    mWebView.goBack();
                }
                mWebView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Lets RequestPermission show its granted or denied message for known request codes.
        RequestPermission.requestGranted(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == LvLWebChrome.INPUT_FILE_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The intent can be null when the picker is dismissed.
                String result = (null != intent) ? intent.getDataString() : null;
                if (resultCode == Activity.RESULT_OK && result != null) {
                    // A picked uri goes to the chooser. A cancel, or a result with no uri, sends
                    // null so the page's file input is released.
                    mLvLWebChrome.onUploadResult(result);
                } else if (resultCode == Activity.RESULT_CANCELED || result == null) {
                    mLvLWebChrome.onUploadResult(null);
                    Snackbar.make(mWebView, R.string.upload_request_cancelled, Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "RequiresFeature"})
    private void initWebView(WebView w) {
        WebSettings webSettings = w.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        // Keeps the default user agent and adds the app marker in brackets, so the server can tell
        // app traffic apart.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " [" + USER_AGENT + "]");
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, third-party cookies are enabled for this WebView.
            CookieManager.getInstance().setAcceptThirdPartyCookies(w, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        // The activity is passed as the context; the helpers cast it to Activity and look up its
        // views.
        w.setDownloadListener(new LvLDownload(this));
        w.setWebViewClient(new LvLWebClient(this, HOST_DOMAIN, findViewById(R.id.loadingText)));
        // Kept in a field so onActivityResult can reach onUploadResult.
        mLvLWebChrome = new LvLWebChrome(this);
        w.setWebChromeClient(mLvLWebChrome);
    }

    private void loadSite(WebView w) {
        String url = (getIntent() != null) ? getIntent().getDataString() : null;
        if (url != null) {
            if (url.startsWith("android-app")) {
                // Turn android-app deep links back into https site urls
                String replacedhttp = url.replace("android-app://com.melvadex.webapp/http/", "https://");
                String replacedhttps = url.replace("android-app://com.melvadex.webapp/https/", "https://");
                url = !url.equals(replacedhttp) ? replacedhttp : replacedhttps;
                if (url.contains("://www.melvadex.com")) {
                    url = url.replace("://www.melvadex.com", "://" + HOST_DOMAIN);
                }
            }
            // A non-site url falls through to the saved last url.
            if (!url.equals("") && isSiteUrl(Uri.parse(url))) {
                w.loadUrl(url);
                return;
            }
        }
        url = Pref.Data.LAST_URL.raw;
        // A missing or off-site saved url falls back to the https site root.
        if (url == null || !url.contains(HOST_DOMAIN) || !isSiteUrl(Uri.parse(url))) {
            url = "https://" + HOST_DOMAIN;
        }
        w.loadUrl(url);
    }

    /**
     * Both the scheme and the host are lowercased with Locale.ROOT, so the test does not depend on
     * the device language. A missing scheme or host fails. The subdomain rule matches
     * LvLWebClient's.
     */
    private static boolean isSiteUrl(Uri uri) {
        String scheme = uri.getScheme();
        String hostname = uri.getHost();
        if (scheme == null || hostname == null) {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        hostname = hostname.toLowerCase(Locale.ROOT);
        return (scheme.equals("https") || scheme.equals("http"))
                && (hostname.equals(HOST_DOMAIN) || hostname.endsWith("." + HOST_DOMAIN));
    }
}
