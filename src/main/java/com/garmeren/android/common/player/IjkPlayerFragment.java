/*
 * Plays a Chat entry with the media controller always attached and skinned by a PlayerUI. The skin
 * is OrientPlayerUI under the "poollive" app configuration and DefaultPlayerUI otherwise. As in
 * the default player, prepare and completion go to the status listener, stopPlayback saves the
 * position, and onDestroy posts it together with the chat ID. The fragment registers on the event
 * bus in onCreateView, so whenHostPhotoComment can replace the cover, and unregisters in
 * onDestroy. Entries that carry "audio" extra info hide the video view behind a full-size cover
 * image; other entries get a blurred avatar cover.
 */
package com.garmeren.android.common.player;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.events.PlayerSeekToEvent;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.events.broadcast.HostPhotoCommentEvent;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemBarTintManager;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.ItemVideoView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.AndroidMediaController;

public class IjkPlayerFragment extends PlayerFragment {

    private static final String TAG = "IjkPlayerFragment";

    private ImageView coverImageView;

    private ItemVideoView mVideoView;

    private AndroidMediaController mMediaController;

    private Chat mChat;

    private SystemBarTintManager mTintManager;

    /**
     * Default title passed to the PlayerUI when the fragment is created without one; under
     * "poollive" setEntry replaces it with the chat's title.
     */
    private String title = "Test";

    private PlayerUI mPlayerUI;

    public static PlayerFragment newInstance() {
        PlayerFragment fragment = new IjkPlayerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The title is kept only in a field and no arguments bundle is set, so a fragment the system
     * recreates goes back to "Test".
     */
    public static PlayerFragment newInstance(String title) {
        PlayerFragment fragment = new IjkPlayerFragment();
        ((IjkPlayerFragment) fragment).title = title;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_ijk_player, container, false);

        mMediaController = new AndroidMediaController(getActivity(), getActivity());

        // The skin is chosen once here; under "poollive" onConfigurationChanged builds a new one
        // on each configuration change.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            mPlayerUI = new OrientPlayerUI(getContext());
        } else {
            mPlayerUI = new DefaultPlayerUI(getContext());
        }
        mPlayerUI.init(title);
        // The UI is set on the controller before the controller is attached to the video view
        // below.
        mMediaController.setPlayerUI(mPlayerUI);

        mVideoView = (ItemVideoView) contentView.findViewById(R.id.video_view);
        coverImageView = (ImageView) contentView.findViewById(R.id.cover_image_view);
        mVideoView.setMediaController(mMediaController);

        // Same handling as the default player: a Snackbar message, with true returned to mark the
        // error as handled.
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                String err_msg;
                if (what == 200) {
                    err_msg = "Invalid progressive playback";
                } else {
                    err_msg = "Unknown";
                }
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
        // onViewCreated here sends only onViewed, so onInitial arrives only when the media is
        // prepared.
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                if (statusListener != null) {
                    statusListener.onInitial();
                }
            }
        });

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

        // The flag is kept on the instance, so a second onCreateView on the same fragment does not
        // register it on the bus again.
        if (!hasRegisterBus) {
            EventBus.getBus().register(this);
        }
        hasRegisterBus = true;


        // Applies the 16:9 portrait height or the full landscape height only under "poollive".
        configOrient(mVideoView, getActivity().getResources().getConfiguration(), "poollive");
        return contentView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        configOrient(mVideoView, newConfig, "poollive");

        // Under "poollive", each configuration change rebuilds the player skin with the current
        // title. Entries with SubType 21 get their seek bar hidden again, because the new skin
        // starts with it shown.
        if ("poollive".equals(AppConfiguration.get().APP)) {
            if (!SystemUtil.isLandscape(getContext())) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
                // configOrient zeroes the top margin only in landscape, so in portrait a 24 dp
                // margin is set here. The requestLayout that configOrient posts 200 ms later also
                // picks up this change.
                params.topMargin = Util.dip2px(getContext(), 24);
            }
            // The controller is detached before its UI is swapped and is attached again
            // afterwards, so the view takes the new skin.
            mVideoView.setMediaController(null);
            mPlayerUI = new OrientPlayerUI(getContext());
            mPlayerUI.init(title);
            if (mChat != null && mChat.SubType == 21) {
                mPlayerUI.hideSeekBar();
            }
            mMediaController.setPlayerUI(mPlayerUI);
            mVideoView.setMediaController(mMediaController);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        if (statusListener != null) {
            statusListener.onViewed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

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

        // The bus registration is dropped before the seek event is posted, and the flag is reset
        // so that a later onCreateView registers again.
        if (hasRegisterBus) {
            EventBus.getBus().unregister(this);
        }
        hasRegisterBus = false;
        if (mChat != null && mVideoView != null) {
            // Posts the position saved by the last stopPlayback, or 0 if it never ran.
            EventBus.getBus().post(new PlayerSeekToEvent(mChat.ID, currentPosition));
        }
        super.onDestroy();
    }

    @Override
    public void resume() {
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

    /**
     * Called by the Otto bus while the fragment is registered. An empty cover URL leaves the
     * current cover unchanged; otherwise the image is fitted inside the screen size.
     */
    @Subscribe
    public void whenHostPhotoComment(HostPhotoCommentEvent ev) {
        if (!TextUtils.isEmpty(ev.coverUrl)) {
            Picasso.with(getContext()).load(ev.coverUrl).centerInside().resize(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenHeight(getActivity())).into(coverImageView);
        }
    }

    @Override
    public void setEntry(Entry en) {
        super.setEntry(en);
        // chat is final so that the UI-thread runnable below can use it. A non-Chat entry throws
        // ClassCastException, and mVideoView must already exist.
        final Chat chat = (Chat) en;
        mChat = chat;
        mVideoView.setItem(mChat);
        // Only under "poollive" does the chat's title replace the current one; the skin is updated
        // only if it has already been built.
        if ("poollive".equals(AppConfiguration.get().APP) && chat != null) {
            title = chat.Title;
            if (mPlayerUI != null) {
                mPlayerUI.setTitle(title);
                if (chat.SubType == 21) {
                    mPlayerUI.hideSeekBar();
                }
            }
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // For entries with "audio" extra info, the cover is the chat's FileUrl image
                    // when one is set and the avatar at size 512 otherwise. The video view is then
                    // hidden.
                    if (chat.hasExtraInfo("audio")) {
                        coverImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        if (!TextUtils.isEmpty(chat.FileUrl)) {
                            Picasso.with(getContext()).load(chat.FileUrl).centerInside().resize(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenHeight(getActivity())).into(coverImageView);
                        } else {
                            // FaceLoader gets the absolute value of AccountID, while the
                            // background color uses the raw AccountID.
                            FaceLoader.load(getContext(), Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), 512, coverImageView);
                        }
                        mVideoView.setVisibility(View.GONE);
                    } else {
                        // Other entries get the same blurred 640 avatar cover as in the default
                        // player.
                        coverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        FaceLoader.load(getActivity(), chat.AccountID, Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), 640, new FaceLoader.FaceHandler() {
                            @Override
                            public void handleBitmap(Bitmap bitmap) {
                                Bitmap bmp = ImageUtil.blurImage(bitmap, 30, false);
                                coverImageView.setImageBitmap(bmp);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void setTitle(String text) {

    }

    @Override
    public void enableController() {
        // Under "poollive" the controller stays attached, so this call does nothing there.
        if (!"poollive".equals(AppConfiguration.get().APP)) {
            mVideoView.setMediaController(mMediaController);
        }
    }

    @Override
    public void disableController() {
        // Under "poollive" the controller is never detached here either.
        if (!"poollive".equals(AppConfiguration.get().APP)) {
            mVideoView.setMediaController(null);
        }
    }

    @Override
    public void start() {
        mVideoView.setStartPosition(startPosition);
        // The start position is set first, then setIjkPlayer is called, and only then does
        // playback start.
        mVideoView.setIjkPlayer();
        mVideoView.startPlay();
    }

    @Override
    public void stopPlayback() {
        // The position is read before the player stops, so onDestroy can report it.
        currentPosition = mVideoView.getCurrentPosition();
        mVideoView.stopPlayback();
    }

    @Override
    public void release(boolean b) {
        // The flag is passed straight through to the video view.
        mVideoView.release(b);
    }

    @Override
    public int getCurrentPosition() {
        return mVideoView != null ? mVideoView.getCurrentPosition() : 0;
    }

    @Override
    public void setVideoPath(String url) {
        // The URL is stored on the chat's PageUrl, so setEntry must come first or mChat is null.
        mChat.PageUrl = url;
    }
}
