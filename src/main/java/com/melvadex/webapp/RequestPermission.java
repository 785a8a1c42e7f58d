/*
 * Handles runtime permissions: checks whether one is granted, asks for it with an explanatory
 * snackbar when the system advises one, and reports the answer. The DOWNLOAD code links the
 * request made by LvLDownload to requestGranted, which MainActivity calls from
 * onRequestPermissionsResult.
 */
package com.melvadex.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

class RequestPermission {

    static final int DOWNLOAD = 1;

    static boolean hasBeenGranted(Context c, String permission) {
        return ContextCompat.checkSelfPermission(c, permission) == PackageManager.PERMISSION_GRANTED;
    }

    static void request(final Activity a, final String permission, int msgRequestRes, final int resultCode) {
        // The system advises an explanation after an earlier refusal. The permission dialog then
        // opens only after the user taps OK on the indefinite snackbar. Otherwise it opens at
        // once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(a, permission)) {
            Snackbar.make(a.findViewById(R.id.webView), msgRequestRes, Snackbar.LENGTH_INDEFINITE)
                    .setActionTextColor(ContextCompat.getColor(a, R.color.actionColor))
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(a, new String[]{permission}, resultCode);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(a, new String[]{permission}, resultCode);
        }
    }

    static void requestGranted(Activity a, int requestCode, int[] grantResults) {
        // Request codes other than DOWNLOAD are ignored.
        switch (requestCode) {
            case DOWNLOAD:
                // An empty grantResults, from an interrupted request, counts as denied. Only a
                // message is shown, and the download is not restarted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(a.findViewById(R.id.webView), R.string.permission_granted_thanks, Snackbar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(a.findViewById(R.id.webView), R.string.permission_denied, Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }
}
