/*
 * Renders one user's profile page as a card: it inflates the layout, wires a chat button and a
 * share button, and fills the header from the Event passed to bind. bind stores that Event in a
 * field that both click listeners read, then calls loadData, which asks EventProxy for the page's
 * entries and fills the optional sections from each entry's PhotoID. Network callbacks update
 * views only after posting to the UI thread with runOnUiThread. The meeting-style row uses a
 * RecyclerView whose adapter reads the shared split array, which loadData fills just before it
 * creates the adapter.
 */
package com.garmeren.module.wepro.holder;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.FlowLayout;
import com.garmeren.android.widget.BasePageHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * A page holder over an Event: the constructor builds the views once, and bind can run again with
 * each new Event to refresh the same views.
 */
public class WeproPageHolder extends BasePageHolder<Event> {
    /**
     * Set by bind; the chat and share listeners created in init read it when clicked, so bind must
     * run before either button is used.
     */
    private Event event;
    private CardView cardView;
    private ImageView headIconView;
    private ImageView coverImageView;
    private TextView userNameView;
    private TextView userInfoView;
    private TextView userIdView;
    private ImageView shareBtn;
    private LinearLayout llInterestLayout;
    private FlowLayout flowInterestLayout;
    private LinearLayout llBioItem;
    private TextView tvBioMessage;
    private ImageView sexTag;
    private LinearLayout llLookingItem;
    private TextView tvLookingMessage;
    private LinearLayout llMeeItem;
    private LinearLayout llIndustryItem;
    private TextView tvIndustryMessage;
    private LinearLayout llOrganizationItem;
    private TextView tvOrganizationMessage;
    private LinearLayout llEducationItem;
    private TextView tvEducationMessage;
    private LinearLayout llLinkItem;
    private LinearLayout llPublicationItem;
    private ImageView ivLinkPublicationIcon;
    private TextView tvLinkPublication;
    private LinearLayout llLinkedItem;
    private ImageView ivLinkInIcon;
    private LinearLayout llWebIcon;
    private ImageView ivLinkWebIcon;
    private TextView tvLinkWeb;
    private TextView tvLinkIn;
    private RecyclerView rcyMessage;
    private TextView meetMessage;
    private RelativeLayout rlBg;
    private FloatingActionButton enterChat;
    /**
     * Meeting styles parsed from the PhotoID 4 entry, shared with MeetAdapter, which uses it as
     * its data source for count and binding.
     */
    private String[] split;
    private ImageView verfiedButton;

    /**
     * mActivity, mContainer and mChannelId are inherited from BasePageHolder and are set before
     * inflation because init's listeners use mActivity.
     */
    public WeproPageHolder(Activity activity, ViewGroup parent, Long channelID) {
        mActivity = activity;
        mContainer = parent;
        mChannelId = channelID;

        // Inflated with attachToRoot false, so the parent only supplies layout params and the card
        // is not added to it here.
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.wepro_page_item_view, parent, false);

        cardView = (CardView) view.findViewById(R.id.fund_card_view);
        // Tagging the card with this holder lets code that only has the view get back to the
        // holder.
        cardView.setTag(this);

        init(view);
    }

    /**
     * Looks up every child view once and attaches the two click listeners, which read event and
     * mActivity only when they fire.
     */
    private void init(View view) {

        sexTag = (ImageView) view.findViewById(R.id.sex_tag);
        coverImageView = (ImageView) view.findViewById(R.id.cover_image_view);
        headIconView = (ImageView) view.findViewById(R.id.head_icon_view);
        userNameView = (TextView) view.findViewById(R.id.user_name_view);
        userIdView = (TextView) view.findViewById(R.id.user_id_view);
        userInfoView = (TextView) view.findViewById(R.id.user_info_view);
        shareBtn = (ImageView) view.findViewById(R.id.share_btn);

        llInterestLayout = (LinearLayout) view.findViewById(R.id.ll_interest_item);
        flowInterestLayout = (FlowLayout) view.findViewById(R.id.flow_interest_layout);

        llBioItem = (LinearLayout) view.findViewById(R.id.ll_bio_item);
        tvBioMessage = (TextView) view.findViewById(R.id.tv_bio_message);
        verfiedButton = (ImageView) view.findViewById(R.id.verified_button);

        llLookingItem = (LinearLayout) view.findViewById(R.id.ll_looking_item);
        tvLookingMessage = (TextView) view.findViewById(R.id.tv_looking_message);

        llMeeItem = (LinearLayout) view.findViewById(R.id.ll_meet_item);
        rcyMessage = (RecyclerView) view.findViewById(R.id.rcy_message);
        meetMessage = (TextView) view.findViewById(R.id.meet_message);

        llIndustryItem = (LinearLayout) view.findViewById(R.id.ll_industry_item);
        tvIndustryMessage = (TextView) view.findViewById(R.id.tv_industry_message);

        llOrganizationItem = (LinearLayout) view.findViewById(R.id.ll_organizations_item);
        tvOrganizationMessage = (TextView) view.findViewById(R.id.tv_organizations_message);

        llEducationItem = (LinearLayout) view.findViewById(R.id.ll_education_item);
        tvEducationMessage = (TextView) view.findViewById(R.id.tv_education_message);

        llLinkItem = (LinearLayout) view.findViewById(R.id.ll_link_item);
        llLinkedItem = (LinearLayout) view.findViewById(R.id.ll_linked_item);
        llPublicationItem = (LinearLayout) view.findViewById(R.id.ll_publication_item);
        ivLinkPublicationIcon = (ImageView) view.findViewById(R.id.iv_link_publication_icon);
        // The three link icons are tinted gray here, once, rather than on each bind.
        ivLinkPublicationIcon.setColorFilter(Color.GRAY);

        tvLinkPublication = (TextView) view.findViewById(R.id.tv_link_publication);

        enterChat = (FloatingActionButton) view.findViewById(R.id.add_content_float_btn);
        // Asks the server for a chat with the card's owner and opens the room it returns.
        enterChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Account IDs are compared by their int values, so the user's own card does
                // nothing on tap; bind also hides the button in that case.
                if(AppConfiguration.get().ACCOUNT_ID.intValue()!=event.getAccountId().intValue()){
                    // The command string is built from the owner's account ID; the two null
                    // arguments carry no extra data.
                    EventProxy.getInstance().command(Event.EVENT_CHAT, ":?@" + event.getAccountId(), null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            // The room opens only when ret is 1 and at least one Like came back;
                            // the first Like's ID is taken as the room ID.
                            if (ret == 1 && likes != null && likes.size() > 0) {
                                final Like room = likes.get(0);
                                // RoomActivity is started through runOnUiThread so the navigation
                                // happens on the main thread whatever thread delivers the
                                // callback.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RoomActivity.goActivity(mActivity,room.ID);
                                    }
                                });
                            }

                        }
                    });
                }
            }
        });

        ivLinkInIcon = (ImageView) view.findViewById(R.id.iv_link_in_icon);
        ivLinkInIcon.setColorFilter(Color.GRAY);
        tvLinkIn = (TextView) view.findViewById(R.id.tv_link_in);

        llWebIcon = (LinearLayout) view.findViewById(R.id.ll_web_item);
        ivLinkWebIcon = (ImageView) view.findViewById(R.id.iv_link_web_icon);
        ivLinkWebIcon.setColorFilter(Color.GRAY);
        tvLinkWeb = (TextView) view.findViewById(R.id.tv_link_web);


        rlBg = (RelativeLayout) view.findViewById(R.id.rl_bg);
        // Share first asks ChatProxy to create a share item for this event, then opens the share
        // sheet with the URL the server returns.
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatProxy.getInstance().newShareItem(1470426L, event.ID, event.getAccountName(), event.getContent(), 0, new ChatCallback() {
                    @Override
                    public void callback(Chat c, List<Comment> comments) {
                        if (ret == 1 && c != null) {
                            // The title joins the chat's account name with the app name, and the
                            // icon is the signed head-icon URL, or null when FaceLoader has no URL
                            // for the account.
                            final ShareEntry entry = new ShareEntry(5, c.getAccountName() + " is live on " +
                                    mActivity.getResources().getString(R.string.app_name), !TextUtils.isEmpty(event.getAccountName()) ? event.getContent() : event.getContent(), c.getShareUrl(), "", c.getAccountName(), !TextUtils.isEmpty(FaceLoader.getHeadIconUrl(event.AccountID)) ? TransferMgr.signUrl(FaceLoader.getHeadIconUrl(event.AccountID)) : null);
                            // ShareHelper needs the activity, so the call is posted to the UI
                            // thread after the network callback.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                   ShareHelper.sendShare(mActivity,entry);
                                }
                            });

                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the card itself; the inflated root is reachable only through its children, and the
     * card holds this holder as its tag.
     */
    @Override
    public CardView getView() {
        return cardView;
    }

    /**
     * Refreshes the card for a new Event. The header fields are set at once, while the profile
     * sections arrive later through loadData.
     */
    @Override
    public void bind(Event event, int pos, int num) {
        this.event = event;
        // The chat button is hidden on the user's own profile, matching the guard in its click
        // handler.
        if(AppConfiguration.get().ACCOUNT_ID.intValue() == event.getAccountId().intValue()){
            enterChat.setVisibility(View.GONE);
        }else {
            enterChat.setVisibility(View.VISIBLE);
        }
        // Starts the request here, so the sections below the header fill in only after the server
        // replies.
        loadData();
        // The verified badge needs a weProVerified value that exists, is non-empty and is not "0";
        // any other value, such as "1" or "yes", counts as verified.
        if (event.hasTransferInfo("weProVerified") && !TextUtils.isEmpty(event.getTransferInfo("weProVerified")) && !event.getTransferInfo("weProVerified").equals("0")) {
            verfiedButton.setVisibility(View.VISIBLE);
            verfiedButton.setImageResource(R.mipmap.verify);
        }else {
            // The badge stays visible in both branches; only the image changes between verify and
            // verify_not.
            verfiedButton.setVisibility(View.VISIBLE);
            verfiedButton.setImageResource(R.mipmap.verify_not);
        }
        // FaceLoader gets the account's short name and background color too, presumably to draw a
        // placeholder when no photo exists, and sizes the image to the head view's layout width.
        FaceLoader.load(headIconView.getContext(), event.AccountID, Util.getShortName(event.FirstName, event.LastName)
                , Util.getBackgroundColor(event.AccountID), headIconView.getLayoutParams().width, headIconView);

        // m_Sex 1 shows the male icon and 2 the female icon; any other value hides the tag.
        if (event.m_Sex == 1) {
            sexTag.setImageResource(R.mipmap.male);
            sexTag.setVisibility(View.VISIBLE);
        } else if (event.m_Sex == 2) {
            sexTag.setImageResource(R.mipmap.female);
            sexTag.setVisibility(View.VISIBLE);
        } else {
            sexTag.setVisibility(View.GONE);
        }

        userNameView.setText(event.getAccountName());
        if (!TextUtils.isEmpty(event.Description)) {
            userInfoView.setVisibility(View.VISIBLE);
            userInfoView.setText(event.Description);

        } else {
            userInfoView.setVisibility(View.GONE);
        }

        // For example, account 42 shows as the app name followed by " ID:42".
        userIdView.setText(userIdView.getContext().getString(R.string.app_name) + " ID:" + event.getAccountId());

        // The cover height is set from Util.dip2px for 160 before the resize below, which reads it
        // back.
        coverImageView.getLayoutParams().height= Util.dip2px(mActivity,160);
        // With no cover URL, the background falls back to the accent color and the image view
        // keeps whatever it last showed.
        if (!TextUtils.isEmpty(event.CoverUrl)) {
            rlBg.setBackgroundResource(R.color.rlbg);
            // Picasso decodes at half the screen width and half the view height. With a 1080 px
            // screen and a 480 px height, it decodes at 540 by 240, then center-crops into the
            // view.
            Picasso.with(mActivity).load(TransferMgr.signUrl(event.CoverUrl)).centerCrop()
                    .resize(SystemUtil.getScreenWidth(mActivity)/2, coverImageView.getLayoutParams().height/2).into(coverImageView);
        } else {
            rlBg.setBackgroundResource(R.color.colorAccent);
        }

    }

    /**
     * Fetches the entries for the current event and shows one profile section per entry, chosen by
     * its PhotoID.
     */
    private void loadData(){
        // The ":" command with the event ID asks for its entries; the results are read inside the
        // callback through getAll().
        EventProxy.getInstance().command(event.getId(), ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                // Nothing is shown unless ret is 1, so a failed request leaves the sections as
                // they were.
                if (ret == 1) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The whole loop runs inside the posted Runnable, because it changes
                            // visibility and adds child views.
                            List<Entry> all = getAll();
                            for (int j = 0; j < all.size(); j++) {
                                // Each Entry is cast to Chat, so an entry of any other type would
                                // throw ClassCastException here.
                                Chat chat = (Chat) all.get(j);

                                // The interest section checks getContent() for emptiness but
                                // splits chat.Message to build the tags.
                                if (chat.PhotoID == 1) {
                                    if (TextUtils.isEmpty(chat.getContent())) {
                                        llInterestLayout.setVisibility(View.GONE);

                                    } else {
                                        llInterestLayout.setVisibility(View.VISIBLE);
                                        // Splitting "#travel#music" on "#" gives "", "travel" and
                                        // "music". The empty leading piece is skipped, and the
                                        // tags become "#travel" and "#music".
                                        String[] split = chat.Message.split("#");
                                        for (String aSplit : split) {
                                            if(!TextUtils.isEmpty(aSplit)){
                                                // Each tag gets a fresh view added to the flow
                                                // layout, and no existing children are removed
                                                // first.
                                                View view = LayoutInflater.from(mActivity).inflate(R.layout.flowlayout_item, null);
                                                TextView tvItemTitle = (TextView) view.findViewById(R.id.tv_item_title);
                                                tvItemTitle.setText("#" + aSplit);
                                                FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                                                // The 10 px right and top margins space the tags in
                                                // both directions as the flow layout wraps them.
                                                layoutParams.rightMargin = 10;
                                                layoutParams.topMargin = 10;
                                                view.setLayoutParams(layoutParams);
                                                flowInterestLayout.addView(view);
                                            }

                                        }

                                    }

                                } else if (chat.PhotoID == 2) {
                                    llBioItem.setVisibility(View.VISIBLE);
                                    tvBioMessage.setText(chat.getContent());

                                } else if (chat.PhotoID == 3) {
                                    llLookingItem.setVisibility(View.VISIBLE);
                                    tvLookingMessage.setText(chat.getContent());

                                } else if (chat.PhotoID == 4) {
                                    // The section is shown whatever the content holds; the test
                                    // below only decides between the icon row and the prompt text.
                                    llMeeItem.setVisibility(View.VISIBLE);
                                    // This is a case-sensitive substring test. Content with none
                                    // of the known styles shows the prompt text instead.
                                    if (chat.getContent().contains("After Work") || chat.getContent().contains("Breakfast") || chat.getContent().contains("Coffee") || chat.getContent().contains("Dinner")
                                            || chat.getContent().contains("Lunch") || chat.getContent().contains("On A Walk") || chat.getContent().contains("Video Call")
                                            || chat.getContent().contains("Voice Call") || chat.getContent().contains("Weekends")) {
                                        rcyMessage.setVisibility(View.VISIBLE);
                                        meetMessage.setVisibility(View.GONE);
                                        // Content such as "Coffee, Lunch" splits into "Coffee" and
                                        // " Lunch"; the adapter trims each piece before matching
                                        // icons.
                                        split = chat.getContent().split(",");
                                        // A new horizontal layout manager and adapter are attached
                                        // each time, so the row shows the split made on this pass.
                                        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity, LinearLayout.HORIZONTAL, false);
                                        rcyMessage.setLayoutManager(mLayoutManager);

                                        MeetAdapter listAdapter = new MeetAdapter();
                                        rcyMessage.setAdapter(listAdapter);
                                    } else {
                                        rcyMessage.setVisibility(View.GONE);
                                        meetMessage.setVisibility(View.VISIBLE);
                                        meetMessage.setText("Tell your matches what are the most practical times or ways to get together for a first meeting...");
                                    }

                                } else if (chat.PhotoID == 5) {
                                    llIndustryItem.setVisibility(View.VISIBLE);
                                    // An empty industry falls back to the fixed text "Computer
                                    // Software" instead of leaving the row blank.
                                    tvIndustryMessage.setText(TextUtils.isEmpty(chat.getContent()) ? "Computer Software" : chat.getContent());

                                } else if (chat.PhotoID == 6) {
                                    llOrganizationItem.setVisibility(View.VISIBLE);
                                    tvOrganizationMessage.setText(chat.getContent());

                                } else if (chat.PhotoID == 7) {
                                    llEducationItem.setVisibility(View.VISIBLE);
                                    tvEducationMessage.setText(chat.getContent());

                                } else if (chat.PhotoID == 8) {
                                    // Links are stored as comments under this entry, so a second
                                    // request fetches them with the entry's following ID and own
                                    // ID.
                                    CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null, true, null, null, new CommentListCallback() {
                                        @Override
                                        public void callback(final List<Comment> comments) {
                                            if (ret == 1) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The links section becomes visible on any
                                                        // successful reply, even one with no comments.
                                                        llLinkItem.setVisibility(View.VISIBLE);
                                                        // Each comment's PhotoID picks one row: 10 fills the
                                                        // LinkedIn row, 11 the web row and 12 the
                                                        // publication row, and other values are ignored. A
                                                        // later comment with the same PhotoID overwrites the
                                                        // earlier text.
                                                        if (comments.size() > 0) {
                                                            for (int i = 0; i < comments.size(); i++) {
                                                                if (comments.get(i).PhotoID == 10) {
                                                                    llLinkedItem.setVisibility(View.VISIBLE);
                                                                    tvLinkIn.setText(comments.get(i).getContent());
                                                                } else if (comments.get(i).PhotoID == 11) {
                                                                    llWebIcon.setVisibility(View.VISIBLE);
                                                                    tvLinkWeb.setText(comments.get(i).getContent());
                                                                } else if (comments.get(i).PhotoID == 12) {
                                                                    llPublicationItem.setVisibility(View.VISIBLE);
                                                                    tvLinkPublication.setText(comments.get(i).getContent());
                                                                }

                                                            }
                                                        }
                                                    }
                                                });


                                            }

                                        }

                                    });
                                }

                            }
                        }
                    });


                }
            }
        });

    }

    /**
     * Required BasePageHolder lifecycle hooks; this holder does nothing in release, start or
     * pause.
     */
    @Override
    public void release() {

    }

    @Override
    public void start() {

    }

    @Override
    public void pause() {

    }

    /**
     * Holds one meeting-style cell: the style text and the icon that matches it.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {
        private TextView tvMeetStyle;
        private ImageView ivMeetIcon;

        ItemHolder(View view) {
            super(view);
            tvMeetStyle = (TextView) view.findViewById(R.id.tv_meet_style);
            ivMeetIcon = (ImageView) view.findViewById(R.id.iv_meet_icon);
        }

        /**
         * The text is always set, but the icon is set only for an exact, case-sensitive match with
         * one of the nine styles; otherwise the view keeps whatever image it already had.
         */
        public void bindData(String data) {
            tvMeetStyle.setText(data);
            if (data.equals("After Work")) {
                ivMeetIcon.setImageResource(R.mipmap.after_work);
            } else if (data.equals("Breakfast")) {
                ivMeetIcon.setImageResource(R.mipmap.breakfast);
            } else if (data.equals("Coffee")) {
                ivMeetIcon.setImageResource(R.mipmap.coffee);
            } else if (data.equals("Dinner")) {
                ivMeetIcon.setImageResource(R.mipmap.dinner);
            } else if (data.equals("Lunch")) {
                ivMeetIcon.setImageResource(R.mipmap.lunch);
            } else if (data.equals("On A Walk")) {
                ivMeetIcon.setImageResource(R.mipmap.on_wark);
            } else if (data.equals("Video Call")) {
                ivMeetIcon.setImageResource(R.mipmap.video_call);
            } else if (data.equals("Voice Call")) {
                ivMeetIcon.setImageResource(R.mipmap.voice_call);
            } else if (data.equals("Weekends")) {
                ivMeetIcon.setImageResource(R.mipmap.weekends);
            }

        }
    }

    /**
     * Builds the horizontal meeting-style row from the outer split array, one cell per
     * comma-separated piece.
     */
    private class MeetAdapter extends RecyclerView.Adapter<ItemHolder> {

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meet_style_item, parent, false);

            ItemHolder holder = new ItemHolder(view);
            return holder;
        }

        /**
         * Trimming here matters: for " Lunch" from "Coffee, Lunch", the untrimmed string would
         * fail the exact match in bindData and get no icon.
         */
        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {

            String s = split[position];

            holder.bindData(s.trim());

        }

        /**
         * The count follows split's current length, so it changes if split is later reassigned to
         * a new array.
         */
        @Override
        public int getItemCount() {
            return split.length;
        }
    }
}
