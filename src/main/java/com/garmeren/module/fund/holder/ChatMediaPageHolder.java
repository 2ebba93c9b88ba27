/*
 * Shows one chat item as a pager card. The card plays the item's video over a blurred backdrop, or
 * shows only its image. The constructor inflates the card and wires every button; each handler
 * reads mChat, so bind must run before any tap. bind registers the holder on the shared event bus,
 * and release unregisters it. start, pause and release touch the player only while bind has left
 * the video view visible. Seek events posted for this chat set the player's start position.
 */
package com.garmeren.module.fund.holder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.events.PlayerSeekToEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.ItemVideoView;
import com.garmeren.android.widget.BasePageHolder;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class ChatMediaPageHolder extends BasePageHolder<Chat> {

    private CardView cardView;
    /**
     * Shown and driven only when the bound chat has a page URL; start, pause and release test its
     * visibility to know this.
     */
    private ItemVideoView videoView;
    private ImageView imageView;
    private View playBtn;
    private TextView titleView;
    private TextView nameView;
    private TextView indexView;
    /**
     * Set by bind; every click handler and whenPlayerSeekTo dereference it.
     */
    private Chat mChat;
    /**
     * Picasso holds targets only weakly, so the field keeps the backdrop target alive until its
     * bitmap arrives.
     */
    private Target backdropTarget;

    public ChatMediaPageHolder(Activity activity, ViewGroup parent, Long channelId) {
        this.mActivity = activity;
        this.mContainer = parent;
        this.mChannelId = channelId;

        View view = LayoutInflater.from(activity).inflate(R.layout.chat_media_page_item_view, parent, false);

        this.cardView = (CardView) view.findViewById(R.id.fund_card_view);
        // The tag lets code holding only the card view get back to this holder.
        this.cardView.setTag(this);

        this.playBtn = view.findViewById(R.id.play_button);
        this.videoView = (ItemVideoView) view.findViewById(R.id.video_view);
        this.imageView = (ImageView) view.findViewById(R.id.image_view);
        this.titleView = (TextView) view.findViewById(R.id.title_view);
        this.nameView = (TextView) view.findViewById(R.id.name_view);
        this.indexView = (TextView) view.findViewById(R.id.index_text_view);

        this.videoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hands the current playback position to the player screen so it can resume there.
                // The room id goes along only when positive: a chat with t_RoomId 42 passes 42,
                // and one with null, 0 or -42 passes null.
                HLSPlayerActivity.play(mActivity, mChannelId, mChat.ID, mChat.t_RoomId != null && mChat.t_RoomId > 0 ? mChat.t_RoomId : null, videoView.getCurrentPosition(), null);
            }
        });

        this.videoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                videoView.pause();
                playBtn.setVisibility(View.VISIBLE);
                // Returning true consumes the long press, so the click handler that opens the
                // player does not also fire.
                return true;
            }
        });

        view.findViewById(R.id.like_icon_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> paras = NameValue.list();
                paras.add(new NameValue("message", "From Youtube"));
                paras.add(new NameValue("title", mChat.Title));
                paras.add(new NameValue("fileurl", mChat.FileUrl));
                paras.add(new NameValue("pageurl", mChat.PageUrl));
                // The request carries the chat's title, file URL and page URL, and a toast reports
                // the outcome on the UI thread.
                ChatProxy.getInstance().chatApi(138529l, null, paras, new ChatCallback() {
                    public void callback(Chat chat, List<Comment> comments) {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(mActivity, ret == 1? "Add to favorite success" :"Operation failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });

        view.findViewById(R.id.share_icon_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read once before the request and made final so the callback can use the account
                // name in the share text.
                final Event profile = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
                List<NameValue> paras = NameValue.list();
                // The current time in milliseconds goes in as the tmp parameter.
                paras.add(new NameValue("tmp", System.currentTimeMillis()));
                paras.add(new NameValue("title", mChat.Title));
                paras.add(new NameValue("message", mChat.Message));
                paras.add(new NameValue("fileurl", mChat.FileUrl));
                paras.add(new NameValue("pageurl", mChat.PageUrl));
                paras.add(new NameValue("type", 11));
                // the reference depends on the sign of the room id, falling back to the chat itself
                if (mChat.t_RoomId != null && mChat.t_RoomId > 0) {
                    paras.add(new NameValue("subtype", 3));
                    paras.add(new NameValue("referenceid", mChat.t_RoomId));
                } else if (mChat.t_RoomId != null && mChat.t_RoomId < 0) {
                    // The id is negated so the reference is positive: t_RoomId -42 sends subtype 1
                    // with reference id 42.
                    paras.add(new NameValue("subtype", 1));
                    paras.add(new NameValue("referenceid", -mChat.t_RoomId));
                } else {
                    // Reached when t_RoomId is null or 0; the chat's own ID becomes the reference.
                    paras.add(new NameValue("subtype", 6));
                    paras.add(new NameValue("referenceid", mChat.ID));
                }

                ChatProxy.getInstance().chatApi(1470426l, null, paras, new ChatCallback() {
                    public void callback(Chat chat) {
                        if (ret == 1 && chat != null) {
                            // The share text names the sender and the app. Its body is the
                            // returned chat's title, or its message when the title is empty. Its
                            // image is the signed file URL, or null when there is no file.
                            final ShareEntry shareEntry = new ShareEntry(5, "From " + profile.getAccountName() + " (" + mActivity.getResources().getString(R.string.app_name) + ")",
                                    !TextUtils.isEmpty(chat.Title) ? chat.Title : chat.Message, chat.getShareUrl(),
                                    !TextUtils.isEmpty(chat.FileUrl) ? TransferMgr.signUrl(chat.FileUrl) : null,
                                    profile.getAccountName(), "");
                            // The share sheet is launched through runOnUiThread rather than
                            // straight from the callback.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShareHelper.sendShare(mActivity, shareEntry);
                                }
                            });
                        }
                    }
                });
            }
        });

        view.findViewById(R.id.more_icon_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive room id opens that room; otherwise the single item screen opens for
                // the chat's ID.
                if (mChat.t_RoomId != null && mChat.t_RoomId > 0) {
                    RoomActivity.goActivity(mActivity, mChat.t_RoomId);
                } else {
                    ItemActivity.goActivity(mActivity, mChat.ID);
                }
            }
        });

        view.findViewById(R.id.full_screen_icon_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same arguments as the tap on the video, but launches through
                // goPlayWithEmpty.
                HLSPlayerActivity.goPlayWithEmpty(mActivity, mChannelId, mChat.ID, (mChat.t_RoomId != null && mChat.t_RoomId > 0) ? mChat.t_RoomId : null, videoView.getCurrentPosition(), null);
            }
        });

        this.playBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                videoView.startPlay();
                playBtn.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The index label shows position exactly as given, so position 3 with count 10 reads "3 of
     * 10".
     */
    public void bind(final Chat chat, int position, int count) {
        EventBus.getBus().register(this);
        this.mChat = chat;
        this.titleView.setText(mChat.Title);
        this.indexView.setText(position + " of " + count);
        // A page URL selects the video layout. Without one, a file URL selects a plain image. With
        // neither, the media views keep whatever state they already had.
        if (!TextUtils.isEmpty(mChat.PageUrl)) {
            videoView.setVisibility(View.VISIBLE);
            videoView.setAndroidPlayer();

            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                public void onCompletion(IMediaPlayer mp) {
                    // Restarting on completion makes the video loop and keeps the play button
                    // hidden.
                    videoView.startPlay();
                    playBtn.setVisibility(View.GONE);
                }
            });

            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                }
            });
            videoView.setItem(mChat);
            if (!TextUtils.isEmpty(mChat.FileUrl)) {
                String fileUrl = TransferMgr.signUrl(mChat.FileUrl);
                // The image is scaled to 640 by 360 before blurring, which bounds the blur work.
                // The target is stored in backdropTarget as it is created.
                Picasso.with(mActivity).load(fileUrl).resize(640, 360).into(backdropTarget = new Target() {
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Bitmap newBitmap = ImageUtil.blurImage(bitmap, 30, false);
                        imageView.setImageBitmap(newBitmap);
                    }

                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
            } else {
                // With no file URL, the backdrop falls back to the author's face image at size
                // 360, built from the account id, the short name and a background color derived
                // from the account id, then blurred the same way.
                FaceLoader.load(mActivity, chat.AccountID, Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), 360, new FaceLoader.FaceHandler() {
                    @Override
                    public void handleBitmap(Bitmap bm) {
                        Bitmap newBitmap = ImageUtil.blurImage(bm, 30, false);
                        imageView.setImageBitmap(newBitmap);
                    }
                });
            }
        } else if (!TextUtils.isEmpty(mChat.FileUrl)) {
            videoView.setVisibility(View.GONE);
            // The image is loaded unresized and unblurred straight into imageView, and the video
            // view is hidden.
            Picasso.with(mActivity).load(TransferMgr.signUrl(mChat.FileUrl)).into(imageView);
        }
    }

    @Override
    public void start() {
        // Only a chat bound with a page URL has a visible player, so image-only cards ignore
        // start.
        if(videoView.getVisibility() == View.VISIBLE){
            videoView.startPlay();
            playBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void pause() {
        if(videoView.getVisibility() == View.VISIBLE){
            // Pausing shows the play button so the user can resume by tapping it.
            videoView.pausePlay();
            playBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void release() {
        // Unregisters before releasing the player, so no seek event reaches a released video view.
        EventBus.getBus().unregister(this);
        if(videoView.getVisibility() == View.VISIBLE) {
            videoView.release(true);
        }
    }

    @Subscribe
    public void whenPlayerSeekTo(PlayerSeekToEvent ev){
        // Only events whose itemId matches the bound chat's ID change the start position.
        if(ev.itemId == mChat.ID){
            videoView.setStartPosition(ev.position);
        }
    }

    @Override
    public CardView getView() {
        return cardView;
    }
}
