/*
 * Plays a slideshow of pictures behind the player interface. start shows the initial url, if there
 * is one, and launches a background thread that ticks once a second. Once more than four ticks
 * have passed since the last switch and the queue holds a url, the thread takes the next url and
 * sends it to a Handler. The Handler loads it with Picasso into a square image sized to the screen
 * width. Urls join the queue through the bus subscription to host photo comments, and stopping,
 * releasing or destroying ends the thread by clearing its running flag.
 */
package com.garmeren.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.common.player.PlayerFragment;
import com.garmeren.android.events.autoplay.FullScreenEvent;
import com.garmeren.android.events.broadcast.HostPhotoCommentEvent;
import com.garmeren.android.utils.SystemUtil;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.concurrent.ConcurrentLinkedQueue;

public class PicturePlayerFragment extends PlayerFragment {

    private ImageView pictureView;
    private PlayThread playThread;
    /**
     * time counts the ticks since start and drives getCurrentPosition; remain counts the ticks
     * since the last picture switch.
     */
    private int time = 0;
    private int remain = 0;

    /**
     * A concurrent queue, because the bus subscriber adds urls while the play thread polls them.
     */
    public ConcurrentLinkedQueue<String> mPhotoQueue = new ConcurrentLinkedQueue();

    public static PicturePlayerFragment newInstance() {
        PicturePlayerFragment instance = new PicturePlayerFragment();
        Bundle bundle = new Bundle();
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hasRegisterBus keeps registration to once, and onDestroy unregisters only when it is
        // set.
        if (!hasRegisterBus) {
            EventBus.getBus().register(this);
        }
        hasRegisterBus = true;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        if (statusListener != null) {
            statusListener.onViewed();
        }
    }

    @Override
    public void setTitle(String title) {

    }

    private class PlayThread extends Thread {

        /**
         * Volatile, so the loop sees a false value written by another thread. The loop still
         * finishes its current sleep first, up to about a second.
         */
        public volatile boolean running = true;

        @Override
        public void run() {
            while (running) {
                try {
                    this.sleep(1000);
                } catch (InterruptedException ine) {
                    ine.printStackTrace();
                }
                time++;
                remain++;
                // More than 4 means at least 5 ticks. After a switch remain is 0 and reaches 5 on
                // the fifth tick, so queued pictures change about every five seconds. With an
                // empty queue remain keeps growing, so a newly queued url shows on the next tick.
                if (remain > 4 && mPhotoQueue.size() > 0) {
                    String url = mPhotoQueue.poll();
                    remain = 0;
                    Message message = showPhotoHandler.obtainMessage(0, url);
                    showPhotoHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, which is
     * how the play thread's urls reach the view.
     */
    public Handler showPhotoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Messages that arrive after the fragment has detached are dropped.
            if (getActivity() != null) {

                String url = msg.obj.toString();
                // Resizes to a square as wide as the screen; centerInside keeps the aspect ratio
                // inside that square.
                Picasso.with(getContext()).load(url).centerInside().
                        resize(SystemUtil.getScreenWidth(getActivity()), SystemUtil.getScreenWidth(getActivity())).into(pictureView);
            }
        }
    };


    @Override
    public void start() {
        if (statusListener != null) {
            statusListener.onInitial();
        }
        // The inherited url is shown at once, before the thread starts taking from the queue.
        if (!TextUtils.isEmpty(videoUrl)) {
            Message message = showPhotoHandler.obtainMessage(0, videoUrl);
            showPhotoHandler.sendMessage(message);
        }
        playThread = new PlayThread();
        playThread.start();
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void stopPlayback() {
        if (playThread != null) {
            playThread.running = false;
            playThread = null;
        }
    }

    @Override
    public void enableController() {

    }

    @Override
    public void disableController() {

    }

    @Override
    public int getCurrentPosition() {
        // Converts ticks to milliseconds; for example, 7 ticks gives 7000.
        return time * 1000;
    }

    @Override
    public void release(boolean flag) {
        if (playThread != null) {
            playThread.running = false;
            playThread = null;
        }
    }

    @Subscribe
    public void whenHostPhotoComment(HostPhotoCommentEvent ev) {
        // Null or empty cover urls are never queued.
        if (!TextUtils.isEmpty(ev.coverUrl)) {
            mPhotoQueue.add(ev.coverUrl);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_picture_player, container, false);
        pictureView = (ImageView) rootView.findViewById(R.id.picture_image_view);
        // Only inside AutoPlayActivity does tapping the picture post a full screen event.
        if (getActivity() instanceof AutoPlayActivity) {
            pictureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getBus().post(new FullScreenEvent());
                }
            });
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops the play thread before unregistering from the bus and calling the superclass.
        if (playThread != null) {
            playThread.running = false;
            playThread = null;
        }
        if (hasRegisterBus) {
            EventBus.getBus().unregister(this);
        }
        hasRegisterBus = false;
        super.onDestroy();
    }

}
