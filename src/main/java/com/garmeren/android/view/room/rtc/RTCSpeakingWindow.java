/*
 * Shows the in-call screen as a full-screen overlay and runs the RTC session behind it. show
 * inflates the layout, wires the hang-up, camera-switch and mute buttons, and adds the window. It
 * then builds and starts an AppRTCCore bound to the local and remote video surfaces. Hang-up and
 * the core's own close both remove the overlay and report to the controller's callback; dispose
 * also destroys the core.
 */
package com.garmeren.android.view.room.rtc;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.garmeren.android.R;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.webrtc.AppRTCCore;

import org.webrtc.SurfaceViewRenderer;

public class RTCSpeakingWindow {

    private Context mContext;
    private Long accountId;
    private RTCController.RTCActionCallback mCallback;

    private WindowManager mWindowManager;
    private View mContentView;

    private SurfaceViewRenderer localSurface;
    private SurfaceViewRenderer remoteSurface;
    private View controlPanel;
    private View hangupBtn;
    private View switchCameraBtn;
    private View muteBtn;

    private String rtcRoom;
    private AppRTCCore mAppRTCCore;


    /**
     * The constructor only stores its arguments; nothing appears until show() runs.
     */
    public RTCSpeakingWindow(Context ctx, Long accoundid, String rtcRoom, RTCController.RTCActionCallback callback) {
        mContext = ctx;
        accountId = accoundid;
        this.rtcRoom = rtcRoom;
        mCallback = callback;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    public void show() {
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.rtc_float_window, null, false);

        localSurface = mContentView.findViewById(R.id.local_video_view);
        remoteSurface = mContentView.findViewById(R.id.remote_video_view);
        controlPanel = mContentView.findViewById(R.id.control_panel);
        hangupBtn = mContentView.findViewById(R.id.button_call_hangup);
        switchCameraBtn = mContentView.findViewById(R.id.button_call_switch_camera);
        muteBtn = mContentView.findViewById(R.id.button_call_toggle_mic);

        hangupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window is torn down before the callback runs, so the controller only has to
                // clear its own state.
                dispose();
                if (mCallback != null) {
                    // The false argument is ignored by the controller, which forwards its own
                    // video flag.
                    mCallback.localHangup(false);
                    mCallback.localClosed();
                }
            }
        });
        switchCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAppRTCCore.switchCamera();
            }
        });
        muteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state is flipped with each mic toggle so its look follows
                // every press.
                muteBtn.setSelected(!muteBtn.isSelected());
                mAppRTCCore.toggleMic();
            }
        });

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // A system overlay (TYPE_PHONE before Android O), so the app needs permission to draw over other apps.
        params.type = SystemUtil.floatWindowType();
        params.format = PixelFormat.RGBA_8888;
        // These flags wake the screen, show the call over the lock screen and keep the screen on
        // during the call. They also keep the overlay from taking key focus.
        params.flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        mWindowManager.addView(mContentView, params);

        // The core is created after the window is added; the button listeners above only reach it
        // when clicked.
        mAppRTCCore = new AppRTCCore(mContext);
        // Tapping either video surface shows or hides the control panel.
        View.OnClickListener surfaceclick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controlPanel.setVisibility(controlPanel.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        };
        localSurface.setOnClickListener(surfaceclick);
        remoteSurface.setOnClickListener(surfaceclick);

        mAppRTCCore.setCallback(new AppRTCCore.Callback() {
            @Override
            public void onClose() {
                // When the session closes by itself, only the view is removed. mAppRTCCore stays
                // set and no localHangup is sent.
                disappear();
                if (mCallback != null) {
                    mCallback.localClosed();
                }
            }
        });
        // The core gets a 360 by 640 video size and the room name from the controller. All setup
        // runs before init() and start().
        mAppRTCCore.setVideoSize(360, 640);
        mAppRTCCore.setRoom(Uri.parse("https://appr.tc"), rtcRoom);
        mAppRTCCore.setSurfaceView(localSurface, remoteSurface);
        mAppRTCCore.init();
        mAppRTCCore.start();

    }

    /**
     * Repeat calls do nothing because both fields are nulled after use. The core is destroyed
     * before the view is removed.
     */
    public void dispose() {
        if (mAppRTCCore != null) {
            mAppRTCCore.destory();
            mAppRTCCore = null;
        }
        disappear();
    }

    private void disappear() {
        // The null check keeps a second call from asking WindowManager to remove a view it no
        // longer holds.
        if (mContentView != null) {
            mWindowManager.removeView(mContentView);
            mContentView = null;
        }
    }

}
