/*
 * Checks that MainActivity keeps the last site page in the "lvl" shared preferences under
 * "lasturl" when paused, and opens it at the next launch.
 */
package com.melvadex.webapp;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PrefTest extends AppTest {

    @Test
    public void lastSitePageIsSavedOnPauseAndReopenedAtNextLaunch() throws Exception {
        ActivityController<MainActivity> controller = launch(null);
        WebView webView = webView(controller.get());
        WebViewClient client = shadowWebView(controller.get()).getWebViewClient();

        client.onPageFinished(webView, "https://melvadex.com/kept");
        // Neither a data: URL, even one that contains the site name, nor a URL just handed to the
        // download listener replaces the kept page.
        client.onPageFinished(webView, "data:text/html,melvadex.com");
        shadowWebView(controller.get()).getDownloadListener()
                .onDownloadStart("https://melvadex.com/map.zip", "", "application/zip", null, 0);
        client.onPageFinished(webView, "https://melvadex.com/map.zip");
        controller.pause();

        assertEquals("https://melvadex.com/kept",
                controller.get().getSharedPreferences("lvl", 0).getString("lasturl", null));
        // newProcess clears Pref's cached state, so the next launch must read the saved value back
        // from preferences.
        newProcess();
        assertEquals("https://melvadex.com/kept", loaded(start(null)));
    }
}
