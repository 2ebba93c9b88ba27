// Stand-in for ijkplayer's IjkVideoView (the app's fork): a FrameLayout with a SurfaceView that plays through android.media.MediaPlayer.
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.MediaController;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * start() and seekTo() before the player is prepared are kept and applied once it is.
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {

    private IjkMediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    private boolean mPrepared = false;
    private boolean mStartWhenPrepared = false;
    private int mSeekWhenPrepared = 0;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private AndroidMediaController mMediaController;

    public IjkVideoView(Context context) {
        super(context);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView(context);
    }

    private void initVideoView(Context context) {
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mSurfaceHolder = holder;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mSurfaceHolder = null;
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(null);
                }
            }
        });
        // The surface is laid over the whole view and MediaPlayer scales the picture to fill it,
        // so the video's aspect ratio is not kept; ijkplayer's render views size themselves to fit
        // the video.
        addView(surfaceView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Like ijkplayer's render view, a wrap_content view takes no height until a video is opened.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMediaPlayer == null && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Both player choices play through android.media.MediaPlayer in this stand-in.
     */
    public void setIjkPlayer() {
    }

    public void setAndroidPlayer() {
    }

    public void setVideoPath(String path) {
        openVideo(path);
    }

    private void openVideo(String path) {
        releasePlayer(false);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                mPrepared = true;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
                if (mSeekWhenPrepared > 0) {
                    mMediaPlayer.seekTo(mSeekWhenPrepared);
                    mSeekWhenPrepared = 0;
                }
                if (mStartWhenPrepared) {
                    mMediaPlayer.start();
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                mStartWhenPrepared = false;
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
            }
        });
        try {
            mMediaPlayer.setDataSource(path);
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // IOException or IllegalArgumentException: the source cannot be opened.
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mMediaPlayer, 1, 0);
            }
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    /**
     * Shows the controller's player UI over this view; null takes the current one away.
     */
    public void setMediaController(AndroidMediaController controller) {
        if (mMediaController != null) {
            mMediaController.detach();
        }
        mMediaController = controller;
        if (controller != null) {
            controller.attach(this);
        }
    }

    @Override
    public void start() {
        if (mPrepared) {
            mMediaPlayer.start();
        }
        mStartWhenPrepared = true;
    }

    @Override
    public void pause() {
        if (mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        mStartWhenPrepared = false;
    }

    @Override
    public void seekTo(int msec) {
        if (mPrepared) {
            mMediaPlayer.seekTo(msec);
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    @Override
    public int getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            if (mPrepared) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPrepared = false;
            mStartWhenPrepared = false;
        }
    }

    /**
     * Drops the player; with cleartargetstate a pending start is forgotten as well.
     */
    public void release(boolean cleartargetstate) {
        releasePlayer(cleartargetstate);
    }

    private void releasePlayer(boolean cleartargetstate) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPrepared = false;
            if (cleartargetstate) {
                mStartWhenPrepared = false;
            }
        }
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
    }
}
