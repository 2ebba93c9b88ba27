/*
 * Wraps a child player fragment as one autoplay page and turns its states into the page callback's
 * started, progress and finished calls. onCreateView creates a fresh player and adds it as a
 * child; start waits until the player reports onViewed. Videos report progress from the player
 * position and finish on completion, while pictures use the base-class timer. pause and dispose
 * cancel both the ticker and the timer before touching the player.
 */
package com.garmeren.android.fragments.autoplay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.common.player.DefaultPlayerFragment;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.fragments.PicturePlayerFragment;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.google.gson.Gson;

/**
 * A media page: a chat with a video (PageUrl) plays in a DefaultPlayerFragment and finishes when
 * the video completes; a chat with only a picture shows it in a PicturePlayerFragment for
 * PICTURE_TIME. The chat is handed to the player on the first start, so pages the pager builds
 * ahead stay silent until they are selected.
 */
public class AutoplayMediaFragment extends AbstractAutoplayFragment {

    private static final int PICTURE_TIME = 5000;

    private Chat chat;
    private PlayerFragment playerFragment;
    /**
     * viewed is set once the child player has reported onViewed; entrySet once the chat has been
     * handed to it. startPending is set when start arrived before viewed.
     */
    private boolean viewed = false;
    private boolean entrySet = false;
    private boolean startPending = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reports the player position every 500 ms while a video plays. It reposts itself until pause,
     * dispose or completion removes it.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (playStateCallback != null && playerFragment != null) {
                playStateCallback.onProgress(playerFragment.getCurrentPosition());
            }
            handler.postDelayed(this, 500);
        }
    };

    public static AutoplayMediaFragment newInstance(Long nagId, Chat chat) {
        AutoplayMediaFragment fragment = new AutoplayMediaFragment();
        Bundle bundle = new Bundle();
        bundle.putString("CHAT", new Gson().toJson(chat));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chat = new Gson().fromJson(getArguments().getString("CHAT"), Chat.class);
    }

    private boolean isVideo() {
        return !TextUtils.isEmpty(chat.PageUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_autoplay_media, container, false);
        // A page the pager dropped and builds again gets a fresh player.
        viewed = false;
        entrySet = false;
        // The choice rests only on PageUrl: a non-empty one picks the video player, anything else
        // the picture player.
        playerFragment = isVideo() ? DefaultPlayerFragment.newInstance() : PicturePlayerFragment.newInstance();
        playerFragment.setOnStatusListener(new PlayerFragment.OnStatusListener() {
            @Override
            public void onInitial() {
            }

            @Override
            public void onCompletion() {
                // Stops the progress reports before telling the host that the page has finished.
                handler.removeCallbacks(progressTicker);
                if (playStateCallback != null) {
                    playStateCallback.onFinished();
                }
            }

            @Override
            public void onViewed() {
                viewed = true;
                // A start that came too early is replayed here, once the player can accept it.
                if (startPending) {
                    start();
                }
            }
        });
        // The commit is asynchronous, so the child is not ready on return; start therefore waits
        // for onViewed.
        getChildFragmentManager().beginTransaction().replace(R.id.player_layout, playerFragment).commit();
        return contentView;
    }

    @Override
    public void start() {
        // For example, the pager selects a page whose player has not reported onViewed yet. start
        // records the request and returns, and onViewed calls start again.
        if (!viewed) {
            startPending = true;
            return;
        }
        startPending = false;
        // The entry is given once per player, so a start after pause resumes playback instead of
        // loading again.
        if (!entrySet) {
            if (isVideo()) {
                playerFragment.setEntry(chat);
            } else {
                // A picture page hands the signed file URL to the picture player as its path.
                playerFragment.setVideoPath(TransferMgr.signUrl(chat.FileUrl));
            }
            entrySet = true;
        }
        playerFragment.start();
        if (isVideo()) {
            if (playStateCallback != null) {
                playStateCallback.onStarted();
            }
            // Removing first keeps a single ticker running even if start is called twice.
            handler.removeCallbacks(progressTicker);
            handler.post(progressTicker);
        } else {
            // Picture pages have no completion of their own, so the base timer ends them after
            // PICTURE_TIME.
            startTimer(PICTURE_TIME);
        }
    }

    @Override
    public void pause() {
        startPending = false;
        handler.removeCallbacks(progressTicker);
        stopTimer();
        if (entrySet) {
            if (isVideo()) {
                playerFragment.pause();
            } else {
                // A picture page is stopped rather than paused, while the base timer keeps its
                // elapsed time for the next start.
                playerFragment.stopPlayback();
            }
        }
    }

    @Override
    public void dispose() {
        startPending = false;
        handler.removeCallbacks(progressTicker);
        stopTimer();
        // The player is stopped and released only if it was ever handed an entry.
        if (entrySet) {
            playerFragment.stopPlayback();
            playerFragment.release(true);
        }
    }
}
