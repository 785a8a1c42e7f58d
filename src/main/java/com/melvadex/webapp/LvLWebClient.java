/*
 * Controls navigation and page state for the WebView. Links to the configured host or its
 * subdomains load in place, and all others are handed to an external app. While pages load, a text
 * view shows the url being fetched. When a page finishes, its url is stored in Pref as the last
 * page unless it is a download, an error page or off-site. The launch screen fades out after the
 * first finished page. A failed main-frame load is replaced by an error page built from an asset
 * template.
 */
package com.melvadex.webapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class LvLWebClient extends WebViewClient {
    private final Context mContext;
    private final String mHostname;
    private final TextView mLoadingView;
    /**
     * True until the first onPageFinished, so the launch screen is hidden only once.
     */
    private boolean mFirstPage = true;

    LvLWebClient(Context c, String hostname, TextView loadingView) {
        mContext = c;
        // This holds a bare host such as "melvadex.com", compared against url hosts.
        mHostname = hostname;
        mLoadingView = loadingView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String hostname = Uri.parse(url).getHost();
        // A host passes only if it equals mHostname or ends with "." + mHostname. For example
        // "shop." + host passes, but a host that only ends with the same letters without the dot
        // does not. A url with no host goes outside the app.
        if (hostname == null || (!hostname.equals(mHostname) && !hostname.endsWith("." + mHostname))) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Snackbar.make(view, mContext.getString(R.string.no_application_to_open, url), Snackbar.LENGTH_LONG).show();
            }
            // Returning true stops the WebView from loading the url itself.
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Shown again because onPageFinished sets it to GONE.
        if (mLoadingView.getVisibility() == View.GONE) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        mLoadingView.setText(mContext.getString(R.string.loading, url));
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Every sub-resource overwrites the text, so it shows the latest url fetched.
        mLoadingView.setText(mContext.getString(R.string.loading, url));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mLoadingView.setVisibility(View.GONE);
        // Error pages made by loadError come from loadData and have urls starting with
        // "data:text/html", so they are excluded. The host check is a plain substring test. The
        // value is written to disk by Pref.saveMain in MainActivity.onPause.
        if (!url.equals(LvLDownload.getLastDownloadUrl()) && !url.startsWith("data:text/html") && url.contains(mHostname)) {
            // Do not save the error url as LAST_URL
            Pref.Data.LAST_URL.raw = url;
        }
        if (mFirstPage) {
            // Hide the launch screen only once, on the first finished page
            mFirstPage = false;
            // The launch views are looked up in the activity and may be missing, hence the null
            // checks.
            View appVersion = ((Activity) mContext).findViewById(R.id.appVersion);
            if (appVersion != null)
                appVersion.setVisibility(View.GONE);
            final View launchBackground = ((Activity) mContext).findViewById(R.id.launchBackground);
            if (launchBackground != null) {
                // Fades from fully opaque to transparent over 500 ms, then sets GONE so the view
                // no longer covers the WebView.
                launchBackground.setAlpha(1f);
                launchBackground.animate()
                        .alpha(0f)
                        .setDuration(500)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                launchBackground.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                super.onAnimationCancel(animation);
                            }
                        });
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This older callback stops the load and shows the error page for any failure it reports.
        view.stopLoading();
        loadError(view, errorCode, description, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Here only main-frame failures on M and later are replaced by the error page.
        // Sub-resource failures and older versions keep the default handling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || request.isForMainFrame()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                view.stopLoading();
                loadError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            } else {
                super.onReceivedError(view, request, error);
            }
        } else {
            super.onReceivedError(view, request, error);
        }
    }

    /**
     * Builds the error page from assets/error.html by filling in the failing url and the
     * description.
     */
    private void loadError(WebView view, int errorCode, String description, String failingUrl) {
        // Ignore download failure
        if (errorCode == WebViewClient.ERROR_UNKNOWN && failingUrl.equals(LvLDownload.getLastDownloadUrl())) {
            return;
        }

        // After a full read, error holds the whole template. It is null only if an IOException
        // happens after the read loop ends but before the buffer is copied back. In that case the
        // fail-safe asset is loaded instead.
        String error = "";
        StringBuilder buf = new StringBuilder();
        try {
            InputStream is = this.mContext.getResources().getAssets().open("error.html");
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            // Lines are joined without separators, so the template's line breaks are dropped.
            while ((error = in.readLine()) != null) {
                buf.append(error);
            }
            in.close();
            is.close();
            error = buf.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (error != null) {
            // Both placeholders are replaced with the given text exactly as it is.
            error = error.replace("#URL#", failingUrl);
            error = error.replace("#DESCRIPTION#", description);
            // The page is sent as base64, so characters such as '#' and '%' in the HTML are not
            // read as url syntax. The resulting "data:text/html" url is what onPageFinished and
            // the back key check look for.
            view.loadData(Base64.encodeToString(error.getBytes(), Base64.NO_PADDING), "text/html", "base64");
        } else {
            view.loadUrl("file:///android_asset/error_fail_safe.html");
        }
    }
}
