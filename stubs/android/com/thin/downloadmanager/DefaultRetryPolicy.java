/*
 * Replacement for the thin downloadmanager library (com.thin.downloadmanager), which no registry
 * here serves: how often a failed download is tried again.
 */
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
    private static final int DEFAULT_MAX_RETRIES = 1;

    public int getMaxRetries() {
        return DEFAULT_MAX_RETRIES;
    }
}
