/*
 * Runs the download on its own thread because onStartCommand is called on the main thread. It
 * streams the file into update.apk, replacing any earlier copy, then opens it through a content
 * URI from the app's file provider. The service stops itself after either a download error or the
 * installer start.
 */
package com.app.devlib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.FileProvider;

import com.elvishew.xlog.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the update given by the "url" extra into the app's files and opens the package
 * installer on it.
 */
public class VersionUpgradeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: returning null means clients cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent.getStringExtra("url");
        new Thread(() -> {
            File file = new File(getFilesDir(), "update.apk");
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } catch (IOException e) {
                XLog.e("download update failure, url->" + url, e);
                // Passing startId stops the service only if no later start request has arrived
                // meanwhile.
                stopSelf(startId);
                return;
            }
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file),
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
            stopSelf(startId);
        }).start();
        // If the process is killed, the download is not restarted.
        return START_NOT_STICKY;
    }
}
