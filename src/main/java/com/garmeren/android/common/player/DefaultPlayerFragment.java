/*
 * Plays a Chat entry in an ItemVideoView under a blurred avatar cover and maps the player's
 * callbacks onto the status listener held by PlayerFragment. The host must call setEntry after
 * onCreateView, because setEntry uses the video view at once; it then calls seekTo and start.
 * onResume and resume start playback only once a Chat has been set, and onPause and pause stop it
 * only while it is playing. stopPlayback saves the playback position in currentPosition, and
 * onDestroy posts that value in a PlayerSeekToEvent along with the chat ID.
 */
package com.garmeren.android.common.player;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.events.PlayerSeekToEvent;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.ItemVideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.AndroidMediaController;

public class DefaultPlayerFragment extends PlayerFragment {

    private static final String TAG = "DefaultPlayerFragment";
    private ImageView coverImageView;

    private ItemVideoView mVideoView;

    private AndroidMediaController mMediaController;

    private Chat mChat;

    /**
     * The arguments bundle is empty; all state arrives later through setEntry, seekTo and the
     * status listener.
     */
    public static PlayerFragment newInstance() {
        PlayerFragment fragment = new DefaultPlayerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_default_player, container, false);
        coverImageView = (ImageView) contentView.findViewById(R.id.cover_image_view);
        // The controller is built here but is attached to the video view only when
        // enableController is called.
        mMediaController = new AndroidMediaController(getActivity(), getActivity());
        mVideoView = (ItemVideoView) contentView.findViewById(R.id.video_view);

        // Errors are shown as a Snackbar. Returning true marks the error as handled by this
        // listener.
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                String err_msg;
                if (what == 200) {
                    err_msg = "Invalid progressive playback";
                } else {
                    err_msg = "Unknown";
                }
                // The try stops an exception from creating or showing the Snackbar from escaping
                // the player callback.
                try {
                    Snackbar.make(mVideoView, err_msg, Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                if (statusListener != null) {
                    statusListener.onCompletion();
                }
            }
        });
        // onInitial fires here when the media is prepared and also from onViewCreated, so a
        // listener can get it twice.
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                if (statusListener != null) {
                    statusListener.onInitial();
                }
            }
        });

        // Only inside AutoPlayActivity does each direct child of the video view get a click
        // handler that posts FullScreenEvent; deeper descendants get none.
        if (getActivity() instanceof AutoPlayActivity) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new FullScreenEvent());
                }
            };
            for (int i = 0; i < mVideoView.getChildCount(); i++) {
                View view = mVideoView.getChildAt(i);
                view.setOnClickListener(clickListener);
            }
        }

        // configOrient does nothing unless the app configuration is "poollive".
        configOrient(mVideoView, getActivity().getResources().getConfiguration(), "poollive");
        return contentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configOrient(mVideoView, newConfig, "poollive");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The mChat check keeps playback from starting before setEntry has given the view an item.
        if (mVideoView != null && mChat != null) {
            mVideoView.startPlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pausePlay();

        }
    }

    @Override
    public void onDestroy() {
        if (mChat != null && mVideoView != null) {
            // currentPosition holds the value saved by the last stopPlayback; if stopPlayback
            // never ran it is still 0.
            EventBus.getBus().post(new PlayerSeekToEvent(mChat.ID, currentPosition));
        }
        super.onDestroy();
    }

    @Override
    public void resume() {
        // Does the same as onResume, for callers that drive playback outside the fragment
        // lifecycle.
        if (mVideoView != null && mChat != null) {
            mVideoView.startPlay();
        }
    }

    @Override
    public void pause() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pausePlay();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        if (statusListener != null) {
            statusListener.onInitial();
            statusListener.onViewed();
        }
    }

    @Override
    public void enableController() {
        mVideoView.setMediaController(mMediaController);
    }

    @Override
    public void disableController() {
        mVideoView.setMediaController(null);
    }

    @Override
    public void start() {
        // startPosition comes from seekTo and defaults to 0; it is set on the view before playback
        // starts.
        mVideoView.setStartPosition(startPosition);
        mVideoView.startPlay();
        // Clears the view's background color once playback starts.
        mVideoView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void stopPlayback() {
        // The position is read before the player stops, so that onDestroy can report where
        // playback ended.
        currentPosition = mVideoView.getCurrentPosition();
        mVideoView.stopPlayback();
    }

    @Override
    public void release(boolean b) {

    }

    @Override
    public void setTitle(String text) {

    }

    @Override
    public void setEntry(Entry en) {
        super.setEntry(en);
        // Any Entry that is not a Chat throws ClassCastException here. mVideoView must already
        // exist, so this call must follow onCreateView.
        mChat = (Chat) en;
        mVideoView.setItem(mChat);
        if (getActivity() != null) {
            // The cover is updated on the UI thread, so setEntry may be called from another
            // thread; without an attached activity the cover is not loaded.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    coverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The avatar is requested at size 640, using initials from the first and last
                    // name and a background color from AccountID. The returned bitmap is blurred
                    // with radius 30 before it becomes the cover.
                    FaceLoader.load(getActivity(), mChat.AccountID, Util.getShortName(mChat.m_FirstName, mChat.m_LastName), Util.getBackgroundColor(mChat.AccountID), 640, new FaceLoader.FaceHandler() {
                        @Override
                        public void handleBitmap(Bitmap bitmap) {
                            Bitmap bmp = ImageUtil.blurImage(bitmap, 30, false);
                            coverImageView.setImageBitmap(bmp);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void setVideoPath(String url) {
        // The URL is stored on the chat's PageUrl, not on the base videoUrl, so setEntry must come
        // first or mChat is null.
        mChat.PageUrl = url;
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 before the view exists.
        return mVideoView != null ? mVideoView.getCurrentPosition() : 0;
    }
}
