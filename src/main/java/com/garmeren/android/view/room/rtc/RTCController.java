/*
 * Coordinates a single one-to-one RTC call through one static controller instance, moving it from
 * a waiting window to a speaking window. newCall creates or reuses the instance and shows the
 * waiting window. A local accept comes back through actionCallback, while a remote accept or
 * hangup arrives through the static remoteAccept and remoteHangup. Every hangup path removes the
 * windows and clears sController, so the next newCall builds a fresh controller. The external
 * callback hears only about local accept and local hangup.
 */
package com.garmeren.android.view.room.rtc;

import android.content.Context;

import com.garmeren.android.utils.CLog;

public class RTCController {
    private static final String TAG = "RTCController";

    /**
     * The one live call; null means no call is in progress.
     */
    private static RTCController sController;

    private Context mContext;
    private Long accountId;
    private String shortName;
    private boolean isVideo;
    private String roomChannel;
    private RTCActionCallback mExCallback;

    private RTCWaitingWindow mWaitingWindow;
    private RTCSpeakingWindow mSpeakingWindow;

    public interface RTCActionCallback {

        void localAccept(boolean isVideo);

        void localHangup(boolean isVideo);

        void localClosed();
    }

    /**
     * The windows report user actions here. The isVideo argument they pass is ignored, and the
     * controller's own flag is forwarded instead.
     */
    private RTCActionCallback actionCallback = new RTCActionCallback() {

        @Override
        public void localAccept(boolean isVideo) {
            // The waiting window is swapped for the speaking window before the external callback
            // is told.
            sController.showSpeaking();
            if (mExCallback != null) {
                mExCallback.localAccept(RTCController.this.isVideo);
                CLog.e(TAG, "接受通话");
            }
        }

        @Override
        public void localHangup(boolean isVideo) {
            if (mExCallback != null) {
                mExCallback.localHangup(RTCController.this.isVideo);
                CLog.e(TAG, "挂断通话");
            }
            // The window has already disposed itself before calling, so only the static reference
            // is cleared here.
            sController = null;
        }

        @Override
        public void localClosed() {
        }
    };

    private RTCController(Context ctx, Long accountId, String shortName, String roomChannel, boolean isVideo, RTCActionCallback callback) {
        mContext = ctx;
        this.accountId = accountId;
        this.shortName = shortName;
        this.isVideo = isVideo;
        this.roomChannel = roomChannel;
        mExCallback = callback;
    }

    public static boolean isWaitingShow() {
        return sController != null && sController.mWaitingWindow != null;
    }

    /**
     * When a controller already exists, every argument except local is ignored and the existing
     * instance is reused. A local call tears down both windows and dials again. An incoming call
     * is shown only when no window is up, so a second incoming call during a call is dropped.
     */
    public static void newCall(Context ctx, Long accountId, String shortName, String roomChannel, boolean local, boolean isVideo, RTCActionCallback callback) {
        if (sController != null) {
            if (local) {
                if (sController.mWaitingWindow != null) {
                    sController.mWaitingWindow.dispose();
                    sController.mWaitingWindow = null;
                }
                if (sController.mSpeakingWindow != null) {
                    sController.mSpeakingWindow.dispose();
                    sController.mSpeakingWindow = null;
                }
                sController.showWaiting(local);
            } else if (sController.mWaitingWindow == null && sController.mSpeakingWindow == null) {
                sController.showWaiting(local);
            }
        } else {
            sController = new RTCController(ctx, accountId, shortName, roomChannel, isVideo, callback);
            sController.showWaiting(local);
        }
    }

    /**
     * When initiator is true, the waiting window hides its accept button.
     */
    private void showWaiting(boolean initiator) {
        sController.mWaitingWindow = new RTCWaitingWindow(mContext, accountId, shortName, initiator, sController.actionCallback);
        sController.mWaitingWindow.show();
        CLog.e(TAG, initiator ? "发起一个rtc对话" : "接到一个rtc对话");
    }

    /**
     * Used for both a local and a remote accept. It removes the waiting window if one is still
     * showing.
     */
    private void showSpeaking() {
        if (sController.mWaitingWindow != null) {
            sController.mWaitingWindow.dispose();
            sController.mWaitingWindow = null;
        }
        sController.mSpeakingWindow = new RTCSpeakingWindow(mContext, accountId, roomChannel, sController.actionCallback);
        sController.mSpeakingWindow.show();
    }

    public static void remoteAccept() {
        if (sController != null) {
            sController.showSpeaking();
            CLog.e(TAG, "对方接受了通话");
        }
    }

    /**
     * Closes whichever windows are showing without notifying the external callback.
     */
    public static void remoteHangup() {
        if (sController != null) {
            if (sController.mWaitingWindow != null) {
                sController.mWaitingWindow.dispose();
                sController.mWaitingWindow = null;
            }
            if (sController.mSpeakingWindow != null) {
                sController.mSpeakingWindow.dispose();
                sController.mSpeakingWindow = null;
            }
            CLog.e(TAG, "对方挂断了通话");
            sController = null;
        }
    }

}
