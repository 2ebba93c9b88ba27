/*
 * Abstract base for player fragments. It holds the entry, a pending start position set by seekTo,
 * the last saved playback position, the event-bus registration flag, and the status listener that
 * subclasses call back. Subclasses supply the playback control methods. configOrient is a shared
 * helper that, for one named app configuration, sizes a video view to 16:9 of the screen width in
 * portrait and to full height in landscape.
 */
package com.garmeren.android.common.player;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;

abstract public class PlayerFragment extends Fragment {

    protected String videoUrl;

    protected Entry entry;

    protected OnStatusListener statusListener;

    /**
     * Start position in milliseconds. seekTo only stores it here; subclasses apply it in start().
     */
    protected int startPosition = 0;

    /**
     * Written by subclasses when playback stops, and read when they report the position on
     * destroy.
     */
    protected int currentPosition = 0;

    /**
     * Tells subclasses whether this instance is currently registered on the event bus, so
     * registration and unregistration happen once each.
     */
    protected boolean hasRegisterBus = false;

    abstract public void enableController();

    abstract public void disableController();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setEntry(Entry en) {
        this.entry = en;
    }

    public void seekTo(int millis) {
        this.startPosition = millis;
    }

    abstract public void setTitle(String title);

    abstract public void resume();

    abstract public void pause();

    abstract public void start();

    abstract public void stopPlayback();

    abstract public void release(boolean cleargartmproutine);

    abstract public int getCurrentPosition();

    public void setOnStatusListener(OnStatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Stores the URL in videoUrl; DefaultPlayerFragment and IjkPlayerFragment override this to
     * write it onto the chat instead.
     */
    public void setVideoPath(String url) {
        this.videoUrl = url;
    }

    protected void configOrient(final View view, Configuration newConfig, String app) {
        // For any other app configuration the view's layout is left untouched.
        if (!app.equals(AppConfiguration.get().APP)) {
            return;
        }
        // Checks the orientation of the screen
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Example: a screen width of 1080 gives 1080*9/16 = 607 with integer division.
            // Portrait leaves the top margin as it was.
            params.height = SystemUtil.getScreenWidth(getActivity()) * 9 / 16;
        } else {
            params.topMargin = Util.dip2px(getContext(), 0);
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        // The layout request is posted 200 ms later on a Handler bound to the calling thread's
        // Looper, so the calling thread must have one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.requestLayout();
            }
        }, 200);
    }

    public interface OnStatusListener {
        void onInitial();

        void onCompletion();

        void onViewed();
    }
}
