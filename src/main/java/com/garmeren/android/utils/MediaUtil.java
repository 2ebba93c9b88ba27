package com.garmeren.android.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Reads a video's first frame and its metadata (MediaMetadataRetriever keys, e.g. 9 =
 * METADATA_KEY_DURATION in ms).
 */
public class MediaUtil {
    private static final String TAG = "MediaUtil";

    /** A frame from the start of the video at path, or null when it cannot be read. */
    public static Bitmap getVideoFrameImage(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            CLog.e(TAG, "getVideoFrameImage " + path + ": " + e);
            return null;
        } finally {
            release(retriever);
        }
    }

    /** The metadata value of key as an int, or def when it is missing or not a number. */
    public static int getMediaProperty(String path, int key, int def) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(key);
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return def;
        } finally {
            release(retriever);
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
