package com.melvadex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebSettings;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void launchShowsVersionAndLoadsSiteRoot() {
        MainActivity activity = start(null);

        assertEquals("Version 1.0.4", ((TextView) activity.findViewById(R.id.appVersion)).getText().toString());
        WebSettings settings = webView(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().endsWith(" [..::LvL Web App]"));
        assertEquals("https://melvadex.com", shadowWebView(activity).getLastLoadedUrl());
    }
}
