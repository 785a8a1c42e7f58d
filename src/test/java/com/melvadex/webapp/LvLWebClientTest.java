/*
 * Tests the WebViewClient set by MainActivity: which URLs stay in the WebView and which go to
 * other apps, how the loading text and launch screen follow page events, and when a load error
 * replaces the page with a generated error page. request builds a WebResourceRequest from a
 * dynamic proxy, and error builds a WebResourceError with a fixed description. Together they let
 * onReceivedError be called without a real failed load.
 */
package com.melvadex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;

public class LvLWebClientTest extends AppTest {

    @Test
    public void siteLinksStayOthersOpenInAnotherApp() {
        MainActivity activity = start(null);
        WebView webView = webView(activity);
        WebViewClient client = shadowWebView(activity).getWebViewClient();

        // Returning false keeps the load in the WebView. The site and its subdomains qualify, but
        // a host that only ends with the site's name, with no dot before it, does not.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://melvadex.com/a"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.melvadex.com/a"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://notmelvadex.com/"));
        // An outside link is handed to another app as an ACTION_VIEW intent that carries the same
        // URL.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://notmelvadex.com/", opened.getDataString());

        // When no activity can take the link, the call still returns true, so the WebView does not
        // try to load it, and a snackbar names the link.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:me@example.org"));
        assertEquals("No application can open mailto:me@example.org", snackbar(activity));
    }

    @Test
    public void loadingTextFollowsLoadsAndFirstPageHidesLaunchScreen() {
        MainActivity activity = start(null);
        WebView webView = webView(activity);
        WebViewClient client = shadowWebView(activity).getWebViewClient();
        TextView loading = activity.findViewById(R.id.loadingText);

        client.onPageStarted(webView, "https://melvadex.com/a", null);
        assertEquals("Loading https://melvadex.com/a", loading.getText().toString());
        // onLoadResource writes to the same text view, so it shows the last URL requested.
        client.onLoadResource(webView, "https://melvadex.com/a.css");
        assertEquals("Loading https://melvadex.com/a.css", loading.getText().toString());
        client.onPageFinished(webView, "https://melvadex.com/a");
        // Idling for a second lets any delayed or animated hiding finish. After that the launch
        // background is fully transparent and gone, along with the version and loading text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.appVersion).getVisibility());
        assertEquals(0f, activity.findViewById(R.id.launchBackground).getAlpha(), 0f);
        assertEquals(View.GONE, activity.findViewById(R.id.launchBackground).getVisibility());

        client.onPageStarted(webView, "https://melvadex.com/b", null);
        // Each later page start shows the loading text again.
        assertEquals(View.VISIBLE, loading.getVisibility());
    }

    @Test
    public void mainFrameErrorLoadsErrorPage() {
        MainActivity activity = start(null);
        WebView webView = webView(activity);
        ShadowWebView web = shadowWebView(activity);
        WebViewClient client = web.getWebViewClient();

        // An error on a subresource rather than the main frame leaves the page as it is.
        client.onReceivedError(webView, request("https://melvadex.com/a.png", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertNull(web.getLastLoadData());
        web.getDownloadListener().onDownloadStart("https://melvadex.com/f.zip", "", "application/zip", null, 0);
        // A main-frame error for a URL just given to the download listener is ignored too, so
        // starting a download does not bring up the error page.
        client.onReceivedError(webView, request("https://melvadex.com/f.zip", true), error(WebViewClient.ERROR_UNKNOWN));
        assertNull(web.getLastLoadData());

        // Only a main-frame error on an ordinary page loads the error page, sent as base64 HTML
        // that names the failed URL and the error description.
        client.onReceivedError(webView, request("https://melvadex.com/gone", true), error(WebViewClient.ERROR_HOST_LOOKUP));
        ShadowWebView.LoadData page = web.getLastLoadData();
        assertEquals("text/html", page.mimeType);
        assertEquals("base64", page.encoding);
        String html = new String(Base64.decode(page.data, Base64.DEFAULT));
        assertTrue(html.contains("https://melvadex.com/gone") && html.contains("Host not found"));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers isForMainFrame with the flag and every other method with the parsed
        // URL, so the code under test may read nothing but these two.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    private static WebResourceError error(int code) {
        // The fixed description is the text the error-page check looks for in the decoded HTML.
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "Host not found";
            }
        };
    }
}
