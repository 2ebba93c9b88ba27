package com.garmeren.android.transfer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garmeren.android.utils.CLog;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads files to the storage that TransferConfig names. Each file is sent with an HTTP PUT of
 * its raw bytes to "http://" + domain + "/" + key, and the storage serves it back at that same
 * address, which is the URL the callers build from TransferConfig.get().getS3Domain() and the key.
 * The domain is TransferConfig's s3Domain unless the constructor is given another one (profile
 * faces go to profileDomain). Listeners are called on the main thread.
 */
public class TransferMgr {
    private static final String TAG = "TransferMgr";

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    private static final AtomicLong UPLOAD_IDS = new AtomicLong(0);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String domain;
    private TransferQueueListener queueListener;
    private final AtomicInteger queued = new AtomicInteger(0);
    private final AtomicInteger finished = new AtomicInteger(0);
    private volatile boolean cancelled;

    public TransferMgr(Context context) {
        this(context, null);
    }

    public TransferMgr(Context context, String domain) {
        this.domain = !TextUtils.isEmpty(domain) ? domain : TransferConfig.get().getS3Domain();
    }

    /**
     * The storage is the backend stand-in, which serves its files without signatures, so a URL
     * needs no signing and is returned as it is.
     */
    public static String signUrl(String url) {
        return url;
    }

    /**
     * Sends localPath under key; the listener hears onSuccess(id, localPath, key) or onFailure(id).
     */
    public void upload(final String key, final String localPath, final TransferUploadListener listener) {
        final Long id = UPLOAD_IDS.incrementAndGet();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final boolean ok = put(key, localPath);
                if (listener == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            listener.onSuccess(id, localPath, key);
                        } else {
                            listener.onFailure(id);
                        }
                    }
                });
            }
        });
    }

    public void setQueueListener(TransferQueueListener listener) {
        this.queueListener = listener;
    }

    /**
     * Drops what enqueue has queued and not yet started, and what is enqueued after; an upload
     * already under way ends, without retries.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Queues localPath for upload under key. id is handed back in the listener's onSuccess;
     * retries is how many more times a failed upload is tried before onFailure.
     */
    public void enqueue(final Long id, final String key, final String localPath, final int retries) {
        queued.incrementAndGet();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                boolean ok = put(key, localPath);
                for (int i = 0; !ok && !cancelled && i < retries; i++) {
                    ok = put(key, localPath);
                }
                final boolean result = ok;
                final int done = finished.incrementAndGet();
                final int total = queued.get();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TransferQueueListener listener = queueListener;
                        if (listener == null) {
                            return;
                        }
                        if (result) {
                            listener.onSuccess(domain, localPath, key, id);
                        } else {
                            listener.onFailure();
                        }
                        listener.onProgress(done, total);
                    }
                });
            }
        });
    }

    private boolean put(String key, String localPath) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(localPath)) {
            return false;
        }
        File file = new File(localPath);
        if (!file.isFile()) {
            CLog.e(TAG, "No file to upload: " + localPath);
            return false;
        }
        HttpUrl url = uploadUrl(key);
        if (url == null) {
            CLog.e(TAG, "Bad upload address: " + domain + " / " + key);
            return false;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        RequestBody body = RequestBody.create(
                MediaType.parse(type != null ? type : "application/octet-stream"), file);
        Request request = new Request.Builder().url(url).put(body).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            CLog.i(TAG, "Upload " + url + " : " + response.code());
            return response.isSuccessful();
        } catch (IOException e) {
            CLog.e(TAG, "Upload " + url + " failed: " + e);
            return false;
        }
    }

    private HttpUrl uploadUrl(String key) {
        String base = domain == null ? "" : domain;
        if (!base.contains("://")) {
            base = "http://" + base;
        }
        HttpUrl url = HttpUrl.parse(base);
        if (url == null) {
            return null;
        }
        HttpUrl.Builder builder = url.newBuilder();
        // drop the empty segment a trailing slash leaves, so the key follows the domain's path
        if (url.pathSegments().size() > 0 && url.pathSegments().get(url.pathSegments().size() - 1).isEmpty()) {
            builder.removePathSegment(url.pathSegments().size() - 1);
        }
        for (String segment : key.split("/")) {
            if (!segment.isEmpty()) {
                builder.addPathSegment(segment);
            }
        }
        return builder.build();
    }
}
