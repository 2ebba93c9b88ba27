/*
 * Plays a chat item's video, choosing its source through a fallback chain and logging views of one
 * source. startPlay first asks CommentProxy for a comment on the item. If one arrives, its PageUrl
 * is played (ENDPOINT); otherwise playNoEndpoint picks a mirror URL for YouTube links (S3) or the
 * signed page URL (ORIGINAL). The internal error listener steps ENDPOINT to playNoEndpoint and S3
 * to playYoutube, and marks any other state FAILED; the prepared listener moves flow to SUCCESS.
 * Completion and release send a view log, but only when the source that succeeded was the
 * endpoint, and at most once per playback.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import at.huber.youtubeExtractor.YoutubeUtil;

import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.User;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.transfer.TransferMgr;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;
import tv.danmaku.ijk.media.widget.VisualizerView;

public class ItemVideoView extends IjkVideoView {
    private Chat item;
    /**
     * Records which source is loading or has loaded; startPlay and the error listener branch on
     * it. WAITING means no source has been requested yet.
     */
    private Flow flow = Flow.WAITING;
    /**
     * Starts true so that a source loaded before startPlay is only set, not started; postPlay and
     * playYoutube read it when their posted work runs.
     */
    private boolean isPause = true;
    /**
     * Listeners supplied by callers through the overridden setters; init's own listeners call them
     * after updating flow.
     */
    private IMediaPlayer.OnErrorListener exErrorListener;
    private IMediaPlayer.OnPreparedListener exPrepareListener;
    private IMediaPlayer.OnCompletionListener exCompletionListener;
    /**
     * First comment returned by the lookup in startPlay; its PageUrl is played, and its
     * FollowingID and TargetID address the view log.
     */
    private Comment endpoint;
    private VisualizerView mVisualView;
    /**
     * Captured at prepare time, because flow is overwritten with SUCCESS there and the source that
     * succeeded would otherwise be lost.
     */
    private boolean usedEndpoint = false;
    /** Set once this playback's view log is sent; startPlay clears it when playback runs again. */
    private boolean viewLogged = false;
    /**
     * Offset in milliseconds applied by the next start only, then reset to 0; zero means no seek.
     */
    private int startPosition = 0;

    private enum Flow {WAITING, ENDPOINT, S3, YOUTUBE, ORIGINAL, FAILED, SUCCESS}

    public ItemVideoView(Context context) {
        super(context);
        init(context);
    }

    public ItemVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ItemVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Registers the internal listeners through super, because this class's own setters only store
     * the caller's listener and would never reach the player.
     */
    private void init(final Context context) {
        super.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Must be read before flow is replaced on the next line.
                usedEndpoint = (flow == Flow.ENDPOINT);
                flow = Flow.SUCCESS;
                if (exPrepareListener != null) {
                    exPrepareListener.onPrepared(mp);
                }

                // The visualizer is configured only for items carrying audio extra info, and it is
                // bound to the player's audio session.
                if (mVisualView != null && item != null && item.hasExtraInfo("audio")) {
                    mVisualView.config(mp.getAudioSessionId());
                    mVisualView.setVisualizeColor(context.getResources().getColor(R.color.colorPrimary));
                }
            }
        });
        super.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Example: the endpoint URL fails, so playNoEndpoint tries the mirror for a
                // YouTube link. If that fails too, flow is S3 and the extracted YouTube stream is
                // tried, and a further failure lands in FAILED. The caller's listener is still
                // told of every error.
                if (flow == Flow.ENDPOINT) {
                    playNoEndpoint();
                } else if (flow == Flow.S3) {
                    playYoutube();
                } else {
                    flow = Flow.FAILED;
                }

                if (exErrorListener != null) {
                    exErrorListener.onError(mp, what, extra);
                }
                // Returning true reports the error as handled by this view.
                return true;
            }
        });

        super.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Completion counts as a full view, so the duration is logged rather than the
                // current position.
                sendViewLog(true);
                if (exCompletionListener != null) {
                    exCompletionListener.onCompletion(mp);
                }
            }
        });

        mVisualView = new VisualizerView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT);
        addView(mVisualView, layoutParams);
    }

    public void setItem(Chat item) {
        this.item = item;
    }

    /**
     * From WAITING the source lookup runs asynchronously and playback begins later in postPlay;
     * from a loaded state the player is started directly. In ORIGINAL or FAILED no start is issued
     * here, and only isPause is cleared.
     */
    public void startPlay() {
        if (flow == Flow.WAITING) {
            // Only the first comment of a successful, non-empty result is used; any other outcome
            // falls back to playNoEndpoint.
            CommentProxy.getInstance().getList(item.FollowingID, item.ID, 6, 90,
                    null, false, 3, null, new CommentListCallback() {
                        @Override
                        public void callback(List<Comment> comments) {
                            if (ret == 1 && comments.size() > 0) {
                                flow = Flow.ENDPOINT;
                                endpoint = comments.get(0);
                                postPlay(endpoint.PageUrl);
                            } else {
                                playNoEndpoint();
                            }
                        }
                    });
        } else if (flow == Flow.SUCCESS || flow == Flow.YOUTUBE || flow == Flow.ENDPOINT || flow == Flow.S3) {
            // A replay (the looping callers call startPlay from onCompletion) is a new viewing.
            viewLogged = false;
            if (startPosition > 0) {
                seekTo(startPosition);
            }
            start();
            startPosition = 0;
        }
        // Cleared after the request is issued; the posted work in postPlay reads it later, once
        // the source is set.
        isPause = false;
    }

    /**
     * With isPause set, a source loaded afterwards by postPlay or playYoutube is set but not
     * started.
     */
    public void pausePlay() {
        isPause = true;
        super.pause();
    }

    private void playNoEndpoint() {
        if (item.PageUrl.contains("://youtu.be/") || item.PageUrl.contains("youtube.com/watch?v=")) {
            flow = Flow.S3;
            // The mirror path is built from the configured domain and the item's AccountID and ID,
            // and it ends in .mp4.
            String s3Url = "http://" + TransferConfig.get().usS3Domain + "/flash/" + item.AccountID + "/" + item.ID + ".mp4";
            postPlay(s3Url);
        } else {
            flow = Flow.ORIGINAL;
            postPlay(TransferMgr.signUrl(item.PageUrl));
        }

    }

    private void playYoutube() {
        post(new Runnable() {
            @Override
            public void run() {
                // A failed extraction (ret other than 1) leaves flow at S3 and starts nothing.
                YoutubeUtil.extractUrl(getContext(), item.PageUrl, new BaseCallback() {
                    @Override
                    public void callback() {
                        if (ret == 1) {
                            flow = Flow.YOUTUBE;
                            setVideoPath(result);
                            if (!isPause) {
                                if (startPosition > 0) {
                                    seekTo(startPosition);
                                }
                                start();
                                startPosition = 0;
                            }
                        }
                    }
                });
            }
        });
    }

    private void postPlay(final String url) {
        // Posted so the path is set and playback is started from the view's message queue,
        // whatever thread the proxy callback ran on.
        post(new Runnable() {
            @Override
            public void run() {
                setVideoPath(url);
                if (!isPause) {
                    if (startPosition > 0) {
                        seekTo(startPosition);
                    }
                    start();
                    startPosition = 0;
                }
            }
        });
    }

    @Override
    public void release(boolean cleartargetstate) {
        // Logged before super.release so that the position is read before the player is released.
        sendViewLog(false);
        if (mVisualView != null) {
            mVisualView.release();
        }
        super.release(cleartargetstate);
    }

    /**
     * Position is the duration on completion and the current position on release. It is sent under
     * the photoid parameter, along with a message naming the host user's account.
     */
    private void sendViewLog(boolean isFull) {
        // Logs only playback that succeeded from the endpoint, once per playback (completion and
        // the later release do not both log). endpoint is non-null here because usedEndpoint
        // needs flow == ENDPOINT, which is only set after endpoint is assigned.
        if (flow == Flow.SUCCESS && usedEndpoint && !viewLogged) {
            viewLogged = true;
            int position;
            if (isFull) {
                position = getDuration();
            } else {
                position = getCurrentPosition();
            }
            User user = UserProxy.getInstance().getHostUser();
            List<NameValue> paras = NameValue.list();
            paras.add(new NameValue("message", user.getAccountName() + " watched this endpoint."));
            paras.add(new NameValue("photoid", position));
            // The reply is ignored; nothing depends on whether the log was accepted.
            CommentProxy.getInstance().sendComment(endpoint.FollowingID, endpoint.TargetID, 6, 92, paras, new CommentCallback() {
                @Override
                public void callback(Comment comment) {
                }
            });
        }
    }

    @Override
    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        exErrorListener = l;
    }

    @Override
    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        exPrepareListener = l;
    }

    @Override
    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        exCompletionListener = l;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }
}
