/*
 * Connects the WebView's page-level UI to the hosting activity. For a file input it launches the
 * system picker with INPUT_FILE_REQUEST_CODE and keeps the WebView's callback.
 * MainActivity.onActivityResult then passes the picked uri, or null, to onUploadResult, which
 * answers the callback once and forgets it. JavaScript alerts become snackbars, and confirm and
 * prompt become dialogs in which every way of closing resolves the JsResult, so the script is
 * never left waiting.
 */
package com.melvadex.webapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

class LvLWebChrome extends WebChromeClient {

    /**
     * MainActivity compares incoming activity results with this code to send them back here.
     */
    final static int INPUT_FILE_REQUEST_CODE = 1;
    private final Activity mActivity;
    /**
     * The pending chooser callback, set by onShowFileChooser and cleared by onUploadResult. It is
     * null when no chooser is waiting.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    LvLWebChrome(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Stored before the picker starts so the later activity result has something to answer.
        mFilePathCallback = filePathCallback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Intent intent = fileChooserParams.createIntent();
                mActivity.startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);
                // Returning true promises the WebView that the callback will be called. Returning
                // false leaves the chooser to the WebView.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Snackbar.make(webView, R.string.upload_request_failed, Snackbar.LENGTH_LONG).show();
            }
        } else {
            Snackbar.make(webView, R.string.upload_request_unsupported, Snackbar.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * A null argument cancels the file input. The callback is cleared after use so a second result
     * cannot answer it again, and with no pending callback the call does nothing.
     */
    void onUploadResult(String fileChosen) {
        if (mFilePathCallback != null) {
            if (fileChosen == null) {
                mFilePathCallback.onReceiveValue(null);
            } else {
                // Only one uri is ever passed back, as a one-element array.
                Uri[] results = new Uri[]{Uri.parse(fileChosen)};
                mFilePathCallback.onReceiveValue(results);
            }
            mFilePathCallback = null;
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The alert does not block: the result is confirmed at once, so the script goes on while
        // the snackbar shows.
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // OK confirms and Cancel cancels. Because the dialog is cancelable, a back press or a tap
        // outside goes through the cancel listener and also cancels the result.
        new AlertDialog.Builder(view.getContext())
                .setTitle("")
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create()
                .show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        LayoutInflater li = LayoutInflater.from(view.getContext());
        // Inflated with no parent because the dialog supplies the container through setView.
        View p = li.inflate(R.layout.js_prompt, null);
        final EditText editText = p.findViewById(R.id.enter_text);
        new AlertDialog.Builder(view.getContext())
                .setTitle("")
                .setMessage(message)
                .setCancelable(true)
                .setView(p)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text becomes the value that the script's prompt call returns.
                        result.confirm(editText.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .create()
                .show();
        return true;
    }
}
