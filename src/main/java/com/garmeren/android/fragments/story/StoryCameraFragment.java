/*
 * Shows a live camera preview on a SurfaceView and lets the user shoot a photo or pick a photo or
 * a video through the pick activities; the chosen file's path is posted as a
 * StoryCameraResultEvent. The camera opens only when the surface exists, CAMERA permission is
 * granted and no camera is open yet, so openCamera is called from surfaceCreated, onResume and the
 * permission result and returns early until all three hold. closeCamera runs from onPause and
 * surfaceDestroyed, releasing the device camera whenever the fragment or its surface goes away.
 */
package com.garmeren.android.fragments.story;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.PickPhotoActivity;
import com.garmeren.android.activities.PickVideoActivity;
import com.garmeren.android.events.story.StoryCameraResultEvent;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * First story step: takes a photo with the camera, or picks a photo or a video. The file is
 * handed on as a StoryCameraResultEvent.
 */
public class StoryCameraFragment extends Fragment implements SurfaceHolder.Callback {
    private static final String TAG = "StoryCameraFragment";
    private static final int REQUEST_PHOTO = 2;
    /**
     * REQUEST_VIDEO makes onActivityResult read the "videos" extra; any other code reads "photos".
     */
    private static final int REQUEST_VIDEO = 10;
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * The open camera, or null; non-null only between a successful openCamera and the next
     * closeCamera.
     */
    private Camera camera;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; openCamera needs it non-null to
     * attach the preview.
     */
    private SurfaceHolder holder;

    public static StoryCameraFragment newInstance(Long eventId, int from, long followId) {
        StoryCameraFragment fragment = new StoryCameraFragment();
        Bundle args = new Bundle();
        // putLong unboxes eventId, so it must not be null.
        args.putLong("eventId", eventId);
        args.putInt("from", from);
        args.putLong("followId", followId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_story_camera, container, false);
        ((SurfaceView) view.findViewById(R.id.story_camera_preview)).getHolder().addCallback(this);
        view.findViewById(R.id.story_camera_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        view.findViewById(R.id.story_camera_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), PickPhotoActivity.class), REQUEST_PHOTO);
            }
        });
        view.findViewById(R.id.story_camera_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), PickVideoActivity.class), REQUEST_VIDEO);
            }
        });
        // The grant or denial arrives in onRequestPermissionsResult; until then openCamera returns
        // early.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Called whatever the grant result: openCamera checks the permission itself, so a denial
        // leaves camera null and the shutter does nothing.
        openCamera();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first returned path is used; a cancelled pick, missing extra or empty array
        // posts nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String[] paths = data.getStringArrayExtra(requestCode == REQUEST_VIDEO ? "videos" : "photos");
            if (paths != null && paths.length > 0) {
                captured(paths[0]);
            }
        }
    }

    private void captured(String path) {
        StoryCameraResultEvent ev = new StoryCameraResultEvent();
        ev.path = path;
        EventBus.getBus().post(ev);
    }

    private void takePicture() {
        // A shutter tap before the camera is open, or after permission was denied, is ignored.
        if (camera == null) {
            return;
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera cam) {
                // The preview stops once a picture is taken, so it is restarted before the bytes
                // are saved.
                cam.startPreview();
                // data is the JPEG callback's bytes, written unchanged to a file named from the
                // current time in milliseconds.
                File file = new File(FileUtil.getDirectory("picture"), "story-" + System.currentTimeMillis() + ".img");
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    out.write(data);
                    // The event is posted only after the write succeeds; on IOException nothing is
                    // posted and the error is logged.
                    captured(file.getAbsolutePath());
                } catch (IOException e) {
                    CLog.e(TAG, "save picture: " + e.getMessage());
                } finally {
                    // The stream is closed in both the success and the failure case; a failing
                    // close is ignored.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        });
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
        closeCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        closeCamera();
    }

    private void openCamera() {
        // Returning here makes repeated calls harmless: an open camera is not reopened, and
        // nothing happens before the surface or the permission is there.
        if (camera != null || holder == null
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Camera.open() opens the first back-facing camera and returns null when the device
            // has none, hence the check below.
            camera = Camera.open();
            if (camera != null) {
                // A fixed 90 degrees, not derived from the camera info or the current screen
                // rotation.
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (IOException | RuntimeException e) {
            CLog.e(TAG, "camera: " + e.getMessage());
            // Any failure, such as a busy camera or a bad surface, releases what was opened so
            // that a later openCamera can try again.
            closeCamera();
        }
    }

    private void closeCamera() {
        // Does nothing when no camera is open, so onPause and surfaceDestroyed may both call it;
        // resetting to null lets openCamera reopen.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
