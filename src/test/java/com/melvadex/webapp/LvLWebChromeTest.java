/*
 * Exercises the WebChromeClient that MainActivity puts on its WebView: the file chooser and the
 * JavaScript alert, confirm and prompt. The file chooser starts an activity for result and gives
 * the page one answer per call, a URI array on success or null on cancel. An alert becomes a
 * snackbar, while confirm and prompt open AlertDialogs whose buttons settle the page's result.
 * click presses a dialog button and then idles the main looper, so the button's listener has run
 * before the assertion that follows it.
 */
package com.melvadex.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class LvLWebChromeTest extends AppTest {

    /**
     * Minimal params for opening one file of any type, with no capture, title or filename hint.
     */
    private static final WebChromeClient.FileChooserParams ANY_FILE = new WebChromeClient.FileChooserParams() {
        @Override
        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        }

        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[0];
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }
    };

    @Test
    public void fileChooserAnswersThePageOnce() {
        MainActivity activity = start(null);
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowWebView(activity).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();

        // answers::add stands in as the ValueCallback, so every value the page would receive is
        // recorded in order.
        assertTrue(chrome.onShowFileChooser(webView, answers::add, ANY_FILE));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        // A second result for the same chooser is delivered too, yet answers still holds one
        // entry, so the callback is used at most once per chooser.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/2")));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1")}, answers.get(0));

        // A second chooser call is answered through the same intent; cancelling hands the page
        // null and reports the cancel.
        chrome.onShowFileChooser(webView, answers::add, ANY_FILE);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        assertEquals("File upload cancelled.", snackbar(activity));
    }

    @Test
    public void fileChooserThatCannotStartIsReported() {
        MainActivity activity = start(null);
        // checkActivities(true) makes Robolectric throw when nothing resolves the started intent,
        // so onShowFileChooser must return false and show the error snackbar.
        shadowOf(activity.getApplication()).checkActivities(true);

        assertFalse(shadowWebView(activity).getWebChromeClient().onShowFileChooser(webView(activity), uris -> { }, ANY_FILE));
        assertEquals("The file chooser could not be opened.", snackbar(activity));
    }

    @Test
    public void javaScriptDialogsAnswerThePage() {
        MainActivity activity = start(null);
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowWebView(activity).getWebChromeClient();

        // A JsPromptResult with a no-op receiver also serves as the alert's JsResult, and it
        // records whether confirm or cancel was called.
        JsPromptResult alert = new JsPromptResult(result -> { });
        assertTrue(chrome.onJsAlert(webView, "", "Saved", alert));
        assertEquals("Saved", snackbar(activity));
        // getResult is already true, so the alert was confirmed at once without waiting for a
        // dialog.
        assertTrue(alert.getResult());

        JsPromptResult ok = new JsPromptResult(result -> { });
        chrome.onJsConfirm(webView, "", "Delete?", ok);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ok.getResult());
        JsPromptResult cancel = new JsPromptResult(result -> { });
        chrome.onJsConfirm(webView, "", "Delete?", cancel);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancel).wasCancelled());
        JsPromptResult back = new JsPromptResult(result -> { });
        chrome.onJsConfirm(webView, "", "Delete?", back);
        // Cancelling the dialog, as the back key would, must cancel the page's result just as the
        // negative button does; idling lets the cancel listener run.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(back).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(result -> { });
        chrome.onJsPrompt(webView, "", "Name?", "", prompt);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.enter_text)).setText("Ada");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ada", prompt.getStringResult());
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
