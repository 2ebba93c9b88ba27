// Stand-in for the media-for-mobile (org.m4m) video compressor: it copies the file as it is instead of re-encoding it at the bitrate.
package org.m4m;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the video at setPath's source to its target. startCompress blocks; the listener hears the
 * progress in percent and then the result with the video's duration in milliseconds (0 if unknown).
 */
public class CompressWrapper {
    private int bitrate;
    private String srcPath;
    private String dstPath;
    private onProgressListener listener;

    public CompressWrapper(Context context) {
    }

    /**
     * The bitrate is stored but never read: startCompress copies the source byte for byte, so the
     * output keeps the source's own bitrate and size, unlike the org.m4m compressor, which
     * re-encodes the video at the bitrate set here.
     */
    public void setBitrate(int kbps) {
        this.bitrate = kbps;
    }

    public void setPath(String srcPath, String dstPath) {
        this.srcPath = srcPath;
        this.dstPath = dstPath;
    }

    public void setOnProgressListener(onProgressListener listener) {
        this.listener = listener;
    }

    public void startCompress() {
        boolean ok = false;
        File src = new File(srcPath);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dstPath);
            byte[] buffer = new byte[64 * 1024];
            long total = Math.max(1, src.length());
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null) {
                    listener.onProgress((int) (done * 100 / total));
                }
            }
            ok = true;
        } catch (IOException e) {
            ok = false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
        if (listener != null) {
            listener.onCompleted(ok, ok ? duration(dstPath) : 0);
        }
    }

    private static int duration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Integer.parseInt(value);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public interface onProgressListener {
        void onProgress(int percent);

        void onCompleted(boolean result, int duration);
    }
}
