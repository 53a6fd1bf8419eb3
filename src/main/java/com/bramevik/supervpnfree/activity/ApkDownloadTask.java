/*
 * Runs on its own thread: it streams the file at the given URL into a fixed cache file, then
 * switches to the UI thread to either toast a failure or launch the system package installer on a
 * content URI. Every run writes to the same cache file, so a later download replaces an earlier
 * one. The activity is held for the whole download and is used for the cache dir, the URI and the
 * UI-thread callback.
 */
package com.bramevik.supervpnfree.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.free.vpn.unblock.anyproxy.fastovpn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import lib.vpn.core.util.LogUtil;

/** Downloads the new version's apk into the cache and opens the installer. */
public class ApkDownloadTask extends Thread {
    private final Activity activity;
    private final String url;

    public ApkDownloadTask(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        File file = new File(activity.getCacheDir(), "update.apk");
        boolean ok = false;
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            // read returns -1 at end of stream; the loop also stops on a zero-byte read.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // Set only after the whole body is copied; any exception on open, read or write leaves
            // it false.
            ok = true;
        } catch (Exception e) {
            LogUtil.log("download " + url + ": " + e);
        }
        final boolean downloaded = ok;
        // The authority is the package name plus ".files" and must match a FileProvider that
        // covers the cache dir; the installer gets this content URI rather than a file path.
        final Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!downloaded) {
                    Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI; the new-task flag starts
                // the installer in its own task.
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(install);
            }
        });
    }
}
