package com.obvalin.listener;

import java.io.File;

/**
 * Result of a DownloadHelper request.
 */
public interface OnDownloadListener {

    void onDownloadStartListener();

    void onDownloadComplete(File file);

    void onDownloadFailed();
}
