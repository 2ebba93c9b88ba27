// Stand-in for the WebRTC call engine (an AppRTC client): no signalling, camera or media here.
package com.garmeren.android.webrtc;

import android.content.Context;
import android.net.Uri;

import com.garmeren.android.utils.CLog;

import org.webrtc.SurfaceViewRenderer;

/**
 * Takes the call's settings and keeps them; a call never connects, so the video views stay blank
 * and onClose comes only from the real engine. The window's own controls keep working.
 */
public class AppRTCCore {
    private static final String TAG = "AppRTCCore";

    public interface Callback {
        void onClose();
    }

    private final Context mContext;
    private Callback mCallback;
    private Uri mServer;
    private String mRoom;
    private SurfaceViewRenderer mLocal;
    private SurfaceViewRenderer mRemote;
    private int mWidth;
    private int mHeight;
    private boolean mMicOn = true;

    public AppRTCCore(Context context) {
        mContext = context;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setVideoSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setRoom(Uri server, String room) {
        mServer = server;
        mRoom = room;
    }

    public void setSurfaceView(SurfaceViewRenderer local, SurfaceViewRenderer remote) {
        mLocal = local;
        mRemote = remote;
    }

    public void init() {
        CLog.i(TAG, "init " + mWidth + "x" + mHeight);
    }

    public void start() {
        CLog.i(TAG, "start room " + mRoom + " on " + mServer + " (no RTC engine here)");
    }

    public void switchCamera() {
        CLog.i(TAG, "switch camera");
    }

    public void toggleMic() {
        mMicOn = !mMicOn;
        CLog.i(TAG, "mic " + (mMicOn ? "on" : "off"));
    }

    public void destory() {
        mCallback = null;
        mLocal = null;
        mRemote = null;
        CLog.i(TAG, "closed room " + mRoom);
    }
}
