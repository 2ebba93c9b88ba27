/*
 * Recording and uploading run as a state machine over the fields. start prepares a fresh folder
 * and an upload queue. Each finished piece passes through addSegment into both playlists and onto
 * the queue, and stop closes the capture before it seals the replay playlist. The upload callbacks
 * count each ended upload against queued. checkUploaded acts only after a stop and before a
 * cancel: it reports progress until the two counts meet, then finishes, at times after storing the
 * replay URL on the chat.
 */
package com.garmeren.android.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.fragments.BroadcastFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.transfer.TransferQueueListener;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;
import com.google.gson.Gson;

import io.kickflip.sdk.event.FinishBroadcastEvent;
import io.kickflip.sdk.event.ScreenRecordInitializedEvent;
import io.kickflip.sdk.event.UploadProgressEvent;


import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Broadcasts the screen as HLS. Intents: without "COMMAND" it gets ready and posts
 * ScreenRecordInitializedEvent; COMMAND 1 starts recording the screen of mMediaProjection for the
 * chat in "CHAT_DATA", in pieces of PIECE_SECONDS that are uploaded as they come with the live
 * playlist "<chatId>-.m3u8" (set as the chat's pageurl); COMMAND 2 (the user is back in the app)
 * stops, posts FinishBroadcastEvent, uploads the rest and the replay playlist "<chatId>-vod.m3u8"
 * (unless "NOTREPALY", live only) with UploadProgressEvent messages, and ends with an
 * UploadProgressEvent without message carrying the chat; COMMAND 3 cancels the uploads. Without
 * a MediaProjection or an H.264 encoder (as on the test host) the screen is the stand-in recording
 * capture/capture.mp4.
 */
public class ScreenRecordService extends Service {
    private static final String TAG = "ScreenRecordService";
    /**
     * Each recorder piece is cut at this length, and the playlists announce it as their target
     * duration.
     */
    private static final int PIECE_SECONDS = 4;
    public static MediaProjection mMediaProjection;

    /**
     * Read anew from every intent, so the COMMAND 2 intent decides whether the replay playlist is
     * sealed and uploaded.
     */
    private boolean liveOnly;
    private boolean recording;
    /**
     * True from stop until every queued upload has ended; checkUploaded does nothing outside this
     * window.
     */
    private boolean stopping;
    private boolean cancelled;
    private Chat chat;
    private String keyPrefix;
    private String replayDomain;
    private boolean canDownload;
    private File folder;
    /**
     * Numbers the segments from 0, so chat 42 yields 42-0.ts, 42-1.ts and so on.
     */
    private int segmentIndex;
    /**
     * queued counts each enqueue, and done counts each success or failure; the broadcast finishes
     * when done reaches queued.
     */
    private int queued;
    private int done;
    /**
     * Makes the chat's live pageurl be sent only once, on the first successful upload of the live
     * playlist.
     */
    private boolean liveUrlSet;
    private TransferMgr transferMgr;
    private int width;
    private int height;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder recorder;
    private File recorderFile;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        liveOnly = intent.getBooleanExtra("NOTREPALY", false);
        int command = intent.getIntExtra("COMMAND", 0);
        if (command == 0) {
            EventBus.getBus().post(new ScreenRecordInitializedEvent());
        } else if (command == 1 && !recording) {
            chat = new Gson().fromJson(intent.getStringExtra("CHAT_DATA"), Chat.class);
            width = intent.getIntExtra("screenWidth", 720);
            height = intent.getIntExtra("screenHeight", 1280);
            replayDomain = intent.getStringExtra("RTMP_REPLAYDOMAIN");
            canDownload = intent.getBooleanExtra("CAN_DOWNLOAD", false);
            start(intent.getStringExtra("coverPath"));
        } else if (command == 2 && recording) {
            stop();
        } else if (command == 3) {
            cancelled = true;
            if (transferMgr != null) {
                transferMgr.cancel();
            }
            if (recording) {
                stopCapture();
                recording = false;
            }
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void start(String coverPath) {
        // For example, ACCOUNT_ID 7 and chat 42 give keys such as "flash/7/42-0.ts".
        keyPrefix = "flash/" + AppConfiguration.get().ACCOUNT_ID + "/";
        folder = new File(FileUtil.getDirectory("cache"), String.valueOf(chat.ID));
        // The folder is emptied first because playlist() writes a header only for a missing file;
        // leftover playlists would otherwise get new entries appended to old ones.
        FileUtil.deleteDirectory(folder);
        folder.mkdirs();
        transferMgr = new TransferMgr(this);
        transferMgr.setQueueListener(new UploadListener());
        recording = true;
        // The cover is uploaded as "<chatId>.jpg"; its success sets the chat's fileurl.
        if (!TextUtils.isEmpty(coverPath) && new File(coverPath).isFile()) {
            enqueue(keyPrefix + chat.ID + ".jpg", coverPath);
        }
        if (mMediaProjection != null && hasVideoEncoder()) {
            // From Android 14 a projection captures only with a callback registered.
            mMediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    if (recording) {
                        stop();
                    }
                }
            }, new Handler(getMainLooper()));
            // The mirror starts with no surface; startPiece attaches each recorder's surface to
            // it.
            virtualDisplay = mMediaProjection.createVirtualDisplay(TAG, width, height, getResources().getDisplayMetrics().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null, null);
            startPiece();
        } else {
            cutStandIn();
        }
    }

    /**
     * The screen is recorded as H.264: a device without that encoder cannot record it.
     */
    private boolean hasVideoEncoder() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        return new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format) != null;
    }

    private void stop() {
        // recording is cleared first so the onInfo listener starts no new piece and the
        // projection's onStop does not call stop again.
        recording = false;
        stopping = true;
        // The capture is closed before the end marker is written, so the last piece's entry lands
        // above #EXT-X-ENDLIST.
        stopCapture();
        EventBus.getBus().post(new FinishBroadcastEvent());
        if (!liveOnly) {
            File vod = playlist("vod.m3u8");
            FileUtil.writeStringToFile("#EXT-X-ENDLIST\n", vod, true);
            enqueue(keyPrefix + chat.ID + "-vod.m3u8", vod.getAbsolutePath());
        }
        // If every upload has already ended, this finishes at once.
        checkUploaded();
    }

    private void stopCapture() {
        // recorder is null when startPiece failed, and then there is no piece to close.
        if (recorder != null) {
            stopPiece();
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    private void startPiece() {
        recorder = new MediaRecorder();
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_2_TS);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(width, height);
        recorder.setVideoFrameRate(25);
        recorder.setVideoEncodingBitRate(1000 * 1000);
        // Every piece is written to the same piece.ts; stopPiece renames it to its segment name
        // before the next piece begins.
        recorderFile = new File(folder, "piece.ts");
        recorder.setOutputFile(recorderFile.getAbsolutePath());
        recorder.setMaxDuration(PIECE_SECONDS * 1000);
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                // When a piece reaches its maximum length, it is closed and a new one begins, but
                // only while recording.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && recording) {
                    stopPiece();
                    startPiece();
                }
            }
        });
        try {
            // The recorder's surface can be taken only after prepare, and the display must draw
            // into it before start.
            recorder.prepare();
            virtualDisplay.setSurface(recorder.getSurface());
            recorder.start();
        } catch (IOException | RuntimeException e) {
            CLog.e(TAG, "screen recorder cannot start: " + e);
            recorder.release();
            recorder = null;
        }
    }

    private void stopPiece() {
        try {
            // stop can throw when the piece holds no usable data; the piece is then released
            // anyway, and addSegment skips it if its file is empty.
            recorder.stop();
        } catch (RuntimeException e) {
            CLog.e(TAG, "screen recorder stop: " + e);
        }
        recorder.release();
        recorder = null;
        // Recorded pieces are listed at the nominal PIECE_SECONDS, not their measured length.
        addSegment(recorderFile, PIECE_SECONDS);
    }

    private void cutStandIn() {
        File pieces = new File(folder, "pieces");
        pieces.mkdirs();
        // Each piece the handler receives is listed and uploaded like a recorded one, with its own
        // length.
        BroadcastFragment.cutStandIn(pieces, new BroadcastFragment.PieceHandler() {
            @Override
            public void handle(File piece, double seconds) {
                addSegment(piece, seconds);
            }
        });
    }

    private void addSegment(File piece, double seconds) {
        // A missing or empty piece adds no playlist entry and no upload.
        if (piece == null || !piece.isFile() || piece.length() == 0) {
            return;
        }
        String name = chat.ID + "-" + segmentIndex++ + ".ts";
        File segment = new File(folder, name);
        piece.renameTo(segment);
        // For example, 4 seconds and "42-0.ts" give "#EXTINF:4.000,\n42-0.ts\n"; Locale.US keeps
        // the decimal point a dot.
        String entry = String.format(Locale.US, "#EXTINF:%.3f,\n%s\n", seconds, name);
        File index = playlist("index.m3u8");
        File vod = playlist("vod.m3u8");
        // Both playlists get every entry; only the replay one is sealed with ENDLIST, at stop.
        FileUtil.writeStringToFile(entry, index, true);
        FileUtil.writeStringToFile(entry, vod, true);
        enqueue(keyPrefix + name, segment.getAbsolutePath());
        // The live playlist is queued again after each segment under the same key, so the uploaded
        // copy gains the new entry.
        enqueue(keyPrefix + chat.ID + "-.m3u8", index.getAbsolutePath());
    }

    private File playlist(String name) {
        File file = new File(folder, name);
        if (!file.exists()) {
            // The header is written once, when the file is first made; MEDIA-SEQUENCE stays 0
            // because no entry is ever removed.
            FileUtil.writeStringToFile("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + PIECE_SECONDS
                    + "\n#EXT-X-MEDIA-SEQUENCE:0\n", file, false);
        }
        return file;
    }

    private void enqueue(String key, String path) {
        // The count goes up before the upload starts, so checkUploaded always compares it against
        // a done that cannot yet include this upload.
        queued++;
        transferMgr.enqueue(chat.ID, key, path, 2);
    }

    private void updateChat(String pageUrl, final boolean last) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("pageurl", pageUrl));
        ChatProxy.getInstance().chatApi(null, chat.ID, params, new ChatCallback() {
            @Override
            public void callback(Chat c, List<Comment> comments) {
                // The chat is replaced only by a successful reply, but the last update finishes
                // either way.
                if (ret == 1 && c != null) {
                    chat = c;
                }
                if (last) {
                    finished();
                }
            }
        });
    }

    /**
     * After the stop, reports the progress and finishes once every upload has ended.
     */
    private void checkUploaded() {
        if (!stopping || cancelled) {
            return;
        }
        // For example, done 3 and queued 5 post "Uploading 3/5".
        if (done < queued) {
            UploadProgressEvent ev = new UploadProgressEvent();
            ev.message = "Uploading " + done + "/" + queued;
            ev.chat = chat;
            EventBus.getBus().post(ev);
            return;
        }
        stopping = false;
        // The replay URL is stored as the chat's pageurl only when a replay is kept and no replay
        // domain was given; finishing then waits for that reply.
        if (!liveOnly && TextUtils.isEmpty(replayDomain)) {
            updateChat("http://" + TransferConfig.get().getS3Domain() + "/" + keyPrefix + chat.ID + "-vod.m3u8", true);
        } else {
            finished();
        }
    }

    private void finished() {
        final UploadProgressEvent ev = new UploadProgressEvent();
        // The empty message marks the end, as opposed to the progress messages.
        ev.message = "";
        ev.chat = chat;
        new android.os.Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getBus().post(ev);
                // After the finish page has read the length from the replay playlist.
                if (!canDownload) {
                    FileUtil.deleteDirectory(folder);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Uploads still queued are not waited for here.
        if (recording) {
            stopCapture();
            recording = false;
        }
        super.onDestroy();
    }

    private class UploadListener implements TransferQueueListener {
        @Override
        public void onSuccess(String bucket, String path, String key, Long chatId) {
            done++;
            // The live URL is sent on the first success only, and later copies of the playlist
            // skip this.
            if (key.endsWith("-.m3u8") && !liveUrlSet) {
                liveUrlSet = true;
                updateChat("http://" + TransferConfig.get().getS3Domain() + "/" + key, false);
            } else if (key.endsWith(".jpg")) {
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("fileurl", "http://" + TransferConfig.get().getS3Domain() + "/" + key));
                // The reply is ignored, and its result neither changes chat nor holds up the
                // finish.
                ChatProxy.getInstance().chatApi(null, chat.ID, params, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> comments) {
                    }
                });
            }
            checkUploaded();
        }

        @Override
        public void onProgress(int current, int total) {
        }

        @Override
        public void onFailure() {
            // A failed upload still counts as ended, so one failure cannot keep the broadcast from
            // finishing.
            done++;
            CLog.e(TAG, "an upload of chat " + chat.ID + " failed");
            checkUploaded();
        }
    }
}
