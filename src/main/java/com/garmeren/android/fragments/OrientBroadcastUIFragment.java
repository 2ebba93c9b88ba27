/*
 * Builds the on-screen overlay for a live broadcast. Setup reads the chat and link ids from the
 * arguments, inflates the layout, sizes two regions to a 16:9 band of the screen width, and then
 * requests the chat. When the chat arrives, setData fills in the host's avatar, name and viewer
 * icon. It also requests the host profile to set the follow button, and wires that button to a
 * confirm dialog that switches following on or off. Bus subscribers handle player UI events: one
 * shows or hides the comment area, the other opens the item screen. mChat and mUser are shared by
 * these callbacks and stay null until their requests succeed.
 */
package com.garmeren.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.common.player.ClickMoreEventFromPlayerUI;
import com.garmeren.android.common.player.SwitchCommentEventFromPlayerUI;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.AdvanceRecyclerView;
import com.garmeren.android.widget.EmojiLayout;
import com.squareup.otto.Subscribe;

import java.util.List;

/**
 * Broadcast overlay that takes the chat and link ids from the arguments, so create it with
 * newInstance.
 */
public class OrientBroadcastUIFragment extends MainBroadcastUIFragment {

    private AdvanceRecyclerView commentListView;
    private EmojiLayout emojiLayout;
    private ImageView headIconView;
    private TextView userNameView;
    private TextView viewerCountView;
    private ImageView liveCountImage;
    private TextView followBtn;
    private Chat mChat;
    private Event mUser;
    /**
     * Boxed, but newInstance unboxes it for putLong, so a null chatId throws NullPointerException
     * there.
     */
    private Long chatId;
    private long linkId;

    public static OrientBroadcastUIFragment newInstance(Long chatId, long linkId) {
        OrientBroadcastUIFragment instance = new OrientBroadcastUIFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("chatId", chatId);
        bundle.putLong("linkId", linkId);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void initActionInfoView(LayoutInflater inflater, ViewGroup container) {
        // Relies on the bundle set by newInstance; without it getArguments() is null, and a
        // missing key gives 0.
        chatId = getArguments().getLong("chatId");
        linkId = getArguments().getLong("linkId");
        contentView = (RelativeLayout) inflater.inflate(R.layout.fragment_broadcast_orient_ui, container, false);
        commentListView = (AdvanceRecyclerView) contentView.findViewById(R.id.comment_list_view);
        emojiLayout = (EmojiLayout) contentView.findViewById(R.id.emojiLayout);

        View cardInfoView = contentView.findViewById(R.id.card_info_layout);
        if (cardInfoView != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardInfoView.getLayoutParams();
            // The card starts below a 16:9 band of the screen width. Multiplying before dividing
            // keeps integer precision: a width of 1080 gives 9720 / 16 = 607.
            layoutParams.topMargin = SystemUtil.getScreenWidth(getActivity())*9 / 16;
        }

        View buttonLayoutView = contentView.findViewById(R.id.button_layout_container);
        if (buttonLayoutView != null) {
            ViewGroup.LayoutParams layoutParams = buttonLayoutView.getLayoutParams();
            // The button container gets the same 9:16-of-width height, so it covers exactly the
            // band above the card.
            layoutParams.height = SystemUtil.getScreenWidth(getActivity())*9 / 16;
        }

        headIconView = (ImageView) contentView.findViewById(R.id.head_icon_view);
        userNameView = (TextView) contentView.findViewById(R.id.name_tv);
        viewerCountView = (TextView) contentView.findViewById(R.id.live_info_view);
        liveCountImage = (ImageView) contentView.findViewById(R.id.viewer_icon_view);
        followBtn = (TextView) contentView.findViewById(R.id.follow_button);

        // Only the chat is used; the comment list passed to the callback is ignored here, and
        // setData returns early on a null chat.
        ChatProxy.getInstance().getChat(chatId, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                mChat = chat;
                setData(mChat);
            }
        });
    }

    @Subscribe
    public void whenSwitchCommentFromPlayerUI(SwitchCommentEventFromPlayerUI ev) {
        // True shows the comments, emoji bar and action bar. False hides them and also asks for
        // full screen.
        if (ev.switchFlag == true) {
            commentListView.setVisibility(View.VISIBLE);
            emojiLayout.setVisibility(View.VISIBLE);
            showCommentActionBar(true);
        } else {
            commentListView.setVisibility(View.GONE);
            emojiLayout.setVisibility(View.GONE);
            showCommentActionBar(false);

            EventBus.getBus().post(new OpenFullScreenEvent(true));
        }
    }

    @Override
    public void refreshData(Chat c, List<Comment> comments) {
        super.refreshData(c, comments);
    }

    /**
     * The parameter shadows the field and is final so the anonymous runnables and callbacks can
     * capture it.
     */
    private void setData(final Chat mChat) {
        if (mChat == null) return;
        // runOnUiThread runs at once when already on the UI thread, otherwise it posts, so the
        // view updates are safe from the network callback.
        realActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (headIconView != null) {
                    String shortname = Util.getShortName(mChat.m_FirstName, mChat.m_LastName);
                    // The absolute account id selects both the face and its background colour, and
                    // the image is sized to the icon's layout width.
                    FaceLoader.load(getContext(), Math.abs(mChat.AccountID), shortname, Util.getBackgroundColor(Math.abs(mChat.AccountID)), headIconView.getLayoutParams().width, headIconView);
                }
                userNameView.setText(mChat.getAccountName());
                // SubType 21 shows the friends icon and anything else the viewer icon;
                // upDateLiveCount uses the same test to choose which count to show.
                if (mChat != null && mChat.SubType == 21) {
                    liveCountImage.setImageResource(R.mipmap.poollive_friends);
                } else {
                    liveCountImage.setImageResource(R.mipmap.poollive_viewer);
                }
            }
        });
        // The profile request runs in parallel with the UI update above; its result decides the
        // follow button state.
        UserProxy.getInstance().getProfile(mChat.AccountID, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                // mUser is stored only on success, so until then the follow button's click handler
                // does nothing.
                if (ret == 1 && event != null) {
                    mUser = event;
                    realActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The follow button appears only for someone else's broadcast; for the
                            // user's own account its visibility is left as the layout sets it.
                            if (Math.abs(mChat.getAccountId()) != AppConfiguration.get().ACCOUNT_ID) {
                                followBtn.setVisibility(View.VISIBLE);
                                // A confirm flag of 2 is treated as already followed, giving grey
                                // with the ordered text; any other value gives red with the follow
                                // text.
                                if (mUser.m_ConfirmFlag == 2) {
                                    followBtn.setText(realActivity.getString(R.string.poollive_ordered));
                                    followBtn.setBackgroundResource(R.drawable.rounder_light_grey);
                                } else {
                                    followBtn.setText(realActivity.getString(R.string.follow));
                                    followBtn.setBackgroundResource(R.drawable.rounder_light_red_1);
                                }
                            }
                        }
                    });
                }
            }
        });
        // Set on every setData call, replacing any earlier listener; it reads mUser only at click
        // time.
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUser != null) {
                    final boolean mIsFollowed;
                    // The follow state is captured once when the dialog opens, and both the
                    // message and the request below use this snapshot.
                    if (mUser.m_ConfirmFlag == 2) {
                        mIsFollowed = true;
                    } else {
                        mIsFollowed = false;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.GarmerenDialog);
                    // The message is the unfollow or follow string, then a space, then the account
                    // name.
                    builder.setMessage(new StringBuilder().append(getString(mIsFollowed ? R.string.unfollow : R.string.follow)).append(" ").append(mUser.getAccountName()).toString()).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Requests the opposite of the captured state for the profile's ID.
                            UserProxy.getInstance().confirmFollow(mUser.ID, !mIsFollowed, new BaseCallback() {
                                @Override
                                public void callback() {
                                    // Only a ret of 1 updates anything; otherwise the flag and the
                                    // button stay as they were.
                                    if (ret == 1) {
                                        dialog.dismiss();
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Flips the local flag to match the request:
                                                // followed becomes 0, not followed becomes 2. It
                                                // then repaints the button with the same rule as the
                                                // profile callback.
                                                mUser.m_ConfirmFlag = mIsFollowed ? 0 : 2;
                                                if (mUser.m_ConfirmFlag == 2) {
                                                    followBtn.setText(getActivity().getString(R.string.poollive_ordered));
                                                    followBtn.setBackgroundResource(R.drawable.rounder_light_grey);
                                                } else {
                                                    followBtn.setText(getActivity().getString(R.string.follow));
                                                    followBtn.setBackgroundResource(R.drawable.rounder_light_red_1);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });

    }

    @Override
    public void showCommentActionBar(boolean isShow) {
        super.showCommentActionBar(isShow);
    }

    @Subscribe
    public void whenClickMoreFromPlayerUI(ClickMoreEventFromPlayerUI ev) {
        // Nothing happens until mChat has been loaded by the getChat callback.
        if (mChat == null) return;
        // Passes the chat's FollowingID and ID with the link id from the arguments.
        ItemActivity.goActivity(realActivity, mChat.FollowingID, mChat.ID, linkId);
    }

    @Override
    public void upDateLiveCount(final Chat chat) {
        realActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view may still be null if setup has not run yet.
                if (viewerCountView != null) {
                    if (chat != null && chat.SubType == 21) {
                        // SubType 21 shows LiveCount and other types show ViewerCount; appending
                        // "" turns the number into text.
                        viewerCountView.setText(chat.LiveCount + "");
                    } else {
                        viewerCountView.setText(chat.ViewerCount + "");
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
