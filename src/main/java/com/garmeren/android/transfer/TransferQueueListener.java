package com.garmeren.android.transfer;

/**
 * Results of the uploads queued with TransferMgr.enqueue, delivered on the main thread: one
 * onSuccess or onFailure per queued file, and onProgress(finished, queued) after each of them.
 */
public interface TransferQueueListener {

    void onSuccess(String bucket, String localPath, String key, Long id);

    void onProgress(int current, int total);

    void onFailure();
}
