/*
 * Downloads chat videos into a per-group folder, either as a single file or as an HLS playlist
 * plus its segments, and notifies a listener once a chat's media is fully on disk. Each chat gets
 * a DownloadTask: preExecute resolves the source URL through YouTube extraction or URL signing,
 * execute submits a DownloadRunnable to a shared three-thread pool, and the runnable reports back
 * through postExecute. Playlist tasks first fetch the .m3u8, then start one runnable per listed
 * segment and count results until all have reported. Failed tasks re-enter preExecute, and each
 * task keeps one attempt counter.
 */
package com.garmeren.android.ccdn;

import android.content.Context;
import android.text.TextUtils;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoDownloader {
    private final static String TAG = "VideoDownloader";
    private Context mContext;
    private File webFolder;
    /**
     * Shared by every task, so at most three files download at once; postExecute and the listener
     * therefore run on these pool threads in most paths.
     */
    private ExecutorService downloadPool = Executors.newFixedThreadPool(3);

    public interface OnDownloadedListener {
        void onDownloaded(Chat chat);
    }

    /**
     * May be null; each call site checks it before invoking it.
     */
    private OnDownloadedListener onDownloadedListener;


    public VideoDownloader(Context context, File folder, OnDownloadedListener listener) {
        mContext = context;
        webFolder = folder;
        onDownloadedListener = listener;
    }

    /**
     * Returns at once, because each chat only starts its own asynchronous task; a null or empty
     * list starts nothing.
     */
    public void download(List<Chat> list) {
        if (list != null && list.size() > 0) {
            for (Chat chat : list) {
                download(chat);
            }
        }
    }

    public void download(Chat chat) {
        DownloadTask task = createTask(chat);
        task.preExecute();
    }

    /**
     * Chosen by the page URL, not the signed one: "…/live/index.m3u8" gets a playlist task, and
     * anything else, such as "…/clip.mp4", gets a single-file task.
     */
    private DownloadTask createTask(Chat chat) {
        if (chat.PageUrl.endsWith(".m3u8")) {
            return new DownloadM3u8Task(chat);
        } else {
            return new DownloadVideoTask(chat);
        }
    }

    private class DownloadRunnable implements Runnable {
        private DownloadTask task;
        private String url;
        private String path;

        public DownloadRunnable(DownloadTask task, String url, String path) {
            this.task = task;
            this.url = url;
            this.path = path;
        }

        @Override
        public void run() {
            CLog.i(TAG, "Donwload " + url + " in thread");
            boolean ret;
            File file = new File(path);
            // An existing file counts as a success without network access, so a retried playlist
            // re-reports segments already saved and only fetches the missing ones.
            if (file.exists()) {
                ret = true;
                CLog.i(TAG, "Donwload " + url + " no need");
            } else {
                CLog.i(TAG, "Donwload " + url + " ing");
                ret = FileUtil.downloadBinary(url, path);
            }
            // Runs on the pool thread after the file is written or the download has failed.
            task.postExecute(ret, path);
        }
    }

    public class DownloadM3u8Task extends DownloadTask {
        /**
         * Segment names from the last parsed playlist; successCount and failCount tally their
         * results and are only touched inside the synchronized postExecute.
         */
        private List<String> fileNameList = new ArrayList<>();
        private int successCount = 0;
        private int failCount = 0;


        public DownloadM3u8Task(Chat chat) {
            super(chat);
        }

        @Override
        protected void execute() {
            File localFile = new File(itemFolder, chat.ID + ".m3u8");
            // A playlist saved by an earlier attempt is reused, so postExecute runs here on the
            // calling thread instead of on the pool.
            if (localFile.exists()) {
                CLog.i(TAG, "Donwload " + chat.ID + ".m3u8 exist");
                postExecute(true, localFile.getAbsolutePath());
            } else {
                downloadPool.submit(new DownloadRunnable(this, mainUrl, localFile.getAbsolutePath()));
            }
        }

        private void secondExecute(String url, String path) {
            downloadPool.submit(new DownloadRunnable(this, url, path));
        }

        @Override
        protected synchronized void postExecute(boolean ret, String path) {
            if (ret) {
                if (path.endsWith(".m3u8")) {
                    CLog.i(TAG, "Donwload " + chat.ID + ".m3u8 success");
                    fileNameList = FileUtil.fetchSegmentInM3u8(new File(path));
                    // Counters restart for each parsed playlist, since a retry parses it again and
                    // resubmits every segment.
                    successCount = 0;
                    failCount = 0;
                    String preUrl = mainUrl.substring(0, mainUrl.lastIndexOf("/") + 1);
                    for (String fileName : fileNameList) {
                        String url = preUrl + fileName;
                        File itemFile = new File(itemFolder, fileName);
                        // A name that resolves outside itemFolder, such as "../x.ts", is not
                        // fetched and counts as a failure, which later leads to a retry.
                        if (!isInFolder(itemFolder, itemFile)) {
                            CLog.i(TAG, "Donwload " + fileName + " skipped");
                            failCount++;
                            continue;
                        }
                        secondExecute(url, itemFile.getAbsolutePath());
                    }
                    // Skipped segments start no download that would later call handleResult. If
                    // every segment was skipped or none is listed, the result has to be checked here.
                    if (failCount > 0 || fileNameList.isEmpty()) {
                        handleResult();
                    }
                } else {
                    CLog.i(TAG, "Donwload " + path + " success");
                    successCount++;
                    handleResult();
                }
            } else {
                CLog.i(TAG, "Donwload " + path + " failed");
                // A failed playlist has no segments to count, so it goes straight to retry.
                if (path.endsWith(".m3u8")) {
                    retry();
                } else {
                    failCount++;
                    handleResult();
                }
            }
        }

        /**
         * The trailing separator keeps a sibling folder such as "/web/123/" from matching the base
         * "/web/12/"; a canonical-path error is treated as outside.
         */
        private boolean isInFolder(File folder, File file) {
            try {
                String base = folder.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        private void handleResult() {
            // Waits until every listed segment has reported: with 4 segments, 3 successes and no
            // failures do nothing, and the fourth report then either notifies the listener or
            // retries if any segment failed.
            if ((successCount + failCount) >= fileNameList.size()) {
                if (failCount == 0) {
                    CLog.i(TAG, "Donwload " + mainUrl + " success");
                    if (onDownloadedListener != null) {
                        onDownloadedListener.onDownloaded(chat);
                    }
                } else {
                    retry();
                }
            }
        }

        /**
         * Shares count with the playlist step; since count starts at 0, a task gets three
         * attempts, after which it stops without calling the listener.
         */
        private void retry() {
            count++;
            if (count < 3) {
                CLog.i(TAG, "Donwload " + mainUrl + " retry");
                preExecute();
            }
        }
    }

    public class DownloadVideoTask extends DownloadTask {

        public DownloadVideoTask(Chat chat) {
            super(chat);
        }

        @Override
        protected void execute() {
            // Always targets <ID>.mp4 in itemFolder; the runnable reports an existing file there
            // as a success.
            File localFile = new File(itemFolder, chat.ID + ".mp4");
            downloadPool.submit(new DownloadRunnable(this, mainUrl, localFile.getAbsolutePath()));
        }

        @Override
        protected void postExecute(boolean ret, String path) {
            if (ret) {
                CLog.i(TAG, "Donwload " + mainUrl + " success");
                if (onDownloadedListener != null) {
                    onDownloadedListener.onDownloaded(chat);
                }
            } else {
                // The third failure sets count to 3 and ends the task without notifying the
                // listener.
                count++;
                if (count < 3) {
                    CLog.i(TAG, "Donwload " + mainUrl + " and retry " + count);
                    preExecute();
                }
            }
        }

    }

    /**
     * Base for both task kinds; it holds the resolved URL and the attempt count, so retries
     * through preExecute reuse them.
     */
    public abstract class DownloadTask {
        public String mainUrl;
        public File itemFolder;
        protected Chat chat;
        /**
         * Number of failed attempts so far; subclasses stop retrying once it reaches 3.
         */
        public int count = 0;

        public DownloadTask(Chat chat) {
            this.chat = chat;
            // One subfolder per group ID under the web folder; mkdir creates only this last level
            // and does nothing if it already exists.
            itemFolder = new File(webFolder, "" + AppConfiguration.get().GID);
            itemFolder.mkdir();
        }

        protected void preExecute() {
            // Once resolved, mainUrl is reused, so retries skip YouTube extraction and re-signing.
            if (!TextUtils.isEmpty(mainUrl)) {
                execute();
                return;
            }
            if (chat.PageUrl.contains("://youtu.be/") || chat.PageUrl.contains("youtube.com/watch?v=")) {
                YoutubeUtil.extractUrl(mContext, chat.PageUrl, new BaseCallback() {
                    @Override
                    public void callback() {
                        // On any other result nothing is scheduled, so a failed extraction ends
                        // the task with no retry or callback.
                        if (this.ret == 1) {
                            DownloadTask.this.mainUrl = this.result;
                            CLog.i(TAG, "Start download : " + DownloadTask.this.mainUrl);
                            DownloadTask.this.execute();
                        }
                    }
                });
            } else {
                // Other URLs are signed before download, and segment prefixes are later derived
                // from this signed URL.
                mainUrl = TransferMgr.signUrl(chat.PageUrl);
                CLog.i(TAG, "Start download : " + mainUrl);
                execute();
            }
        }

        protected abstract void execute();

        protected abstract void postExecute(boolean ret, String path);

    }

}
