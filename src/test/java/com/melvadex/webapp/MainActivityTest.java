/*
 * Checks launch and navigation in MainActivity. The tests cover what it shows and loads at start,
 * which incoming links it opens at launch and while running, how the back key moves through
 * WebView history, and that history survives recreation.
 */
package com.melvadex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {

    @Test
    public void launchShowsVersionAndLoadsSiteRoot() {
        MainActivity activity = start(null);

        // The version line, the enabled JavaScript and DOM storage, and the user agent suffix are
        // set at launch, and the site root is loaded with no trailing path.
        assertEquals("Version 1.0.4", ((TextView) activity.findViewById(R.id.appVersion)).getText().toString());
        WebSettings settings = webView(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().endsWith(" [..::LvL Web App]"));
        assertEquals("https://melvadex.com", loaded(activity));
    }

    @Test
    public void launchLinkLoadsSiteLinksElseLastUrlElseRoot() {
        assertEquals("https://shop.melvadex.com/item", loaded(start("https://shop.melvadex.com/item")));
        assertEquals("https://melvadex.com/page",
                loaded(start("android-app://com.melvadex.webapp/https/www.melvadex.com/page")));

        Pref.Data.LAST_URL.raw = "https://melvadex.com/last";
        // An outside link at launch is not loaded; the saved last URL opens instead. Without a
        // saved URL, an empty link falls back to the root.
        assertEquals("https://melvadex.com/last", loaded(start("https://notmelvadex.com/")));
        Pref.Data.LAST_URL.raw = null;
        assertEquals("https://melvadex.com", loaded(start("")));
    }

    @Test
    public void linkWhileRunningLoadsOnlySiteLinks() {
        ActivityController<MainActivity> controller = launch(null);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://melvadex.com/news")));
        assertEquals("https://melvadex.com/news", loaded(controller.get()));
        // An outside link arriving while running is ignored, so the news page remains the last
        // load.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")));
        assertEquals("https://melvadex.com/news", loaded(controller.get()));
    }

    @Test
    public void backGoesBackSkippingErrorPageThenPassesOn() {
        MainActivity activity = start(null);
        ShadowWebView web = shadowWebView(activity);
        web.pushEntryToHistory("https://melvadex.com/a");
        web.pushEntryToHistory("https://melvadex.com/b");
        // The data: entry sits in history where an error page would be.
        web.pushEntryToHistory("data:text/html;base64,ZXJyb3I");
        web.pushEntryToHistory("https://melvadex.com/c");

        // From c, a single press goes back twice, past the data: entry to b, so two goBack calls
        // are counted.
        pressBack(activity);
        assertEquals(2, web.getGoBackInvocations());
        pressBack(activity);
        assertEquals(3, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With no history left, the press is passed on, and the activity finishes without another
        // goBack.
        pressBack(activity);
        assertEquals(3, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(MainActivity activity) {
        // Sends the key as a full press, down then up, the way a device delivers it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void historySurvivesRecreation() {
        ActivityController<MainActivity> controller = launch(null);
        shadowWebView(controller.get()).pushEntryToHistory("https://melvadex.com/a");

        // recreate runs the save and restore path, so the entry pushed on the first instance must
        // appear in the new WebView's history.
        controller.recreate();

        assertEquals("https://melvadex.com/a",
                webView(controller.get()).copyBackForwardList().getItemAtIndex(0).getUrl());
    }
}
