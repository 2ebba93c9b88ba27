package com.garmeren.android.fragments.autoplay;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

/**
 * A page of AutoPlayActivity. The activity starts the selected page, pauses the others and
 * disposes a page the pager drops; the page tells its progress (ms played) and its end through
 * the PlayStateCallback. Pages without media of their own run a timer of a fixed length instead.
 */
public abstract class AbstractAutoplayFragment extends Fragment {

    protected PlayStateCallback playStateCallback;

    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private int timerLength;
    private int timerElapsed;

    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            timerElapsed += 1000;
            if (playStateCallback != null) {
                playStateCallback.onProgress(timerElapsed);
            }
            if (timerElapsed >= timerLength) {
                if (playStateCallback != null) {
                    playStateCallback.onFinished();
                }
            } else {
                timerHandler.postDelayed(this, 1000);
            }
        }
    };

    public abstract void start();

    public abstract void pause();

    public abstract void dispose();

    public void setPlayStateCallback(PlayStateCallback callback) {
        this.playStateCallback = callback;
    }

    /**
     * Runs (or resumes) a timer that finishes the page after lengthMs.
     */
    protected void startTimer(int lengthMs) {
        timerLength = lengthMs;
        timerHandler.removeCallbacks(timerTick);
        if (timerElapsed >= timerLength) {
            timerElapsed = 0;
        }
        if (playStateCallback != null) {
            playStateCallback.onStarted();
        }
        timerHandler.postDelayed(timerTick, 1000);
    }

    protected void stopTimer() {
        timerHandler.removeCallbacks(timerTick);
    }

    public interface PlayStateCallback {
        void onStarted();

        void onFinished();

        void onProgress(int progress);
    }
}
