package com.obvalin.plugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.obvalin.listener.OnDownloadListener;
import com.obvalin.utility.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a remote file available locally. The request starts as soon as the helper is created:
 * - a non-empty file already at savePath is used as it is;
 * - an input path naming an existing local file is used as it is;
 * - otherwise the input URL is downloaded to savePath on a background thread, after
 * onDownloadStartListener.
 * The result (onDownloadComplete or onDownloadFailed) is delivered on the main thread.
 */
public class DownloadHelper {

    private static final String TAG = DownloadHelper.class.getName();
    private static final int TIMEOUT_MS = 30000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DownloadHelper(Activity activity, final String inputPath, final String savePath, final OnDownloadListener listener) {
        if (savePath != null) {
            File saved = new File(savePath);
            if (saved.isFile() && saved.length() > 0) {
                deliverComplete(listener, saved);
                return;
            }
        }
        if (inputPath == null || inputPath.trim().isEmpty()) {
            deliverFailed(listener);
            return;
        }
        File local = new File(inputPath);
        if (local.isFile()) {
            deliverComplete(listener, local);
            return;
        }
        if (savePath == null || !(inputPath.startsWith("http://") || inputPath.startsWith("https://"))) {
            deliverFailed(listener);
            return;
        }

        listener.onDownloadStartListener();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = download(inputPath, new File(savePath));
                if (file != null) {
                    deliverComplete(listener, file);
                } else {
                    deliverFailed(listener);
                }
            }
        }, "DownloadHelper").start();
    }

    /**
     * Downloads into a temporary file beside the target and renames it once complete, so a broken
     * download never leaves a partial file at savePath. Returns null on failure.
     */
    private File download(String url, File target) {
        HttpURLConnection connection = null;
        File temp = new File(target.getAbsolutePath() + ".part");
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.connect();
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (target.exists() && !target.delete()) {
                throw new IOException("Cannot replace " + target);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot rename to " + target);
            }
            return target;
        } catch (Exception e) {
            Log.e(TAG, "Download failed: " + e.getMessage());
            temp.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void deliverComplete(final OnDownloadListener listener, final File file) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadComplete(file);
            }
        });
    }

    private void deliverFailed(final OnDownloadListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDownloadFailed();
            }
        });
    }
}
