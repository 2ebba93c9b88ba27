package com.garmeren.android.transfer;

/**
 * Result of one TransferMgr.upload, delivered on the main thread. id is the upload's number,
 * localPath the file that was sent and key the storage key it was stored under.
 */
public interface TransferUploadListener {

    void onSuccess(Long id, String localPath, String key);

    void onFailure(Long id);
}
