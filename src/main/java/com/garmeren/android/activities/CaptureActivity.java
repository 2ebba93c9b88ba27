/*
 * Runs a camera preview on a SurfaceView and decodes its frames with zxing until a QR code is
 * found. The camera opens only once the surface exists, the permission is granted and no camera is
 * open. surfaceCreated, onResume and the permission result all call openCamera, so whichever of
 * them comes last succeeds. Frames go to a worker thread one at a time, and a hit returns to the
 * UI thread, where deliver sets the result once and finishes. onPause and surfaceDestroyed release
 * the camera.
 */
package com.garmeren.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.garmeren.android.R;
import com.garmeren.android.utils.CLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a QR code with the camera. Each preview frame is decoded with zxing; the first text found
 * goes back to the caller (request 15) as the "result" extra.
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";
    /**
     * The prompt's request code; onRequestPermissionsResult does not compare it and reads only the
     * first grant result.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private Camera camera;
    private SurfaceHolder holder;
    /**
     * Set on the camera callback thread and cleared on a worker thread, hence volatile; while it
     * is true, new frames are dropped.
     */
    private volatile boolean decoding;
    /**
     * Guards deliver, so hits after the first cannot set the result or call finish again.
     */
    private boolean delivered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        SurfaceView preview = (SurfaceView) findViewById(R.id.capture_preview);
        preview.getHolder().addCallback(this);
        // Without the permission the prompt is shown; surfaceCreated may still arrive first, and
        // openCamera then returns early until the grant calls it again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // A denied or cancelled prompt, which gives empty results, closes the scanner.
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
        // Releasing here as well as in onPause is harmless, because closeCamera does nothing once
        // camera is null.
        closeCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the surface does not exist yet, holder is null and this call returns early; after a
        // pause it reopens the camera on the kept surface.
        openCamera();
    }

    private void openCamera() {
        if (camera != null || holder == null
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            // Rotates only the on-screen preview by 90 degrees for portrait; the frame data handed
            // to onPreviewFrame keeps the sensor orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            CLog.e(TAG, "camera: " + e.getMessage());
            // A failure part way through, such as setPreviewDisplay throwing, releases whatever
            // was opened so that a later openCamera can retry.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before stopping and releasing, so no frame arrives for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** A preview frame (NV21); decoded off the UI thread, one frame at a time. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Frames that arrive while a decode runs are skipped rather than queued.
        if (decoding) {
            return;
        }
        decoding = true;
        // The preview size is read here on the callback thread, before the worker starts, since
        // the worker gets only the byte array.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, size.width, size.height);
                // Cleared before delivering, so the next frame may start decoding while a found
                // result is delivered; the delivered flag stops a second finish.
                decoding = false;
                if (text != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deliver(text);
                        }
                    });
                }
            }
        }).start();
    }

    /** Decodes one frame handed in as a Bitmap; returns true when it held a code. */
    public boolean onFrame(Bitmap frame) {
        String text = decode(frame);
        if (text != null) {
            deliver(text);
        }
        return text != null;
    }

    private void deliver(String text) {
        if (delivered) {
            return;
        }
        delivered = true;
        CLog.i(TAG, "scanned " + text);
        Intent result = new Intent();
        result.putExtra("result", text);
        setResult(RESULT_OK, result);
        finish();
    }

    /** The text of the QR code in the bitmap, or null. */
    public static String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // getPixels fills ARGB ints row by row with stride width; for example, a 640x480 bitmap
        // needs 307200 ints.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    /** The text of the QR code in an NV21 camera frame, or null. */
    public static String decode(byte[] nv21, int width, int height) {
        // PlanarYUVLuminanceSource reads the luminance plane, the first width*height bytes of an
        // NV21 frame; the crop here is the whole frame and it is not mirrored.
        return decode(new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false));
    }

    private static String decode(LuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Restricting to QR_CODE and asking for TRY_HARDER trades speed for accuracy on each
        // frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // A fresh reader per call means that concurrent callers share no decoder state.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            // ReaderException covers no code found as well as checksum and format errors, and all
            // of them give null.
            return null;
        }
    }
}
