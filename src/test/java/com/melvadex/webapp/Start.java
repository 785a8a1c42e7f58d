package com.melvadex.webapp;

import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app as Android would and prints what it shows; not part of the plain test run:
 * mvn test -Dtest=Start [-Dlink=https://www.melvadex.com/page]
 */
public class Start extends AppTest {

    @Test
    public void start() {
        MainActivity activity = start(System.getProperty("link"));
        System.out.println("Screen shows: " + ((TextView) activity.findViewById(R.id.appVersion)).getText());
        System.out.println("WebView loads: " + loaded(activity));
    }
}
