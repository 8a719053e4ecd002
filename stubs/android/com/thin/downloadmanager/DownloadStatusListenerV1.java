/*
 * Replacement for the thin downloadmanager library (com.thin.downloadmanager), which no registry
 * here serves: what a download tells its caller, on the main thread.
 */
package com.thin.downloadmanager;

public interface DownloadStatusListenerV1 {
    void onDownloadComplete(DownloadRequest request);

    // errorCode: the HTTP status, or 0 when no answer came
    void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage);

    void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress);
}
