package com.garmeren.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.MediaUtil;

import io.kickflip.sdk.event.FinishBroadcastEvent;

import net.openwatch.ffmpegwrapper.SegmentWrapper;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * The broadcast engine: a subclass captures the media in short pieces (captureStart/captureStop,
 * handing each finished piece to onPiece), and this class makes them an HLS stream: each piece
 * becomes a segment "<chatId>-<n>.<ext>" in cache/<chatId>/, is added to the live playlist
 * (index.m3u8, uploaded as "<prefix><chatId>-.m3u8") and the replay playlist (vod.m3u8, uploaded as
 * "<prefix><chatId>-vod.m3u8"), and everything is uploaded through the TransferMgr. Every uploaded
 * playlist is reported by OnBroadcastListener.onManifest with its URL. Stopping closes the replay
 * playlist; once the host has stored it (uploadComplete) FinishBroadcastEvent is posted.
 * No RTMP publisher is available, so every stream type is sent as HLS.
 */
public abstract class BroadcastFragment extends Fragment {
    private static final String TAG = "BroadcastFragment";
    /**
     * Where the device has no camera, microphone or screen capture (as on the test host), the
     * recording is read from this file of the "capture" folder.
     */
    public static final String STAND_IN_CAPTURE = "capture.mp4";
    /**
     * Length of a captured piece, in seconds.
     */
    public static final int PIECE_SECONDS = 4;

    /**
     * Takes a piece of the stand-in recording, as the capture would hand it on.
     */
    public interface PieceHandler {
        void handle(File piece, double seconds);
    }

    protected int filter;
    protected int recordMode;
    protected boolean canDownload;
    protected int bitrate;
    protected boolean mute;
    protected OnBroadcastListener listener;
    protected TransferMgr transferMgr;
    private int streamType;
    private String rtmpDomain;
    private String rtmpVhost;

    private boolean recording;
    private boolean stopping;
    private boolean nextStep;
    private boolean needContinue;
    private Long chatId;
    private String keyPrefix;
    private File folder;
    private int segmentIndex;
    private boolean thumbnailSent;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface OnBroadcastListener {
        void onThumbnail(String picPath);

        void onManifest(String vodUrl);

        void onSegment();

        void exeContinue();
    }

    protected void init(int filter, int recordMode, boolean canDownload, OnBroadcastListener listener, TransferMgr transferMgr) {
        this.filter = filter;
        this.recordMode = recordMode;
        this.canDownload = canDownload;
        this.listener = listener;
        this.transferMgr = transferMgr;
    }

    /**
     * Starts the capture; pieces are written into the given folder.
     */
    protected abstract void captureStart(File folder);

    /**
     * Stops the capture; the last piece is handed to onPiece before this returns.
     */
    protected abstract void captureStop();

    public abstract boolean isReady();

    public abstract void changeCameraLens();

    public abstract void applyFilter(int filter);

    public abstract void setMute(boolean mute);

    public abstract void releaseBroadcaster();

    /**
     * 0 camera (or microphone), 1 screen.
     */
    public int getMediaSource() {
        return 0;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setRtmpDomain(String rtmpDomain) {
        this.rtmpDomain = rtmpDomain;
    }

    public void setRtmpVhost(String rtmpVhost) {
        this.rtmpVhost = rtmpVhost;
    }

    public void setMediaType(int filter, int recordMode, boolean canDownload) {
        this.recordMode = recordMode;
        this.canDownload = canDownload;
        applyFilter(filter);
    }

    /**
     * Video bitrate in kbit/s for the pieces recorded from now on.
     */
    public void resetBitrate(int quality) {
        this.bitrate = quality;
    }

    public boolean isRecording() {
        return recording;
    }

    public int getFilter() {
        return filter;
    }

    public int getRecordMode() {
        return recordMode;
    }

    public boolean canDownload() {
        return canDownload;
    }

    public TransferMgr getTransferMgr() {
        return transferMgr;
    }

    /**
     * The coming stop is not the end: the replay playlist stays open for the next step.
     */
    public void setNextStep() {
        nextStep = true;
    }

    /**
     * The coming start continues the chat's playlists already in cache/<chatId>/.
     */
    public void setNeedContinue() {
        needContinue = true;
    }

    public void startBroadcasting(Long chatId, String keyPrefix, String coverPath) {
        if (recording) {
            return;
        }
        Context context = getActivity();
        this.chatId = chatId;
        this.keyPrefix = keyPrefix != null ? keyPrefix : "flash/" + AppConfiguration.get().ACCOUNT_ID + "/";
        folder = new File(FileUtil.getDirectory("cache"), String.valueOf(chatId));
        folder.mkdirs();
        if (needContinue) {
            segmentIndex = FileUtil.fetchSegmentInM3u8(new File(folder, "vod.m3u8")).size();
            if (listener != null) {
                listener.exeContinue();
            }
        } else {
            new File(folder, "index.m3u8").delete();
            new File(folder, "vod.m3u8").delete();
            segmentIndex = 0;
        }
        if (transferMgr == null) {
            transferMgr = new TransferMgr(context);
        }
        transferMgr.setQueueListener(new UploadListener());
        thumbnailSent = false;
        if (!TextUtils.isEmpty(coverPath) && new File(coverPath).isFile()) {
            thumbnailSent = true;
            transferMgr.enqueue(chatId, this.keyPrefix + chatId + ".jpg", coverPath, 1);
        }
        recording = true;
        stopping = false;
        CLog.i(TAG, "start broadcasting chat " + chatId + " (stream type " + streamType + ")");
        captureStart(folder);
    }

    public void stopBroadcasting() {
        if (!recording) {
            if (!stopping && getActivity() != null) {
                // Nothing is being broadcast: stopping means leaving.
                getActivity().finish();
            }
            return;
        }
        recording = false;
        stopping = true;
        captureStop();
        final File vod = new File(folder, "vod.m3u8");
        final boolean last = !nextStep;
        nextStep = false;
        final Long id = chatId;
        final String key = keyPrefix + chatId + "-vod.m3u8";
        // The last piece is added on the main thread; the replay playlist is closed after it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!vod.exists()) {
                    writePlaylistHead(vod);
                }
                if (last) {
                    FileUtil.writeStringToFile("#EXT-X-ENDLIST\n", vod, true);
                }
                transferMgr.enqueue(id, key, vod.getAbsolutePath(), 2);
            }
        });
    }

    /**
     * The host has stored the replay playlist; a stopped broadcast is now finished.
     */
    public void uploadComplete() {
        if (stopping) {
            stopping = false;
            // The host calls this from its network callback; the bus is the UI thread's.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    EventBus.getBus().post(new FinishBroadcastEvent());
                }
            });
        }
    }

    /**
     * The stand-in capture (a device without camera, microphone or screen capture): the whole
     * stand-in recording is cut into pieces of PIECE_SECONDS in the folder, each handed on at once.
     */
    public static void cutStandIn(final File folder, final PieceHandler handler) {
        File source = new File(FileUtil.getDirectory("capture"), STAND_IN_CAPTURE);
        if (!source.isFile()) {
            CLog.e(TAG, "no capture device, and no stand-in recording at " + source);
            return;
        }
        final File playlist = new File(folder, "piece-.m3u8");
        SegmentWrapper wrapper = new SegmentWrapper();
        wrapper.setDuration(PIECE_SECONDS);
        wrapper.setOnProgressListener(new SegmentWrapper.onProgressListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onCompleted(boolean result) {
                if (!result) {
                    return;
                }
                List<String> names = FileUtil.fetchSegmentInM3u8(playlist);
                double seconds = names.isEmpty() ? 0 : (double) FileUtil.statisticDurationTimeInM3u8(playlist) / names.size();
                for (String name : names) {
                    handler.handle(new File(folder, name), seconds > 0 ? seconds : PIECE_SECONDS);
                }
                playlist.delete();
            }
        });
        wrapper.cutSegment(source.getAbsolutePath(), playlist.getAbsolutePath());
    }

    /**
     * Called by the subclass, on any thread, with each finished piece and its length in seconds.
     */
    protected void onPiece(final File piece, final double seconds) {
        if (piece == null || !piece.isFile() || piece.length() == 0) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            addSegment(piece, seconds);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                addSegment(piece, seconds);
            }
        });
    }

    private void addSegment(File piece, double seconds) {
        String ext = FileUtil.getEXT(piece.getName());
        String name = chatId + "-" + segmentIndex++ + (TextUtils.isEmpty(ext) ? ".ts" : ext);
        File segment = new File(folder, name);
        if (!piece.renameTo(segment)) {
            FileUtil.copy(piece, segment);
            piece.delete();
        }
        if (!thumbnailSent && recordMode == 0) {
            Bitmap frame = MediaUtil.getVideoFrameImage(segment.getAbsolutePath());
            File thumb = new File(folder, chatId + ".jpg");
            if (frame != null && FileUtil.saveBitmap(frame, thumb)) {
                thumbnailSent = true;
                transferMgr.enqueue(chatId, keyPrefix + thumb.getName(), thumb.getAbsolutePath(), 1);
            }
        }
        String entry = String.format(Locale.US, "#EXTINF:%.3f,\n%s\n", seconds, name);
        File index = new File(folder, "index.m3u8");
        File vod = new File(folder, "vod.m3u8");
        if (!index.exists()) {
            writePlaylistHead(index);
        }
        if (!vod.exists()) {
            writePlaylistHead(vod);
        }
        FileUtil.writeStringToFile(entry, index, true);
        FileUtil.writeStringToFile(entry, vod, true);
        transferMgr.enqueue(chatId, keyPrefix + name, segment.getAbsolutePath(), 2);
        transferMgr.enqueue(chatId, keyPrefix + chatId + "-.m3u8", index.getAbsolutePath(), 2);
    }

    private static void writePlaylistHead(File playlist) {
        FileUtil.writeStringToFile("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + PIECE_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n", playlist, false);
    }

    /**
     * The file's public address, as the storage serves it back.
     */
    private static String publicUrl(String key) {
        return "http://" + TransferConfig.get().getS3Domain() + "/" + key;
    }

    private class UploadListener implements TransferQueueListener {
        @Override
        public void onSuccess(String bucket, String path, String key, Long id) {
            if (listener == null) {
                return;
            }
            if (key.endsWith(".m3u8")) {
                listener.onManifest(publicUrl(key));
            } else if (key.endsWith(".jpg")) {
                listener.onThumbnail(publicUrl(key));
            } else {
                if (!canDownload) {
                    // Without "keep a copy", an uploaded segment is not kept on the device.
                    new File(path).delete();
                }
                listener.onSegment();
            }
        }

        @Override
        public void onProgress(int current, int total) {
        }

        @Override
        public void onFailure() {
            CLog.e(TAG, "an upload of chat " + chatId + " failed");
        }
    }
}
