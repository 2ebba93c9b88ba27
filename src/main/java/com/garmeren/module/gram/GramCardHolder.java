/*
 * Builds one card page for a Chat, which shows either a cover image or a muted inline video that
 * restarts when it ends, and sends a tap to the matching screen. The constructor inflates the
 * layout and stores this holder as the CardView tag. bindData then fills the views. The pager
 * adapter later calls start, pause and release, which act only when bindData took the video
 * branch. A tap goes through forChat, which takes the first route that matches, in a fixed order.
 */
package com.garmeren.module.gram;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.ItemVideoView;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.view.timeline.animation.ImageScaleAnimation;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class GramCardHolder extends CardDeforeHolder {
    private Chat mChat;
    private Activity mContext;
    /**
     * Set from the constructor's eventId argument; forChat passes it to the HLS player as the
     * channel in its last route.
     */
    private Long mChannelId;
    private CardView cardView;
    private TextView title;
    private TextView time;
    private ItemVideoView videoView;
    private ImageView imageView;
    private ImageView play;
    private TextView channelView;
    private TextView nameView;
    private TextView descView;
    private RelativeLayout linearLayout;


    public GramCardHolder(Activity context, ViewGroup parent, Long eventId, Chat chat) {
        mContext = context;
        mChannelId = eventId;
        View item = LayoutInflater.from(context).inflate(R.layout.card_page_item_view, parent, false);
        cardView = item.findViewById(R.id.fund_card_view);
        // The adapter reads this tag to get the holder back from a CardView in destroyItem, start
        // and pause.
        cardView.setTag(this);
        title = item.findViewById(R.id.textView_gram_card_title);
        time = item.findViewById(R.id.textView_gram_card_time);
        videoView = item.findViewById(R.id.cover_video_view);
        imageView = item.findViewById(R.id.cover_image_view);
        play = item.findViewById(R.id.play_imageView);
        channelView = item.findViewById(R.id.channel_name_view);
        nameView = item.findViewById(R.id.fund_name_view);
        descView = item.findViewById(R.id.fund_desc_view);
        linearLayout = item.findViewById(R.id.view);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads mChat when the tap happens, so the card routes whatever Chat bindData
                // stored last.
                forChat(mChat);
            }
        });
    }

    @Override
    public void bindData(Chat data) {
        mChat = data;
        // Title and message are set only when they are non-empty, so an empty value leaves the
        // text the view already has.
        if (!TextUtils.isEmpty(mChat.Title)) {
            title.setText(mChat.Title);
        }
        if (!TextUtils.isEmpty(mChat.Message)) {
            nameView.setText(mChat.Message);
        }
        // A relative time from DateUtil with the localized "ago" string appended after it.
        time.setText(DateUtil.getDateTimeAgo(time.getContext(), mChat.ModifyTime) + time.getContext().getResources().getString(R.string.ago));
        // An empty PageUrl means image mode. Any other PageUrl means video mode.
        if (TextUtils.isEmpty(mChat.PageUrl)) {
            // The match is on the lowercased ending, so "a.JPG" counts as an image. Other endings,
            // such as gif, change neither view's visibility.
            if (mChat.FileUrl.toLowerCase().endsWith("png") || mChat.FileUrl.toLowerCase().endsWith("jpg")) {
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                String signUrl = TransferMgr.signUrl(mChat.FileUrl);
                // The image is decoded at full screen width and at the screen height minus 230 dp
                // converted to pixels, then center-cropped. On success the image gets a scale
                // animation. On failure it falls back to a shadow image.
                Picasso.with(mContext).load(signUrl).resize(SystemUtil.getScreenWidth(mContext), SystemUtil.getScreenHeight(mContext) - Util.dip2px(mContext, 230)).centerCrop().into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        new ImageScaleAnimation(imageView).start();
                    }

                    @Override
                    public void onError() {
                        imageView.setImageResource(R.mipmap.shadow);
                    }
                });
            }
        } else {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            // The existing layout params object is changed in place: full screen width, and screen
            // height minus 280 dp converted to pixels.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.videoView.getLayoutParams();
            params.width = SystemUtil.getScreenWidth(mContext);
            params.height = SystemUtil.getScreenHeight(mContext) - Util.dip2px(mContext, 280);
            // Native player libraries are loaded before the first setItem/startPlay, on the CPUs
            // they are built for, as GramPageAdapter does.
            if (SystemUtil.checkCpuArchInfo()) {
                IjkMediaPlayer.loadLibrariesOnce(null);
                IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            }
            videoView.setItem(mChat);
            videoView.startPlay();
            if (videoView.isPlaying()) {
            }
            // Starting again on completion makes the clip loop.
            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    videoView.startPlay();
                }
            });
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    // Both channels are set to zero volume once the player is ready, so inline
                    // clips play silently.
                    iMediaPlayer.setVolume(0, 0);
                }
            });
        }
    }

    @Override
    public void forChat(final Chat chat) {
        // Routes are checked in order. A negative FromID opens the event with the absolute id, for
        // example FromID -42 fetches event 42. A non-zero ReferenceID fetches that event instead.
        if (chat.FromID < 0) {
            EventProxy.getInstance().getEvent(Math.abs(chat.FromID), new EventCallback() {

                @Override
                public void callback(final Event event) {
                    if (ret == 1) {
                        // The event callback may arrive off the main thread, so opening the
                        // activity is posted to the UI thread.
                        mContext.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ActivityHelper.goEvent(mContext, event);
                            }
                        });
                    }
                }
            });
        } else if (chat.ReferenceID != 0) {
            EventProxy.getInstance().getEvent(Math.abs(chat.ReferenceID), new EventCallback() {

                @Override
                public void callback(final Event event) {
                    if (ret == 1) {
                        mContext.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ActivityHelper.goEvent(mContext, event);
                            }
                        });
                    }
                }
            });
        } else if (chat.Type == 28 || chat.Type == 30 || chat.Type == 29) {
            // These three Type codes open the item screen by the chat's own ID.
            ItemActivity.goActivity(mContext, chat.ID);
        } else if (chat.relationItems != null && chat.relationItems.size() > 1) {
            // The array is sized to the list, so toArray fills it directly. For example, 3 related
            // ids become a long[3] for the autoplay screen. A single related item does not take
            // this route.
            Long[] ids = new Long[chat.relationItems.size()];
            AutoPlayActivity.goPlay(mContext, Util.toPrimitives(chat.relationItems.toArray(ids)));
        } else if (chat.hasExtraInfo("file")) {
            if (chat.PageUrl != null && chat.PageUrl.endsWith("pdf"))
                BrowserActivity.goActivity(mContext, mContext.getString(R.string.document), "http://mozilla.github.io/pdf.js/web/viewer.html?file=" + TransferMgr.signUrl(chat.PageUrl));
            else if (chat.PageUrl != null && (chat.PageUrl.endsWith("doc") || chat.PageUrl.endsWith("docx") || chat.PageUrl.endsWith("xlsx") || chat.PageUrl.endsWith("xls") || chat.PageUrl.endsWith("ppt") || chat.PageUrl.endsWith("pptx")))
                BrowserActivity.goActivity(mContext, mContext.getString(R.string.document), "https://view.officeapps.live.com/op/view.aspx?src=" + TransferMgr.signUrl(chat.PageUrl));
            else
                BrowserActivity.goActivity(mContext, mContext.getString(R.string.back), TransferMgr.signUrl(chat.PageUrl));
        } else {
            // The fallback opens the HLS player for the channel given to the constructor.
            HLSPlayerActivity.play(mContext, mChannelId, chat.ReferenceID != 0 ? Math.abs(chat.ReferenceID) : chat.ID, null, null, chat.ReferenceID != 0 ? chat.ID : 0);
        }
    }

    @Override
    public CardView getView() {
        return cardView;
    }

    @Override
    public void start() {
        // The visibility check limits playback control to cards bound in video mode. The play icon
        // is hidden while the video runs.
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            videoView.startPlay();
            play.setVisibility(View.GONE);
        }
    }

    @Override
    public void pause() {
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            // Pausing shows the play icon again.
            videoView.pausePlay();
            play.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void release() {
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            // Only the video branch holds a player to release. The adapter calls this from
            // destroyItem.
            videoView.release(true);
        }
    }
}
