/*
 * Shows one event as a card in a pager. The card fills category, name and description text and
 * shows the cover either as a still image or as a muted looping video. bind chooses the mode from
 * the cover URL's ending and sets which view is visible. start, pause and release act on the
 * player only when that choice left the video visible. Tapping the card opens the bound event, so
 * bind must run first.
 */
package com.garmeren.module.fund.holder;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.widget.BasePageHolder;
import com.squareup.picasso.Picasso;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class FundPageHolder extends BasePageHolder<Event> {

    private CardView cardView;
    private IjkVideoView videoView;
    private ImageView imageView;
    private TextView channelView;
    private TextView nameView;
    private TextView descView;
    /**
     * Set by bind and read by the card's click listener.
     */
    private Event mEvent;

    public FundPageHolder(Activity activity, ViewGroup parent, Long channelId) {
        this.mActivity = activity;
        this.mContainer = parent;
        this.mChannelId = channelId;

        View view = LayoutInflater.from(activity).inflate(R.layout.fund_page_item_view, parent, false);

        this.cardView = (CardView) view.findViewById(R.id.fund_card_view);
        // The tag lets code holding only the card view get back to this holder.
        this.cardView.setTag(this);

        this.videoView = (IjkVideoView) view.findViewById(R.id.cover_video_view);
        this.imageView = (ImageView) view.findViewById(R.id.cover_image_view);
        this.channelView = (TextView) view.findViewById(R.id.channel_name_view);
        this.nameView = (TextView) view.findViewById(R.id.fund_name_view);
        this.descView = (TextView) view.findViewById(R.id.fund_desc_view);

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityHelper.goEvent(mActivity, mEvent);
            }
        });
    }

    public void bind(final Event event, int position, int count) {
        this.mEvent = event;
        // Each text field is set only when its value is present. A reused card therefore keeps the
        // previous event's text for any field the new event lacks.
        if(event.hasTransferInfo("category")) {
            this.channelView.setText(event.getTransferInfo("category"));
        }
        if (!TextUtils.isEmpty(event.DeviceName)) {
            this.nameView.setText(event.DeviceName);
        }
        if (!TextUtils.isEmpty(event.Description)) {
            this.descView.setText(event.Description);
        }
        if (!TextUtils.isEmpty(event.CoverUrl)) {
            // The test is on the lowercased ending: "cover.JPG" and "a.png" load as images, while
            // "clip.mp4" or "photo.jpeg" go to the video player.
            if (event.CoverUrl.toLowerCase().endsWith("png") || event.CoverUrl.toLowerCase().endsWith("jpg")) {
                this.imageView.setVisibility(View.VISIBLE);
                this.videoView.setVisibility(View.GONE);
                Picasso.with(mActivity).load(TransferMgr.signUrl(event.CoverUrl)).into(imageView);
            } else {
                this.imageView.setVisibility(View.GONE);
                this.videoView.setVisibility(View.VISIBLE);

                // The CPU check picks the Ijk player; otherwise the view falls back to the Android
                // player.
                boolean suportIjk = SystemUtil.checkCpuArchInfo();
                if(suportIjk) {
                    this.videoView.setIjkPlayer();
                } else {
                    this.videoView.setAndroidPlayer();
                }
                this.videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                    public void onCompletion(IMediaPlayer mp) {
                        // Restarting on completion loops the cover video.
                        videoView.start();
                    }
                });

                this.videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(IMediaPlayer mp) {
                        // Volume is set to 0 on both channels as soon as the player is prepared,
                        // so the cover plays silently.
                        mp.setVolume(0.0f, 0.0f);
                    }
                });
                this.videoView.setVideoPath(TransferMgr.signUrl(event.CoverUrl));
            }
        }
    }

    @Override
    public void start() {
        // The video view is visible only when bind chose the video branch, so image covers skip
        // playback control.
        if(videoView.getVisibility() == View.VISIBLE){
            videoView.start();
        }
    }

    @Override
    public void pause() {
        if(videoView.getVisibility() == View.VISIBLE){
            videoView.pause();
        }
    }

    @Override
    public void release() {
        if(videoView.getVisibility() == View.VISIBLE) {
            videoView.release(true);
        }
    }

    public CardView getView() {
        return cardView;
    }
}
