/*
 * Binds a photo poll chat into a list item, using one of four layouts chosen by SubType: one, two,
 * three or four photos. bindData sizes the cells from screen metrics and loads each photo from the
 * chat's extra info keys "1" to "4" with Picasso. It fills the user name from an asynchronous
 * profile lookup and then calls isAnswer. isAnswer fetches the chat's comments and looks for the
 * current account's pick, which it stores in selectLocation and clickFlag. For multi-photo layouts
 * it then calls setImageCover, which writes vote percentages onto overlay TextViews and paints the
 * correct and wrong cells.
 */
package com.garmeren.module.zorro.holder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.Cache;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.module.cupid.util.DataUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * View holder for photo poll chats; the Activity it works with is the inherited mActivity, which
 * bindData expects to be set before it runs.
 */
public class ItemPhotoViewHolder extends BaseViewHolder<Chat> {
    private FontTextView userNameTv;
    private FontTextView questionTv;
    private FontTextView descriptionTv;
    private FontTextView descriptionTv1;
    private CardView cardView;
    /**
     * Cell size in pixels that photos are resized to; bindData recomputes it on every bind from
     * the screen size.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Size given to the single-photo description overlay when the message is not empty;
     * descriptionHight is used as spelled.
     */
    private int descriptionWidth;
    private int descriptionHight;
    private LinearLayout photoStyle1;
    private RelativeLayout photoStyle2;
    private LinearLayout photoStyle3;
    private LinearLayout photoStyle4;
    private RoundedImageView imageView1Style1;
    private RoundedImageView imageView1Style2;
    private RoundedImageView imageView2Style2;
    private RoundedImageView imageView1Style3;
    private RoundedImageView imageView2Style3;
    private RoundedImageView imageView3Style3;
    private RoundedImageView imageView1Style4;
    private RoundedImageView imageView2Style4;
    private RoundedImageView imageView3Style4;
    private RoundedImageView imageView4Style4;
    /**
     * Overlay labels over the photo cells: 1 and 2 serve SubType 2, 3 to 5 serve SubType 3, and 6
     * to 9 serve SubType 4, in photo order.
     */
    private TextView imagePrecentTv1, imagePrecentTv2, imagePrecentTv3, imagePrecentTv4, imagePrecentTv5, imagePrecentTv6, imagePrecentTv7, imagePrecentTv8, imagePrecentTv9;
    private RoundedImageView likeBtn;
    private RoundedImageView chatBtn;
    private RoundedImageView saveBtn;
    private RoundedImageView shareBtn;
    /**
     * The chat most recently bound; bindData and the profile callback read it.
     */
    private Chat mChat;
    /**
     * Becomes true once isAnswer finds the current account's pick; setImageCover marks cells only
     * when it is set.
     */
    private boolean clickFlag = false;
    /**
     * One-based photo index the current account picked, parsed from a comment message; stays 0
     * until a pick is found.
     */
    private int selectLocation = 0;
    private int percentWidth5 = 0;
    private int percentWidth6 = 0;
    /**
     * Fractions from 0 to 1 of the chat's combined counters, filled by setImageCover; the long
     * literal widens to 0.0.
     */
    private double percent1 = 0l;
    private double percent2 = 0l;
    private double percent3 = 0l;
    private double percent4 = 0l;
    private double percent5 = 0l;
    private double percent6 = 0l;
    private String transinfo = "";
    private List<Bitmap> imageLists = new ArrayList<>();
    /**
     * Same Activity as mActivity, passed to Picasso as its context.
     */
    private Activity mContext;

    public ItemPhotoViewHolder(View itemView) {
        super(itemView);
        userNameTv = (FontTextView) itemView.findViewById(R.id.username_text_photo_poll);
        questionTv = (FontTextView) itemView.findViewById(R.id.question_text_photo_poll);
        descriptionTv = (FontTextView) itemView.findViewById(R.id.description_text_photo_poll);
        descriptionTv1 = (FontTextView) itemView.findViewById(R.id.description_tv);

        photoStyle1 = (LinearLayout) itemView.findViewById(R.id.photo_style1);
        photoStyle2 = (RelativeLayout) itemView.findViewById(R.id.photo_style2);
        photoStyle3 = (LinearLayout) itemView.findViewById(R.id.photo_style3);
        photoStyle4 = (LinearLayout) itemView.findViewById(R.id.photo_style4);

        imageView1Style1 = (RoundedImageView) itemView.findViewById(R.id.imageView1_photo_style1);

        imageView1Style2 = (RoundedImageView) itemView.findViewById(R.id.image1_photo_style2);
        imageView2Style2 = (RoundedImageView) itemView.findViewById(R.id.image2_photo_style2);

        imageView1Style3 = (RoundedImageView) itemView.findViewById(R.id.image1_photo_style3);
        imageView2Style3 = (RoundedImageView) itemView.findViewById(R.id.image2_photo_style3);
        imageView3Style3 = (RoundedImageView) itemView.findViewById(R.id.image3_photo_style3);

        imageView1Style4 = (RoundedImageView) itemView.findViewById(R.id.image1_photo_style4);
        imageView2Style4 = (RoundedImageView) itemView.findViewById(R.id.image2_photo_style4);
        imageView3Style4 = (RoundedImageView) itemView.findViewById(R.id.image3_photo_style4);
        imageView4Style4 = (RoundedImageView) itemView.findViewById(R.id.image4_photo_style4);

        imagePrecentTv1 = (TextView) itemView.findViewById(R.id.precentTv1);
        imagePrecentTv2 = (TextView) itemView.findViewById(R.id.precentTv2);
        imagePrecentTv3 = (TextView) itemView.findViewById(R.id.precentTv3);
        imagePrecentTv4 = (TextView) itemView.findViewById(R.id.precentTv4);
        imagePrecentTv5 = (TextView) itemView.findViewById(R.id.precentTv5);
        imagePrecentTv6 = (TextView) itemView.findViewById(R.id.precentTv6);
        imagePrecentTv7 = (TextView) itemView.findViewById(R.id.precentTv7);
        imagePrecentTv8 = (TextView) itemView.findViewById(R.id.precentTv8);
        imagePrecentTv9 = (TextView) itemView.findViewById(R.id.precentTv9);

        likeBtn = (RoundedImageView) itemView.findViewById(R.id.iv_like_photo_style1);
        chatBtn = (RoundedImageView) itemView.findViewById(R.id.iv_chat_photo_style1);
        saveBtn = (RoundedImageView) itemView.findViewById(R.id.iv_save_photo_style1);
        shareBtn = (RoundedImageView) itemView.findViewById(R.id.iv_share_photo_style1);
    }

    /**
     * Width passed in is ignored; this holder sizes its cells from screen metrics in bindData
     * instead.
     */
    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void bindData(final Chat chat) {
        this.mChat = chat;
        mContext = mActivity;
        // On a pad the cell height comes from the screen height minus a larger margin. On a phone
        // both dimensions come from the screen width, so cells are square. For example, if the
        // width is 1080 px and 82 dp converts to 246 px, screenWidth and screenHeight are both
        // 834.
        if (DataUtils.isPad(mActivity)) {
            screenWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 82);
            screenHeight = SystemUtil.getScreenHeight(mActivity) - Util.dip2px(Cache.getContext(), 350);
            descriptionWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 120);
            descriptionHight = SystemUtil.getScreenHeight(mActivity) - Util.dip2px(Cache.getContext(), 400);
        } else {
            screenWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 82);
            screenHeight = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 82);
            descriptionWidth = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 120);
            descriptionHight = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(Cache.getContext(), 120);
        }
        // The profile arrives through a callback, so the name is posted to the UI thread, because
        // Android views may only be changed on the main thread.
        UserProxy.getInstance().getProfile(mChat.AccountID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userNameTv.setText(event.DeviceName);
                    }
                });
            }
        });
        questionTv.setText(mChat.Title);
        // Multi-photo layouts show the message in descriptionTv; SubType 1 shows it in the overlay
        // descriptionTv1 instead.
        if (!TextUtils.isEmpty(mChat.Message) && mChat.SubType != 1) {
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(mChat.Message);
        }
        if (mChat.SubType == 1) {
            descriptionTv1.setVisibility(View.VISIBLE);
            // Concatenating an empty string always yields a non-null String, so a null Message is
            // shown as the text "null".
            descriptionTv1.setText(mChat.Message + "");
            // The single-photo layout is shown only when extra info key "1" exists. The photo
            // itself loads only when that value is not empty.
            if (mChat.hasExtraInfo("1")) {
                photoStyle1.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(mChat.getExtraInfo("1"))) {
                    if (!TextUtils.isEmpty(mChat.Message)) {
                        // Resizes the overlay to descriptionWidth by descriptionHight only when
                        // there is text to show, so an empty message keeps the layout's own size.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descriptionTv1.getLayoutParams();
                        params.width = descriptionWidth;
                        params.height = descriptionHight;
                    }
                    // Picasso's centerCrop needs a target size from resize, so every load in this
                    // method calls resize with the cell's pixel size.
                    Picasso.with(mContext).load(mChat.getExtraInfo("1")).resize(screenWidth, screenHeight).centerCrop().into(imageView1Style1);
                }
                // For SubType 1, isAnswer only records the pick; it never calls setImageCover for
                // this type, so no percentages are drawn.
                isAnswer(mChat);
            }
        } else if (mChat.SubType == 2) {
            photoStyle2.setVisibility(View.VISIBLE);
            // Starts the comment lookup before sizing the views. The lookup is asynchronous, so
            // the overlays are sized by the time its result arrives on the UI thread.
            isAnswer(mChat);
            // Two side-by-side cells, each half the width and the full height; each overlay label
            // is given the same size as the photo under it. Integer division drops odd pixels, so
            // a screenWidth of 835 gives cells 417 wide.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imagePrecentTv1.getLayoutParams();
            params.width = screenWidth / 2;
            params.height = screenHeight;
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) imagePrecentTv2.getLayoutParams();
            params1.width = screenWidth / 2;
            params1.height = screenHeight;
            // Each photo loads only if its extra info URL is not empty; an empty key leaves the
            // view as the layout defines it.
            if (!TextUtils.isEmpty(mChat.getExtraInfo("1")))
                Picasso.with(mContext).load(mChat.getExtraInfo("1")).resize(screenWidth / 2, screenHeight).centerCrop().into(imageView1Style2);
            if (!TextUtils.isEmpty(mChat.getExtraInfo("2")))
                Picasso.with(mContext).load(mChat.getExtraInfo("2")).resize(screenWidth / 2, screenHeight).centerCrop().into(imageView2Style2);
        } else if (mChat.SubType == 3) {
            photoStyle3.setVisibility(View.VISIBLE);
            isAnswer(mChat);
            // Three cells: two half-width cells on top (labels 3 and 4) and one full-width
            // half-height cell below (label 5).
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imagePrecentTv3.getLayoutParams();
            params.width = screenWidth / 2;
            params.height = screenHeight / 2;
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) imagePrecentTv4.getLayoutParams();
            params1.width = screenWidth / 2;
            params1.height = screenHeight / 2;
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imagePrecentTv5.getLayoutParams();
            params2.width = screenWidth;
            params2.height = screenHeight / 2;
            if (!TextUtils.isEmpty(mChat.getExtraInfo("1")))
                Picasso.with(mContext).load(mChat.getExtraInfo("1")).resize(screenWidth / 2, screenHeight / 2).centerCrop().into(imageView1Style3);
            if (!TextUtils.isEmpty(mChat.getExtraInfo("2")))
                Picasso.with(mContext).load(mChat.getExtraInfo("2")).resize(screenWidth / 2, screenHeight / 2).centerCrop().into(imageView2Style3);
            if (!TextUtils.isEmpty(mChat.getExtraInfo("3")))
                Picasso.with(mContext).load(mChat.getExtraInfo("3")).resize(screenWidth, screenHeight / 2).centerCrop().into(imageView3Style3);
        } else if (mChat.SubType == 4) {
            photoStyle4.setVisibility(View.VISIBLE);
            isAnswer(mChat);
            // Four equal quarter cells in a two by two grid, each half the width and half the
            // height, labelled 6 to 9 in photo order.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imagePrecentTv6.getLayoutParams();
            params.width = screenWidth / 2;
            params.height = screenHeight / 2;
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) imagePrecentTv7.getLayoutParams();
            params1.width = screenWidth / 2;
            params1.height = screenHeight / 2;
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) imagePrecentTv8.getLayoutParams();
            params2.width = screenWidth / 2;
            params2.height = screenHeight / 2;
            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) imagePrecentTv9.getLayoutParams();
            params3.width = screenWidth / 2;
            params3.height = screenHeight / 2;
            if (!TextUtils.isEmpty(mChat.getExtraInfo("1")))
                Picasso.with(mContext).load(mChat.getExtraInfo("1")).resize(screenWidth / 2, screenHeight / 2).centerCrop().into(imageView1Style4);
            if (!TextUtils.isEmpty(mChat.getExtraInfo("2")))
                Picasso.with(mContext).load(mChat.getExtraInfo("2")).resize(screenWidth / 2, screenHeight / 2).centerCrop().into(imageView2Style4);
            if (!TextUtils.isEmpty(mChat.getExtraInfo("3")))
                Picasso.with(mContext).load(mChat.getExtraInfo("3")).resize(screenWidth / 2, screenHeight / 2).centerCrop().into(imageView3Style4);
            if (!TextUtils.isEmpty(mChat.getExtraInfo("4")))
                Picasso.with(mContext).load(mChat.getExtraInfo("4")).resize(screenWidth / 2, screenHeight / 2).centerCrop().into(imageView4Style4);
        }
    }

    // Shows vote percentages and marks the correct photo (PhotoID) and the user's wrong pick
    private void setImageCover(final Chat chat) {
        // Guards the division: when all four counters are zero, no text or background changes and
        // nothing is marked.
        if ((chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount) != 0) {
            // Each percent divides one counter by the sum of all four, cast to double so integer
            // division does not truncate it to 0. For example, VoteNumber 3, LiveCount 1,
            // ShareCount 0 and TimeCount 0 give a total of 4, so percent1 = 0.75 and percent3 =
            // 0.25.
            percent1 = (chat.VoteNumber) / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent2 = chat.ShareCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent3 = chat.LiveCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            percent4 = chat.TimeCount / (double) (chat.VoteNumber + chat.LiveCount + chat.ShareCount + chat.TimeCount);
            // The pattern "#.0" always prints one decimal place and an optional integer part. So
            // 75.0 prints as "75.0" and 0.5 prints as ".5", which is why zero is written as "0%"
            // separately.
            DecimalFormat df = new DecimalFormat("#.0");
            // Label order maps percent1 (VoteNumber) to the first photo, percent2 (ShareCount) to
            // the second, percent3 (LiveCount) to the third and percent4 (TimeCount) to the
            // fourth. With the example counts above, a three-photo poll shows "75.0%", "0%" and
            // "25.0%".
            if (chat.SubType == 2) {
                imagePrecentTv1.setText(percent1 != 0 ? df.format(percent1 * 100) + "%" : "0%");
                imagePrecentTv2.setText(percent2 != 0 ? df.format(percent2 * 100) + "%" : "0%");
                // Every label gets the default color first, so only the cells marked below carry a
                // correct or error image.
                imagePrecentTv1.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv2.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
            } else if (chat.SubType == 3) {
                imagePrecentTv3.setText(percent1 != 0 ? df.format(percent1 * 100) + "%" : "0%");
                imagePrecentTv4.setText(percent2 != 0 ? df.format(percent2 * 100) + "%" : "0%");
                imagePrecentTv5.setText(percent3 != 0 ? df.format(percent3 * 100) + "%" : "0%");
                imagePrecentTv3.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv4.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv5.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
            } else if (chat.SubType == 4) {
                imagePrecentTv6.setText(percent1 != 0 ? df.format(percent1 * 100) + "%" : "0%");
                imagePrecentTv7.setText(percent2 != 0 ? df.format(percent2 * 100) + "%" : "0%");
                imagePrecentTv8.setText(percent3 != 0 ? df.format(percent3 * 100) + "%" : "0%");
                imagePrecentTv9.setText(percent4 != 0 ? df.format(percent4 * 100) + "%" : "0%");
                imagePrecentTv6.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv7.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv8.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
                imagePrecentTv9.setBackgroundColor(mActivity.getResources().getColor(R.color.default_color));
            }
            // A PhotoID of 0 or below marks nothing. On the only path that calls this method,
            // isAnswer has already set clickFlag, so the check depends on PhotoID alone.
            if (chat.PhotoID > 0 && clickFlag) {
                // When the pick equals the correct photo, only that cell gets the correct
                // background.
                if (chat.PhotoID == selectLocation) {
                    // PhotoID is mapped to the label of that position in the current layout.
                    // SubType 2 has no third or fourth cell, so case 3 does nothing for it.
                    switch (chat.PhotoID) {
                        default:
                            break;
                        case 1:
                            if (chat.SubType == 2) {
                                // Half-width, full-height cells in the two-photo layout use the
                                // vertical variant of the background.
                                imagePrecentTv1.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (chat.SubType == 3)
                                imagePrecentTv3.setBackgroundResource(R.mipmap.bg_sure_photo);
                            else if (chat.SubType == 4)
                                imagePrecentTv6.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                        case 2:
                            if (chat.SubType == 2) {
                                imagePrecentTv2.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (chat.SubType == 3)
                                imagePrecentTv4.setBackgroundResource(R.mipmap.bg_sure_photo);
                            else if (chat.SubType == 4)
                                imagePrecentTv7.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                        case 3:
                            if (chat.SubType == 3) {
                                // The third photo in the three-photo layout spans the full width,
                                // so it uses the across variant.
                                imagePrecentTv5.setBackgroundResource(R.mipmap.bg_sure_photo_across);
                            } else if (chat.SubType == 4)
                                imagePrecentTv8.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                        case 4:
                            // Only the four-photo layout has a fourth cell, so this case sets
                            // label 9 without checking SubType.
                            imagePrecentTv9.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                    }
                } else {
                    // When the pick was wrong, this step marks the correct cell just as the
                    // matching branch does. The switch that follows then marks the picked cell as
                    // an error. The two indices differ here, so the error background never covers
                    // the correct one.
                    switch (chat.PhotoID) {
                        default:
                            break;
                        case 1:
                            if (chat.SubType == 2) {
                                imagePrecentTv1.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (chat.SubType == 3)
                                imagePrecentTv3.setBackgroundResource(R.mipmap.bg_sure_photo);
                            else if (chat.SubType == 4)
                                imagePrecentTv6.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                        case 2:
                            if (chat.SubType == 2) {
                                imagePrecentTv2.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (chat.SubType == 3)
                                imagePrecentTv4.setBackgroundResource(R.mipmap.bg_sure_photo);
                            else if (chat.SubType == 4)
                                imagePrecentTv7.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                        case 3:
                            if (chat.SubType == 3) {
                                imagePrecentTv5.setBackgroundResource(R.mipmap.bg_sure_photo_across);
                            } else if (chat.SubType == 4)
                                imagePrecentTv8.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                        case 4:
                            imagePrecentTv9.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                    }
                    // Same mapping from position to label as above, but using the picked index and
                    // the error backgrounds. An index outside 1 to 4 matches no case and marks
                    // nothing.
                    switch (selectLocation) {
                        default:
                            break;
                        case 1:
                            if (chat.SubType == 2) {
                                imagePrecentTv1.setBackgroundResource(R.mipmap.bg_error_photo_vertical);
                            } else if (chat.SubType == 3)
                                imagePrecentTv3.setBackgroundResource(R.mipmap.bg_error_photo);
                            else if (chat.SubType == 4)
                                imagePrecentTv6.setBackgroundResource(R.mipmap.bg_error_photo);
                            break;
                        case 2:
                            if (chat.SubType == 2) {
                                imagePrecentTv2.setBackgroundResource(R.mipmap.bg_error_photo_vertical);
                            } else if (chat.SubType == 3)
                                imagePrecentTv4.setBackgroundResource(R.mipmap.bg_error_photo);
                            else if (chat.SubType == 4)
                                imagePrecentTv7.setBackgroundResource(R.mipmap.bg_error_photo);
                            break;
                        case 3:
                            if (chat.SubType == 3) {
                                imagePrecentTv5.setBackgroundResource(R.mipmap.bg_error_photo_across);
                            } else if (chat.SubType == 4)
                                imagePrecentTv8.setBackgroundResource(R.mipmap.bg_error_photo);
                            break;
                        case 4:
                            imagePrecentTv9.setBackgroundResource(R.mipmap.bg_error_photo);
                            break;
                    }


                }
            }

        }

    }

    /**
     * Fetches the chat's comment list to learn whether the current account has already answered.
     * It passes the chat's following id and id along with the other arguments shown. It returns at
     * once; all further work happens in the callback.
     */
    private void isAnswer(final Chat chat) {
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // Nothing happens unless the callback's ret equals 1 and at least one comment came
                // back. The loop is posted to the UI thread because setImageCover changes views.
                if (ret == 1 && comments.size() > 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A type 50 comment from the current account holds the photo index the user picked
                            for (int i = 0; i < comments.size(); i++) {
                                // The account id is compared by absolute value, so a negative
                                // AccountID on a comment matches the positive ACCOUNT_ID.
                                if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID && comments.get(i).CommentType == 50) {
                                    // The comment's Message must hold a decimal integer for
                                    // parseInt; its value becomes the one-based photo index of the
                                    // pick.
                                    selectLocation = Integer.parseInt(comments.get(i).Message);
                                    clickFlag = true;
                                    if (chat.SubType != 1)
                                        setImageCover(chat);
                                    // Stops at the first matching comment, so if there are several
                                    // picks, the earliest in list order wins.
                                    return;
                                }
                            }
                        }
                    });

                }
            }
        });
    }


}
