/*
 * Shows the call prompt as a small overlay at the top of the screen, with the peer's avatar,
 * accept and hang-up buttons, and a looping ring tone. Either button disposes the window first and
 * then reports to the controller's callback. For an outgoing call the accept button is hidden, so
 * only hang-up is offered. dispose removes the view and releases the sound pool, and it can run
 * more than once.
 */
package com.garmeren.android.view.room.rtc;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

public class RTCWaitingWindow {

    private Context mContext;
    private Long accountId;
    private String shortName;
    private boolean initiator;
    private RTCController.RTCActionCallback mCallback;

    private WindowManager mWindowManager;
    private View mContentView;
    private SoundPool mSoundPool;

    public RTCWaitingWindow(Context ctx, Long accoundid, String shortname, boolean initiator, RTCController.RTCActionCallback callback) {
        mContext = ctx;
        accountId = accoundid;
        shortName = shortname;
        this.initiator = initiator;
        mCallback = callback;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    public void show() {
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.call_float_window, null, false);

        ImageView headIconView = mContentView.findViewById(R.id.head_icon_view);
        // The avatar is drawn from the account ID and short name at the head icon's layout width,
        // on a background color derived from the account ID.
        FaceLoader.load(mContext, accountId, shortName, Util.getBackgroundColor(accountId), headIconView.getLayoutParams().width, headIconView);

        View acceptView = mContentView.findViewById(R.id.call_accept_btn);
        acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispose();
                if (mCallback != null) {
                    // The false argument is ignored; the controller forwards its own video flag.
                    mCallback.localAccept(false);
                    mCallback.localClosed();
                }
            }
        });

        View hangupView = mContentView.findViewById(R.id.call_hangup_btn);
        hangupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispose();
                if (mCallback != null) {
                    mCallback.localHangup(false);
                    mCallback.localClosed();
                }
            }
        });

        if (initiator) {
            // INVISIBLE keeps the accept button's space in the layout.
            acceptView.setVisibility(View.INVISIBLE);
        }

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = SystemUtil.floatWindowType();
        params.format = PixelFormat.RGBA_8888;
        // The overlay is not focusable and not touch-modal, so touches outside the 350 by 150 dp
        // box go to the app beneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.width = Util.dip2px(mContext, 350);
        params.height = Util.dip2px(mContext, 150);
        mWindowManager.addView(mContentView, params);

        // The pool plays at most one stream at a time, on the ring audio stream.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_RING, 5);
        mSoundPool.load(mContext, R.raw.ring, 1);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (mSoundPool != null) {
                    // Plays sound ID 1 at full volume on both channels with loop -1, so the tone
                    // repeats until stopped. The null check keeps the tone from starting if
                    // dispose ran before loading finished.
                    mSoundPool.play(1, 1, 1, 0, -1, 1);
                }
            }
        });
    }

    /**
     * Null checks make repeat calls do nothing. A local accept relies on this, because the button
     * disposes the window and the controller's showSpeaking disposes it again.
     */
    public void dispose() {
        if (mContentView != null) {
            mWindowManager.removeView(mContentView);
            mContentView = null;
        }
        if (mSoundPool != null) {
            mSoundPool.stop(1);
            mSoundPool.release();
            mSoundPool = null;
        }
    }

}
