/*
 * Starts file downloads that the WebView hands over. Each call stores its url in a static field,
 * and LvLWebClient reads that field so the url is not saved as the last page and an ERROR_UNKNOWN
 * failure for it is ignored. If storage permission is missing, the code asks for it and returns
 * without enqueuing, so the user has to start the download again. Otherwise it works out a file
 * name, a target folder and a MIME type, and hands the request to the system DownloadManager.
 */
package com.melvadex.webapp;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.google.android.material.snackbar.Snackbar;

class LvLDownload implements DownloadListener {

    private static final String DOWNLOAD_TITLE = "..::LvL : ";
    private static final String DOWNLOAD_DESCRIPTION = "..::LvL download";
    private static final String DOWNLOAD_AMEND_DIR = "/lvl";
    /**
     * Static, so it is shared by every instance. It is written before the permission check, so a
     * download that was refused still counts as the last one.
     */
    private static String mLastUrl;
    private final Context mContext;
    private DownloadManager mDownloadManager;

    LvLDownload(Context c) {
        mContext = c;
    }

    static String getLastDownloadUrl() {
        return mLastUrl;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String mimetype, String fileDisposition, long contentLength) {
        mLastUrl = url;
        // The permission answer comes back through MainActivity.onRequestPermissionsResult to
        // RequestPermission.requestGranted, which only shows a message.
        if (!RequestPermission.hasBeenGranted(mContext, WRITE_EXTERNAL_STORAGE)) {
            RequestPermission.request((Activity) mContext, WRITE_EXTERNAL_STORAGE, R.string.permission_download_ask, RequestPermission.DOWNLOAD);
        } else {
            String fileName;
            // When the disposition carries a name, only the disposition is used and the url is
            // passed as null.
            if (fileDisposition != null && fileDisposition.contains("filename=")) {
                // File name GIVEN
                fileName = URLUtil.guessFileName(null, fileDisposition, null);
            } else {
                // Does the url contains the file name, is not guaranteed but check anyways
                fileName = URLUtil.guessFileName(url, fileDisposition, mimetype);
            }

            String dir = Environment.DIRECTORY_DOWNLOADS;
            // Before Q the file goes into a subfolder, for example "Download" + "/lvl" gives
            // "Download/lvl". From Q on it goes straight into the public downloads folder.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                dir += DOWNLOAD_AMEND_DIR;
            }

            // mContext must be an Activity whose layout holds R.id.webView, or this cast fails.
            Snackbar.make(((Activity) mContext).findViewById(R.id.webView), mContext.getString(R.string.download_started, fileName), Snackbar.LENGTH_LONG).show();
            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(DOWNLOAD_TITLE + fileName);
            request.setDescription(DOWNLOAD_DESCRIPTION);
            // The extension is taken from the chosen file name, not the url. For example
            // "report.pdf" gives "pdf", which maps to "application/pdf".
            String fileNameExtension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            // Without a file name extension, fall back to the given mimetype
            if (fileNameExtension.isEmpty()) {
                request.setMimeType(mimetype);
            } else {
                request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileNameExtension));
            }
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(dir, fileName);
            // The service is looked up once, on the first enqueued download, and then reused.
            if (mDownloadManager == null)
                mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            mDownloadManager.enqueue(request);
        }
    }
}
