/*
 * Builds a media-controller overlay from a subclass layout and keeps it in step with a
 * MediaPlayerControl. init inflates the view, finds the title, play button, seek bar and time
 * views, and wires their listeners. attach then supplies the player and activity, and detach drops
 * the player. While the view is attached to a window, a ticker on the main looper calls refresh
 * every 500 ms to copy play state, position and duration into the controls. User seeks and
 * play/pause taps go the other way, straight to the player.
 */
package com.garmeren.android.common.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;

/**
 * The controls the media controller shows over a player: a title, play/pause, a seek bar with the
 * times, and a full-screen button that turns the screen to landscape and back. Subclasses give
 * the layout, which holds the ids looked up here.
 */
public abstract class PlayerUI {
    /**
     * The seek bar runs from 0 to 1000 whatever the media length, so progress is a per-mille of
     * the duration.
     */
    private static final int SEEK_MAX = 1000;

    protected Context context;
    protected View contentView;
    protected MediaController.MediaPlayerControl player;
    protected Activity activity;

    private TextView titleView;
    private ImageView playBtn;
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * Bound to the main looper, so the ticker's view updates run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself after each refresh, so once posted it runs every 500 ms until
     * removeCallbacks stops it.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, 500);
        }
    };

    public PlayerUI(Context context) {
        this.context = context;
    }

    protected abstract int getLayoutId();

    public void init(String title) {
        // Inflated with no parent; getView hands this view to whoever places it.
        contentView = LayoutInflater.from(context).inflate(getLayoutId(), null, false);
        titleView = (TextView) contentView.findViewById(R.id.player_title_view);
        playBtn = (ImageView) contentView.findViewById(R.id.player_play_btn);
        seekBar = (SeekBar) contentView.findViewById(R.id.player_seek_bar);
        timeView = (TextView) contentView.findViewById(R.id.player_time_view);
        seekBar.setMax(SEEK_MAX);
        // The times are refreshed only while the controls are on screen.
        contentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Removing first keeps a single ticker chain if the view is attached again without
                // a detach in between.
                handler.removeCallbacks(ticker);
                handler.post(ticker);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacks(ticker);
            }
        });
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) {
                    return;
                }
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                // Updates the icon at once rather than waiting up to 500 ms for the ticker.
                refresh();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // refresh's setProgress also lands here, with fromUser false; the check keeps
                // those updates from seeking the player. A duration of 0 or less gives nothing to
                // scale.
                if (fromUser && player != null && player.getDuration() > 0) {
                    // Converts progress back to milliseconds: with duration 200000 and progress
                    // 250, 200000 * 250 / 1000 = 50000. The long keeps the product in range once
                    // the duration passes about 2147483 ms.
                    player.seekTo((int) ((long) player.getDuration() * progress / SEEK_MAX));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        contentView.findViewById(R.id.player_fullscreen_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    // Picks the opposite of the current orientation, and does nothing until attach
                    // has supplied an activity.
                    activity.setRequestedOrientation(SystemUtil.isLandscape(activity)
                            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });
        setTitle(title);
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * For live items, which cannot be sought.
     */
    public void hideSeekBar() {
        // Needs init to have run first, since seekBar and timeView are only set there.
        seekBar.setVisibility(View.GONE);
        timeView.setVisibility(View.GONE);
    }

    public View getView() {
        return contentView;
    }

    /**
     * Called by the media controller when this UI is shown over a player.
     */
    public void attach(MediaController.MediaPlayerControl player, Activity activity) {
        this.player = player;
        this.activity = activity;
        // Shows the player's state at once; before init, refresh returns early because contentView
        // is still null.
        refresh();
    }

    public void detach() {
        // Stops the ticker. If the view is attached again the ticker restarts, but refresh then
        // returns early because player is null.
        handler.removeCallbacks(ticker);
        player = null;
    }

    private void refresh() {
        if (player == null || contentView == null) {
            return;
        }
        playBtn.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        int duration = player.getDuration();
        int position = player.getCurrentPosition();
        if (duration > 0) {
            // Converts the position to per-mille: 50000 of 200000 ms gives 250. The long cast
            // matters from about 2147483 ms (roughly 36 minutes), where position * 1000 would
            // overflow int.
            seekBar.setProgress((int) ((long) position * SEEK_MAX / duration));
            // Both times are passed as whole seconds, truncated from milliseconds.
            timeView.setText(DateUtil.getDurationTime(position / 1000) + " / " + DateUtil.getDurationTime(duration / 1000));
        }
    }
}
