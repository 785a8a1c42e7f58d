package com.melvadex.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Starts MainActivity as Android launches it and reads what it shows. Each test begins as a new
 * process would, with nothing loaded into Pref.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void newProcess() throws Exception {
        Field pref = Pref.class.getDeclaredField("mPref");
        pref.setAccessible(true);
        pref.set(null, null);
        Pref.Data.LAST_URL.raw = null;
    }

    /** Launches MainActivity, with the link as the intent's data when there is one. */
    static ActivityController<MainActivity> launch(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity start(String link) {
        return launch(link).get();
    }

    static String loaded(MainActivity activity) {
        return shadowWebView(activity).getLastLoadedUrl();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    static ShadowWebView shadowWebView(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    /** The text of the snackbar on screen, or null when none shows. */
    static String snackbar(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
