/*
 * Binds one Chat poll item into a list row. It shows the poster's name and the URL-decoded title
 * and message. When Radius is 0 it also shows either a single option with yes/no labels (SubType
 * 1) or up to four options. The profile lookup and the comment lookup in isAnswer are both
 * asynchronous, and each posts its view work back to mActivity's UI thread. isAnswer looks for the
 * current account's own comment, takes its Message as the chosen slot, and only then draws the
 * percentage bars through setText1Percent or setText2Percent. The selection and the percentages
 * live in fields of the holder, so they carry over when the holder is bound to another Chat.
 */
package com.garmeren.module.zorro.holder;

import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Views are looked up once in the constructor, while bindData may run many times on the same
 * instance as the row is reused for different Chats.
 */
public class ItemTextViewHolder extends BaseViewHolder<Chat> {

    private CardView cardView;
    private Chat mChat;
    private RelativeLayout rl1;
    private RelativeLayout rl2;
    private RelativeLayout rl3;
    private RelativeLayout rl4;
    private FontTextView userNameTv;
    private FontTextView questionTv;
    private FontTextView descriptionTv;
    private FontTextView option1Tv;
    private FontTextView option2Tv;
    private FontTextView option3Tv;
    private FontTextView option4Tv;
    private LinearLayout llYesOrNo;
    private FontTextView yesEdit;
    private FontTextView noEdit;
    private RoundedImageView bgImage1;
    private RoundedImageView bgImage2;
    private RoundedImageView bgImage3;
    private RoundedImageView bgImage4;
    private RoundedImageView bgImageY, bgImageN;
    private FontTextView percentTv1;
    private FontTextView percentTv2;
    private FontTextView percentTv3;
    private FontTextView percentTv4;
    private FontTextView percentTvY, percentTvN;
    /**
     * Bar widths in pixels and vote shares as fractions from 0 to 1. Slots 1 to 4 are filled by
     * setText2Percent, and slots 5 and 6 (yes and no) by setText1Percent.
     */
    private int percentWidth1 = 0;
    private int percentWidth2 = 0;
    private int percentWidth3 = 0;
    private int percentWidth4 = 0;
    private int percentWidth5 = 0;
    private int percentWidth6 = 0;
    private double percent1 = 0;
    private double percent2 = 0;
    private double percent3 = 0;
    private double percent4 = 0;
    private double percent5 = 0;
    private double percent6 = 0;

    /**
     * Set only inside isAnswer's UI-thread callback and not reset by bindData, so they keep the
     * last values written for this holder.
     */
    private boolean clickFlag = false;
    private int selectLocation = 0;
    private String transinfo = "";

    /**
     * Resolves every child view once so bindData and the percent methods can reuse the references;
     * the casts require the layout to declare these ids with these widget types.
     */
    public ItemTextViewHolder(View itemView) {
        super(itemView);
        rl1 = (RelativeLayout) itemView.findViewById(R.id.rl1);
        rl2 = (RelativeLayout) itemView.findViewById(R.id.rl2);
        rl3 = (RelativeLayout) itemView.findViewById(R.id.rl3);
        rl4 = (RelativeLayout) itemView.findViewById(R.id.rl4);
        userNameTv = (FontTextView) itemView.findViewById(R.id.username_text);
        questionTv = (FontTextView) itemView.findViewById(R.id.question_text);
        descriptionTv = (FontTextView) itemView.findViewById(R.id.description_text);
        option1Tv = (FontTextView) itemView.findViewById(R.id.option1_text);
        option2Tv = (FontTextView) itemView.findViewById(R.id.option2_text);
        option3Tv = (FontTextView) itemView.findViewById(R.id.option3_text);
        option4Tv = (FontTextView) itemView.findViewById(R.id.option4_text);
        llYesOrNo = (LinearLayout) itemView.findViewById(R.id.ll_yes_or_no);
        yesEdit = (FontTextView) itemView.findViewById(R.id.yes_edit);
        noEdit = (FontTextView) itemView.findViewById(R.id.no_edit);
        bgImage1 = (RoundedImageView) itemView.findViewById(R.id.percentage_option1);
        bgImage2 = (RoundedImageView) itemView.findViewById(R.id.percentage_option2);
        bgImage3 = (RoundedImageView) itemView.findViewById(R.id.percentage_option3);
        bgImage4 = (RoundedImageView) itemView.findViewById(R.id.percentage_option4);
        bgImageY = (RoundedImageView) itemView.findViewById(R.id.percentage_option5);
        bgImageN = (RoundedImageView) itemView.findViewById(R.id.percentage_option6);
        percentTv1 = (FontTextView) itemView.findViewById(R.id.percent_option1);
        percentTv2 = (FontTextView) itemView.findViewById(R.id.percent_option2);
        percentTv3 = (FontTextView) itemView.findViewById(R.id.percent_option3);
        percentTv4 = (FontTextView) itemView.findViewById(R.id.percent_option4);
        percentTvY = (FontTextView) itemView.findViewById(R.id.percent_option5);
        percentTvN = (FontTextView) itemView.findViewById(R.id.percent_option6);
    }

    @Override
    public void bindData(Chat t) {
        mChat = t;
        // The name lookup runs asynchronously and its callback may arrive off the UI thread, so
        // the text is set inside runOnUiThread.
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
        // Title and Message arrive URL-encoded and are decoded by formatString; the description
        // view is made visible only when Message is non-empty.
        questionTv.setText(formatString(mChat.Title));
        if (!TextUtils.isEmpty(mChat.Message)) {
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(formatString(mChat.Message));
        }

        // Full bar width is the screen width less 20dp in pixels, e.g. a 1080px screen at density
        // 3 gives 1080 - 60 = 1020.
        int width = SystemUtil.getScreenWidth(mActivity) - Util.dip2px(mActivity,20);


        // Options and bars are drawn only when Radius is exactly 0; any other value leaves them as
        // the layout or an earlier bind left them.
        if (mChat.Radius.doubleValue() == 0) {
            // SubType 1 shows one option row plus yes/no labels. Option 1's percentage text is
            // hidden, and the vote lookup runs only when key "1" exists.
            if (mChat.SubType.intValue() == 1) {
                if (mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    percentTv1.setVisibility(View.GONE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));
                    isAnswer(mChat, width);
                }
                if (mChat.hasExtraInfo("2")) {
                    // The labels from keys "2" and "3" are set as given, without URL decoding.
                    yesEdit.setText(mChat.getExtraInfo("2"));
                }
                if (mChat.hasExtraInfo("3")) {
                    noEdit.setText(mChat.getExtraInfo("3"));
                }
            } else {
                // Other subtypes start the vote lookup first, then show a row for each of keys "1"
                // to "4" that is present. The lookup's result comes back later on the UI thread,
                // so starting it here does not hold up the option texts.
                isAnswer(mChat, width);
                if (mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));
                }
                if (mChat.hasExtraInfo("2")) {
                    rl2.setVisibility(View.VISIBLE);
                    option2Tv.setText(formatString(mChat.getExtraInfo("2")));
                }
                if (mChat.hasExtraInfo("3")) {
                    rl3.setVisibility(View.VISIBLE);
                    option3Tv.setText(formatString(mChat.getExtraInfo("3")));
                }
                if (mChat.hasExtraInfo("4")) {
                    rl4.setVisibility(View.VISIBLE);
                    option4Tv.setText(formatString(mChat.getExtraInfo("4")));
                }
            }
        }

    }

    @Override
    public void setTileWidth(int w) {

    }

    /**
     * Draws the yes/no bars: yes uses ShareCount and no uses LiveCount, each divided by the sum of
     * all four counts, at the half width passed by isAnswer. Example: VoteNumber 2, LiveCount 1,
     * ShareCount 1 and TimeCount 0 give a total of 4, so each bar is (int)(0.25 × 510) = 127px and
     * reads "25.0%".
     */
    private void setText1Percent(Chat t, int width) {
        // A zero total skips everything, which avoids dividing by zero and leaves the bars and
        // texts as they were.
        if (t.VoteNumber + t.LiveCount + t.ShareCount + t.TimeCount != 0) {
            percent5 = (double) t.ShareCount / (t.VoteNumber + t.LiveCount + t.ShareCount + t.TimeCount);
            percentWidth5 = (int) (width * percent5);
            percent6 = (double) t.LiveCount / (t.VoteNumber + t.LiveCount + t.ShareCount + t.TimeCount);
            percentWidth6 = (int) (width * percent6);
            // "#.0" keeps one decimal and drops a leading zero, so 0.4% prints as ".4%". An exact
            // zero is written as "0%" by the ternaries below because the pattern alone would print
            // ".0".
            DecimalFormat df = new DecimalFormat("#.0");
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) bgImageY.getLayoutParams();
            params1.width = percentWidth5;
            percentTvY.setText(percent5 != 0 ? df.format(percent5 * 100) + "%" : "0%");

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bgImageN.getLayoutParams();
            params2.width = percentWidth6;
            percentTvN.setText(percent6 != 0 ? df.format(percent6 * 100) + "%" : "0%");
            // Highlighting needs a marked answer (PhotoID above 0) and a selection found by
            // isAnswer. The PhotoID slot gets bg_correct, and when the selection differs, the
            // selected slot also gets bg_error. Slots 2 and 3 map to the yes and no images, slots
            // 1 and 4 to bgImage1 and bgImage4, and values outside 1 to 4 change nothing.
            if (t.PhotoID > 0 && clickFlag) {
                if (t.PhotoID == selectLocation) {
                    switch (t.PhotoID) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_correct);
                            break;
                    }

                } else {
                    switch (t.PhotoID) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_correct);
                            break;

                    }
                    switch (selectLocation) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_error);
                            break;
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_error);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_error);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_error);
                            break;

                    }
                }
            }
        }
    }

    /**
     * Draws four bars, each count divided by the total of all four, at the full width. Example:
     * VoteNumber 3, ShareCount 1, LiveCount 0 and TimeCount 0 over width 1020 give 765px "75.0%"
     * and 255px "25.0%", plus two zero-width bars showing "0%".
     */
    private void setText2Percent(Chat t, int width) {
        if (t.VoteNumber + t.LiveCount + t.ShareCount + t.TimeCount != 0) {
            percent1 = (double) t.VoteNumber / (t.VoteNumber + t.LiveCount + t.ShareCount + t.TimeCount);
            percentWidth1 = (int) (width * percent1);
            percent2 = (double) t.ShareCount / (t.VoteNumber + t.LiveCount + t.ShareCount + t.TimeCount);
            percentWidth2 = (int) (width * percent2);
            percent3 = (double) t.LiveCount / (t.VoteNumber + t.LiveCount + t.ShareCount + t.TimeCount);
            percentWidth3 = (int) (width * percent3);
            percent4 = (double) t.TimeCount / (t.VoteNumber + t.LiveCount + t.ShareCount + t.TimeCount);
            percentWidth4 = (int) (width * percent4);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) bgImage1.getLayoutParams();
            params1.width = percentWidth1;
            DecimalFormat df = new DecimalFormat("#.0");
            percentTv1.setText(percent1 != 0 ? df.format(percent1 * 100) + "%" : "0%");

            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bgImage2.getLayoutParams();
            params2.width = percentWidth2;
            percentTv2.setText(percent2 != 0 ? df.format(percent2 * 100) + "%" : "0%");
            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) bgImage3.getLayoutParams();
            params3.width = percentWidth3;
            percentTv3.setText(percent3 != 0 ? df.format(percent3 * 100) + "%" : "0%");

            RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) bgImage4.getLayoutParams();
            params4.width = percentWidth4;
            percentTv4.setText(percent4 != 0 ? df.format(percent4 * 100) + "%" : "0%");
            // Same marking rule as the yes/no version, here with slots 1 to 4 mapped to bgImage1
            // to bgImage4. When the selection matches PhotoID, only bg_correct is applied.
            if (t.PhotoID > 0 && clickFlag) {
                if (t.PhotoID == selectLocation) {
                    switch (t.PhotoID) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 2:
                            bgImage2.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImage3.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_correct);
                            break;

                    }

                } else {
                    switch (t.PhotoID) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 2:
                            bgImage2.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImage3.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_correct);
                            break;
                    }
                    switch (selectLocation) {
                        case 1:
                            bgImage1.setImageResource(R.mipmap.bg_error);
                            break;
                        case 2:
                            bgImage2.setImageResource(R.mipmap.bg_error);
                            break;
                        case 3:
                            bgImage3.setImageResource(R.mipmap.bg_error);
                            break;
                        case 4:
                            bgImage4.setImageResource(R.mipmap.bg_error);
                            break;

                    }
                }
            }
        }
    }

    // URL-decodes the given string
    private String formatString(String currentString) {
        // Null and empty input come back unchanged. Decoding turns "+" into a space and %XX
        // escapes into UTF-8 characters, e.g. "a%20b+c" becomes "a b c". If UTF-8 is reported
        // unsupported, the stack trace is printed and the input is returned as is. A malformed
        // escape makes URLDecoder throw IllegalArgumentException, which passes out to the caller.
        if (currentString != null && currentString.length() > 0) {
            try {
                currentString = URLDecoder.decode(currentString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return currentString;
    }

    /**
     * Fetches this Chat's comments through CommentProxy, passing getFollowingId, getId and the
     * constant 6. It then uses the current user's own comment to decide whether and how bars are
     * drawn; without such a comment no percentages appear.
     */
    private void isAnswer(final Chat t, final int width) {
        CommentProxy.getInstance().getList(t.getFollowingId(), t.getId(), 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // The list is handled only when ret equals 1 and it holds at least one comment.
                if (ret == 1 && comments.size() > 0) {

                    // Field writes and view changes both happen on the UI thread, so
                    // selectLocation and clickFlag stay consistent with the bars being drawn.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < comments.size(); i++) {
                                // Math.abs lets a comment match whether its AccountID is stored as
                                // a positive or a negative number.
                                if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                                    // The selection is parsed from the matching comment's Message.
                                    // A non-numeric Message is skipped.
                                    try {
                                        selectLocation = Integer.parseInt(comments.get(i).Message);
                                    } catch (NumberFormatException e) {
                                        continue;
                                    }
                                    clickFlag = true;
                                    // SubType 1 bars get half the width, e.g. 1020 becomes 510.
                                    if (t.SubType == 1) {
                                        setText1Percent(t, width / 2);
                                    } else {
                                        setText2Percent(t, width);
                                    }
                                    // Only the first matching comment whose Message parses is
                                    // used; any later ones are ignored.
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
