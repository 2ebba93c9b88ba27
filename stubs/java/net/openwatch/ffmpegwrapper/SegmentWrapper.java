// Stand-in for the native HLS segmenter (ffmpeg) behind net.openwatch.ffmpegwrapper: it splits the file's bytes into pieces instead of cutting the video at key frames.
package net.openwatch.ffmpegwrapper;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Cuts a video file into segments of about setDuration() seconds next to the playlist:
 * "<name>-.m3u8" gets the segments "<name>-0.ts", "<name>-1.ts", ... and a closed VOD playlist.
 * cutSegment blocks; the listener hears the progress and the result on the calling thread.
 */
public class SegmentWrapper {
    private static final int PIECE_WITHOUT_DURATION = 512 * 1024;

    private int duration = 10;
    private onProgressListener listener;

    public void setDuration(int seconds) {
        this.duration = Math.max(1, seconds);
    }

    public void setOnProgressListener(onProgressListener listener) {
        this.listener = listener;
    }

    public void cutSegment(String srcPath, String m3u8Path) {
        File src = new File(srcPath);
        File m3u8 = new File(m3u8Path);
        boolean ok = src.isFile() && src.length() > 0;
        if (ok) {
            long mediaMs = mediaDuration(srcPath);
            int count;
            if (mediaMs > 0) {
                count = (int) Math.max(1, (mediaMs + duration * 1000L - 1) / (duration * 1000L));
            } else {
                count = (int) Math.max(1, (src.length() + PIECE_WITHOUT_DURATION - 1) / PIECE_WITHOUT_DURATION);
            }
            double pieceSeconds = mediaMs > 0 ? mediaMs / 1000.0 / count : duration;
            String base = m3u8.getName().endsWith(".m3u8") ? m3u8.getName().substring(0, m3u8.getName().length() - 5) : m3u8.getName();
            if (!base.endsWith("-")) {
                base += "-";
            }
            long pieceBytes = (src.length() + count - 1) / count;
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                    + (int) Math.ceil(pieceSeconds) + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
            InputStream in = null;
            try {
                in = new FileInputStream(src);
                byte[] buffer = new byte[8192];
                for (int i = 0; i < count; i++) {
                    // Each .ts file is a raw slice of the source's bytes in whatever container the
                    // source uses, not the MPEG-TS stream that ffmpeg's segmenter remuxes into.
                    String name = base + i + ".ts";
                    OutputStream out = new FileOutputStream(new File(m3u8.getParentFile(), name));
                    long left = pieceBytes;
                    int n;
                    while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                        out.write(buffer, 0, n);
                        left -= n;
                    }
                    out.close();
                    playlist.append(String.format(java.util.Locale.US, "#EXTINF:%.3f,\n", pieceSeconds)).append(name).append('\n');
                    if (listener != null) {
                        listener.onProgress((i + 1) * 100 / count);
                    }
                }
                playlist.append("#EXT-X-ENDLIST\n");
                OutputStream out = new FileOutputStream(m3u8);
                out.write(playlist.toString().getBytes("UTF-8"));
                out.close();
            } catch (IOException e) {
                ok = false;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        if (listener != null) {
            listener.onCompleted(ok);
        }
    }

    private static long mediaDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Long.parseLong(value);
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
        void onProgress(int progress);

        void onCompleted(boolean result);
    }
}
