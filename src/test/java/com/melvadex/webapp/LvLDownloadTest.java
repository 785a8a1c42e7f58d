/*
 * Drives MainActivity's download listener and its permission callback through Robolectric, and
 * checks what the user sees. Without WRITE_EXTERNAL_STORAGE, a download either requests the
 * permission under RequestPermission.DOWNLOAD or, when Android wants a rationale, first shows a
 * snackbar whose action makes that request. With the permission granted, each download becomes a
 * DownloadManager request whose file name and MIME type are worked out from the response.
 * Permission results are answered with a snackbar only for the download request code.
 */
package com.melvadex.webapp;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

public class LvLDownloadTest extends AppTest {

    @Test
    public void downloadWithoutPermissionAsksForItWithReasonWhenAndroidWantsOne() {
        MainActivity activity = start(null);
        DownloadListener download = shadowWebView(activity).getDownloadListener();

        // Nothing is granted and no rationale flag is set, so the request goes straight out under
        // the DOWNLOAD code.
        download.onDownloadStart("https://melvadex.com/map.zip", "", "application/zip", null, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertEquals(RequestPermission.DOWNLOAD, asked.requestCode);

        // A fresh activity starts with no last requested permission, which the null check below
        // relies on.
        activity = start(null);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        shadowWebView(activity).getDownloadListener().onDownloadStart("https://melvadex.com/map.zip", "", "application/zip", null, 0);
        assertEquals("Storage permission is needed to save downloads.", snackbar(activity));
        // With a rationale due, the permission is not requested until the user taps the snackbar
        // action.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        activity.findViewById(R.id.snackbar_action).performClick();
        assertEquals(RequestPermission.DOWNLOAD, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void downloadWithPermissionGoesToDownloadManager() {
        MainActivity activity = start(null);
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("zip", "application/zip");
        DownloadListener download = shadowWebView(activity).getDownloadListener();

        // The content-disposition filename wins over the URL, which ends in get?id=7, so the file
        // is saved as report.pdf; its MIME type comes from the pdf extension mapping rather than
        // the given application/octet-stream.
        download.onDownloadStart("https://melvadex.com/get?id=7", "", "application/octet-stream", "attachment; filename=\"report.pdf\"", 10);
        assertEquals("Downloading report.pdf", snackbar(activity));
        // With no content disposition, the name is taken from the URL's last path segment,
        // map.zip.
        download.onDownloadStart("https://melvadex.com/files/map.zip", "", "application/zip", null, 10);

        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        // Both downloads are queued in call order, so index 0 is the report and index 1 is the
        // map.
        assertEquals(2, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest report = shadowOf(manager.getRequest(0));
        assertEquals("https://melvadex.com/get?id=7", report.getUri().toString());
        assertEquals("application/pdf", report.getMimeType());
        assertTrue(report.getDestination().toString().endsWith("/Download/report.pdf"));
        assertTrue(shadowOf(manager.getRequest(1)).getDestination().toString().endsWith("/Download/map.zip"));
    }

    @Test
    public void permissionResultIsReported() {
        MainActivity activity = start(null);
        String[] permissions = {WRITE_EXTERNAL_STORAGE};

        // A request code other than DOWNLOAD is ignored and leaves no snackbar.
        activity.onRequestPermissionsResult(RequestPermission.DOWNLOAD + 1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(snackbar(activity));
        activity.onRequestPermissionsResult(RequestPermission.DOWNLOAD, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted, thank you. Start the download again.", snackbar(activity));
        activity.onRequestPermissionsResult(RequestPermission.DOWNLOAD, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied.", snackbar(activity));
        // An empty results array, as Android sends for an interrupted request, is reported as
        // denied.
        activity.onRequestPermissionsResult(RequestPermission.DOWNLOAD, permissions, new int[0]);
        assertEquals("Permission denied.", snackbar(activity));
    }
}
