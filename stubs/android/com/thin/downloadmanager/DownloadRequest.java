/*
 * Replacement for the thin downloadmanager library (com.thin.downloadmanager), which no registry
 * here serves: one file to fetch from a URI into a destination path.
 */
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {
    public enum Priority { LOW, NORMAL, HIGH }

    private final Uri uri;
    private Uri destinationUri;
    private Priority priority = Priority.NORMAL;
    private DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    private Object downloadContext;
    private boolean resumable;
    private DownloadStatusListenerV1 statusListener;
    private int downloadId;

    /**
     * Any URI is accepted here, null included, unlike the thin downloadmanager library, which
     * throws for a null URI or for a scheme other than http or https.
     */
    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        this.destinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDownloadContext(Object downloadContext) {
        this.downloadContext = downloadContext;
        return this;
    }

    // A resumed download asks only for the bytes the destination lacks
    public DownloadRequest setDownloadResumable(boolean resumable) {
        this.resumable = resumable;
        return this;
    }

    public DownloadRequest setStatusListener(DownloadStatusListenerV1 statusListener) {
        this.statusListener = statusListener;
        return this;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public Uri getDestinationURI() {
        return destinationUri;
    }

    Uri getUri() {
        return uri;
    }

    Priority getPriority() {
        return priority;
    }

    DefaultRetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    boolean isResumable() {
        return resumable;
    }

    DownloadStatusListenerV1 getStatusListener() {
        return statusListener;
    }

    void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }
}
