/*
 * Records a broadcast in timed pieces for BroadcastFragment. onCreateView adds a preview surface
 * only for record mode 0 on a device with a camera, and the surface callback opens the camera and
 * marks the fragment ready. captureStart makes a "pieces" folder and either starts a MediaRecorder
 * or, with no usable device, passes the pieces from cutStandIn to onPiece. Each recorder stops
 * itself after PIECE_SECONDS, and its info listener reports the finished piece and starts the next
 * while isRecording holds. The camera is shared with each recorder through unlock and lock, and is
 * released on pause or surface loss only when no recording is running.
 */
package com.garmeren.android.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Broadcasts from the camera and microphone (record mode 0) or the microphone only (1). The
 * recorder writes pieces of PIECE_SECONDS: MPEG-TS with video, ADTS AAC for sound only. Where the
 * device has no camera (or no microphone for sound only), the capture is the stand-in recording
 * capture/capture.mp4, cut into pieces of the same length.
 */
public class CameraBroadcastFragment extends BroadcastFragment implements SurfaceHolder.Callback {
    private static final String TAG = "CameraBroadcastFragment";

    private SurfaceView surfaceView;
    private Camera camera;
    /**
     * Starts on the back lens; changeCameraLens switches between the back and front ids.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private MediaRecorder recorder;
    private File recorderFile;
    private File captureFolder;
    /**
     * Numbers the piece files; no code here resets it, so a later captureStart continues the
     * numbering.
     */
    private int pieceNumber;
    /**
     * Elapsed-realtime start of the current piece, which stopPiece uses to measure its length.
     */
    private long pieceStartMillis;
    /**
     * Returned by isReady; set once the camera has opened or failed, or at once when no preview is
     * needed.
     */
    private boolean ready;

    public static CameraBroadcastFragment getInstance(int filter, int recordMode, boolean canDownload, OnBroadcastListener listener) {
        return getInstance(filter, recordMode, canDownload, listener, null);
    }

    public static CameraBroadcastFragment getInstance(int filter, int recordMode, boolean canDownload, OnBroadcastListener listener, TransferMgr transferMgr) {
        CameraBroadcastFragment fragment = new CameraBroadcastFragment();
        fragment.init(filter, recordMode, canDownload, listener, transferMgr);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        layout.setBackgroundColor(0xff000000);
        // Only video with a camera needs a preview surface; otherwise no camera is opened and the
        // fragment is ready straight away.
        if (recordMode == 0 && hasCamera()) {
            surfaceView = new SurfaceView(inflater.getContext());
            surfaceView.getHolder().addCallback(this);
            layout.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            ready = true;
        }
        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While recording, the recorder holds the camera, so it is kept across a pause.
        if (!isRecording()) {
            releaseCamera();
        }
    }

    @Override
    public void onDestroy() {
        releaseBroadcaster();
        super.onDestroy();
    }

    private static boolean hasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * For video a camera must exist and have opened; for sound only the device must report a
     * microphone, and with no activity attached the answer is false.
     */
    private boolean hasDevice() {
        if (recordMode == 0) {
            return hasCamera() && camera != null;
        }
        Context context = getActivity();
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (!isRecording()) {
            releaseCamera();
        }
    }

    private void openCamera(SurfaceHolder holder) {
        try {
            // On failure the camera is released but ready is still set, so hasDevice reports false
            // and captureStart falls back to cutStandIn.
            camera = Camera.open(cameraId);
            camera.setPreviewDisplay(holder);
            applyFilter(filter);
            camera.startPreview();
            ready = true;
        } catch (RuntimeException | IOException e) {
            CLog.e(TAG, "camera " + cameraId + " cannot open: " + e);
            releaseCamera();
            ready = true;
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // Preview is stopped before release, and the field is cleared so later calls see no
            // camera.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    protected void captureStart(File folder) {
        // Pieces go in a "pieces" subfolder; mkdirs does nothing when it already exists.
        captureFolder = new File(folder, "pieces");
        captureFolder.mkdirs();
        if (hasDevice()) {
            startPiece();
        } else {
            cutStandIn();
        }
    }

    @Override
    protected void captureStop() {
        // With no recorder running (pieces from cutStandIn, or a recorder that failed to start)
        // there is nothing to stop.
        if (recorder != null) {
            stopPiece();
        }
    }

    /**
     * Builds a new recorder for each piece; the camera is unlocked for it, and sources, output
     * format, encoders and output file are set in the order MediaRecorder requires before prepare.
     */
    private void startPiece() {
        recorder = new MediaRecorder();
        boolean video = recordMode == 0 && camera != null;
        if (video) {
            camera.unlock();
            recorder.setCamera(camera);
        }
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        if (video) {
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_2_TS);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(640, 480);
            // bitrate is taken as kbit/s: 1500 gives 1,500,000 bit/s, and 0 or less falls back to
            // 800,000.
            recorder.setVideoEncodingBitRate(bitrate > 0 ? bitrate * 1000 : 800 * 1000);
            recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
        } else {
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        }
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Post-increment, so the first piece is piece-0.ts (or .aac for sound only), then piece-1,
        // and so on.
        recorderFile = new File(captureFolder, "piece-" + pieceNumber++ + (video ? ".ts" : ".aac"));
        recorder.setOutputFile(recorderFile.getAbsolutePath());
        // The recorder stops itself at this limit; if PIECE_SECONDS were 10 it would be 10000 ms.
        recorder.setMaxDuration(PIECE_SECONDS * 1000);
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                // Only the max-duration notice starts a new piece, and only while recording, so
                // after captureStop the chain ends.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && isRecording()) {
                    stopPiece();
                    startPiece();
                }
            }
        });
        try {
            recorder.prepare();
            recorder.start();
            // Taken after start, so prepare time is not counted in the piece length.
            pieceStartMillis = SystemClock.elapsedRealtime();
        } catch (IOException | RuntimeException e) {
            CLog.e(TAG, "recorder cannot start: " + e);
            // recorder is left null so captureStop does nothing, and the camera is locked again
            // for the preview.
            recorder.release();
            recorder = null;
            if (video) {
                camera.lock();
            }
        }
    }

    private void stopPiece() {
        try {
            // MediaRecorder.stop throws when no valid data was recorded; the error is logged and
            // the file is still reported.
            recorder.stop();
        } catch (RuntimeException e) {
            CLog.e(TAG, "recorder stop: " + e);
        }
        recorder.release();
        recorder = null;
        if (camera != null) {
            camera.lock();
        }
        // Length in seconds, capped at PIECE_SECONDS: a piece stopped 4.25 s after start reports
        // 4.25, while one whose notice arrives at 10.3 s with a 10-second limit reports 10.
        onPiece(recorderFile, Math.min(PIECE_SECONDS, (SystemClock.elapsedRealtime() - pieceStartMillis) / 1000.0));
    }

    private void cutStandIn() {
        cutStandIn(captureFolder, new PieceHandler() {
            @Override
            public void handle(File piece, double seconds) {
                onPiece(piece, seconds);
            }
        });
    }

    @Override
    public void changeCameraLens() {
        // Refused with no open camera, with a single lens, or while recording, when the recorder
        // holds the camera.
        if (camera == null || Camera.getNumberOfCameras() < 2 || isRecording()) {
            return;
        }
        releaseCamera();
        cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        openCamera(surfaceView.getHolder());
    }

    /**
     * The filter is an index into the camera's colour effects; 0 or less is none.
     */
    @Override
    public void applyFilter(int filter) {
        this.filter = filter;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> effects = parameters.getSupportedColorEffects();
        if (effects == null || effects.isEmpty()) {
            return;
        }
        // With supported effects [none, mono, negative], filter 2 picks negative while 0, 3 or -1
        // give none; the index is into the device's own list, so one filter number can mean
        // different effects on different devices.
        parameters.setColorEffect(filter > 0 && filter < effects.size() ? effects.get(filter) : Camera.Parameters.EFFECT_NONE);
        camera.setParameters(parameters);
    }

    @Override
    public void setMute(boolean mute) {
        // AudioManager mutes the device microphone as a whole, not only this recorder, so
        // releaseBroadcaster turns it back on.
        this.mute = mute;
        Context context = getActivity();
        if (context != null) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(mute);
        }
    }

    @Override
    public void releaseBroadcaster() {
        // Released without stop, so the current piece is not passed to onPiece.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        releaseCamera();
        if (mute) {
            setMute(false);
        }
    }
}
