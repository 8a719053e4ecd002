/*
 * Replacement for the thin downloadmanager library (com.thin.downloadmanager), which no registry
 * here serves. The transfer is handed to OkHttp on a pool of threads, higher priorities first; the
 * listener hears of progress, completion and failure on the main thread.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ThinDownloadManager {
    public static final int STATUS_RUNNING = 8;
    public static final int STATUS_NOT_FOUND = 64;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, DownloadRequest> queued = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();
    private final ThreadPoolExecutor executor;

    public ThinDownloadManager(int threadPoolSize) {
        executor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<>());
    }

    public int add(DownloadRequest request) {
        request.setDownloadId(lastId.incrementAndGet());
        queued.put(request.getDownloadId(), request);
        executor.execute(new Download(request));
        return request.getDownloadId();
    }

    /**
     * Any request still in the map answers STATUS_RUNNING in this stub, even while it is only
     * waiting in the executor's queue, and any finished, failed or unknown id answers
     * STATUS_NOT_FOUND; the library's query instead reports the request's own current state, such
     * as pending, started, connecting or running.
     */
    public int query(int downloadId) {
        return queued.containsKey(downloadId) ? STATUS_RUNNING : STATUS_NOT_FOUND;
    }

    public void release() {
        executor.shutdownNow();
        queued.clear();
    }

    private class Download implements Runnable, Comparable<Download> {
        private final DownloadRequest request;

        Download(DownloadRequest request) {
            this.request = request;
        }

        @Override
        public int compareTo(Download other) {
            return other.request.getPriority().compareTo(request.getPriority());
        }

        @Override
        public void run() {
            int tries = 0;
            while (true) {
                try {
                    transfer();
                    finish(() -> request.getStatusListener().onDownloadComplete(request));
                    return;
                } catch (HttpError e) {
                    finish(() -> request.getStatusListener().onDownloadFailed(request, e.code, e.getMessage()));
                    return;
                } catch (IOException e) {
                    if (tries++ >= request.getRetryPolicy().getMaxRetries()) {
                        finish(() -> request.getStatusListener().onDownloadFailed(request, 0, e.toString()));
                        return;
                    }
                }
            }
        }

        private void transfer() throws IOException {
            File destination = new File(request.getDestinationURI().getPath());
            long present = request.isResumable() && destination.exists() ? destination.length() : 0;
            Request.Builder http = new Request.Builder().url(request.getUri().toString());
            if (present > 0) {
                http.header("Range", "bytes=" + present + "-");
            }
            try (Response response = client.newCall(http.build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new HttpError(response.code(), response.message());
                }
                boolean append = response.code() == 206;
                long done = append ? present : 0;
                long length = response.body().contentLength();
                long total = length < 0 ? -1 : done + length;
                int lastProgress = -1;
                byte[] buffer = new byte[8192];
                try (InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(destination, append)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            long downloaded = done;
                            mainHandler.post(() -> request.getStatusListener()
                                    .onProgress(request, total, downloaded, progress));
                        }
                    }
                }
            }
        }

        private void finish(Runnable report) {
            queued.remove(request.getDownloadId());
            mainHandler.post(report);
        }
    }

    private static class HttpError extends IOException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
