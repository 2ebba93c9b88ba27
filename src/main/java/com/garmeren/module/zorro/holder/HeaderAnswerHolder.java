/*
 * Shows one timed quiz question as a card and sends the user's pick to the server. bindData fills
 * the card from a Chat and starts a ten-second countdown. When Radius is 0 it also wires either a
 * yes/no layout (SubType 1) or up to four option rows, keyed "1" to "4" in the chat's extra info.
 * A tap sets clickFlag and selectLocation and sends the choice through ChatProxy; the reply
 * records a comment via answer(), marks the right and wrong slots, stops the countdown and posts
 * one MoveToNextEvent through postMoveToNext, which the countdown running out also calls. isAnswer
 * restores an earlier answer from the comment list, and a ProgressBarEvent on the bus restarts the
 * countdown and re-arms the one-shot post.
 */
package com.garmeren.module.zorro.holder;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.events.zorro.MoveToNextEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.CustomizeProgressbar;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.TimerTextView;
import com.garmeren.module.zorro.event.ProgressBarEvent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.List;

/**
 * The click listeners, the network callbacks and the countdown listeners all read and write the
 * same fields below, so the order in which server replies and the timer arrive decides their final
 * values.
 */
public class HeaderAnswerHolder extends CardDeforeHolder {
    /**
     * Rows for option slots 1 to 4; bindData makes a row visible only when the chat's extra info
     * holds the matching key.
     */
    private RelativeLayout rl1, rl2, rl3, rl4;
    private FontTextView userNameTv, questionTv, descriptionTv, numberPoint;
    private FontTextView option1Tv, option2Tv, option3Tv, option4Tv, yesEdit, noEdit;
    private LinearLayout llYesOrNo;
    /**
     * bgImage1 to bgImage4 are the backgrounds of the four option rows; bgImageY and bgImageN are
     * the backgrounds of the yes and no labels, which stand for slots 2 and 3 in setText1Percent.
     */
    private RoundedImageView bgImage1, bgImage2, bgImage3, bgImage4, bgImageY, bgImageN;
    private FontTextView percentTv1, percentTv2, percentTv3, percentTv4, percentTvY, percentTvN, photoPercentTvY, photoPercentTvN;
    /**
     * Share of votes and matching pixel width per slot; setText2Percent writes indexes 1 to 4 for
     * the four-option layout, and setText1Percent writes 5 and 6 for yes and no.
     */
    private int percentWidth1 = 0, percentWidth2 = 0, percentWidth3 = 0, percentWidth4 = 0, percentWidth5 = 0, percentWidth6 = 0;
    private double percent1 = 0, percent2 = 0, percent3 = 0, percent4 = 0, percent5 = 0, percent6 = 0;
    private CustomizeProgressbar customizeProgressbar;
    /**
     * Used to inflate the card, read the screen width, open ItemActivity and hop back to the UI
     * thread in every network callback.
     */
    private Activity mContext;
    /**
     * Set by bindData; the listeners read it when they fire rather than when they were created, so
     * rebinding changes what pending callbacks send.
     */
    private Chat mChat;
    private CardView cardView;
    private TimerTextView countdownTextView;
    /**
     * Becomes true on the first tap, before any request goes out, or when isAnswer finds an
     * earlier answer; once true, taps open ItemActivity (or are ignored on the no label) instead
     * of answering again.
     */
    private boolean clickFlag = false;
    /**
     * 0 until a choice exists; otherwise the picked slot, 1 to 4 for options, 2 for yes and 3 for
     * no. It is sent as pf and as photoid, and compared with PhotoID to decide correctAnswer.
     */
    private int selectLocation = 0;
    /**
     * TransferInfo from the latest EventProxy reply; only checked for emptiness before the addQuiz
     * lookup.
     */
    private String transinfo = "";
    /**
     * Stays false until setText1Percent or setText2Percent sees PhotoID above 0 with clickFlag
     * set; if the countdown ends first, the event carries whatever value it holds then.
     */
    private boolean correctAnswer = false;
    private Handler handler;
    private boolean run = true;
    private boolean isTomeOut = true;
    /**
     * One-shot guard for postMoveToNext; only whenCloseBtnClicked clears it, and only when it
     * restarts the countdown.
     */
    private boolean moved = false;

    /**
     * Registers on the bus before anything else so whenCloseBtnClicked can receive
     * ProgressBarEvent from construction on. The layout is inflated without attaching it to
     * container, so the caller must add the card through getView; the views stay empty until
     * bindData runs.
     */
    public HeaderAnswerHolder(final Activity context, ViewGroup container, Long chatId, Chat chat) {
        EventBus.getBus().register(this);
        mContext = context;
        final View view = LayoutInflater.from(context).inflate(R.layout.header_answer_item_view, container, false);
        cardView = (CardView) view.findViewById(R.id.text_card_view);
        // Storing the holder as the card's tag lets code that only holds the CardView get back to
        // this holder.
        cardView.setTag(this);
        numberPoint = (FontTextView) view.findViewById(R.id.number_point);
        rl1 = (RelativeLayout) view.findViewById(R.id.rl1);
        rl2 = (RelativeLayout) view.findViewById(R.id.rl2);
        rl3 = (RelativeLayout) view.findViewById(R.id.rl3);
        rl4 = (RelativeLayout) view.findViewById(R.id.rl4);
        userNameTv = (FontTextView) view.findViewById(R.id.username_text);
        questionTv = (FontTextView) view.findViewById(R.id.question_text);
        descriptionTv = (FontTextView) view.findViewById(R.id.description_text);
        option1Tv = (FontTextView) view.findViewById(R.id.option1_text);
        option2Tv = (FontTextView) view.findViewById(R.id.option2_text);
        option3Tv = (FontTextView) view.findViewById(R.id.option3_text);
        option4Tv = (FontTextView) view.findViewById(R.id.option4_text);
        llYesOrNo = (LinearLayout) view.findViewById(R.id.ll_yes_or_no);
        yesEdit = (FontTextView) view.findViewById(R.id.yes_edit);
        noEdit = (FontTextView) view.findViewById(R.id.no_edit);
        bgImage1 = (RoundedImageView) view.findViewById(R.id.percentage_option1);
        bgImage2 = (RoundedImageView) view.findViewById(R.id.percentage_option2);
        bgImage3 = (RoundedImageView) view.findViewById(R.id.percentage_option3);
        bgImage4 = (RoundedImageView) view.findViewById(R.id.percentage_option4);
        bgImageY = (RoundedImageView) view.findViewById(R.id.percentage_option5);
        bgImageN = (RoundedImageView) view.findViewById(R.id.percentage_option6);
        percentTv1 = (FontTextView) view.findViewById(R.id.percent_option1);
        percentTv2 = (FontTextView) view.findViewById(R.id.percent_option2);
        percentTv3 = (FontTextView) view.findViewById(R.id.percent_option3);
        percentTv4 = (FontTextView) view.findViewById(R.id.percent_option4);
        percentTvY = (FontTextView) view.findViewById(R.id.percent_option5);
        percentTvN = (FontTextView) view.findViewById(R.id.percent_option6);
        // The circular bar and the countdown text are driven as a pair: every start, restart and
        // stop in this class touches both.
        customizeProgressbar = (CustomizeProgressbar) view.findViewById(R.id.countdown_progress);
        countdownTextView = (TimerTextView) view.findViewById(R.id.countdown_num);
    }

    @Override
    public void setTextSize() {
        super.setTextSize();
    }

    /**
     * Fills the header, starts the countdown and builds the answer area. Each tap handler captures
     * width and reads mChat when it fires, so the answer flow depends on the chat bound most
     * recently.
     */
    @Override
    public void bindData(final Chat data) {
        mChat = data;
        // The profile is fetched asynchronously, so the name appears only after the callback, and
        // runOnUiThread is needed because Android views may only be touched from the UI thread.
        UserProxy.getInstance().getProfile(mChat.AccountID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The profile's DeviceName is what the card shows as the user name.
                        userNameTv.setText(event.DeviceName);
                    }
                });
            }
        });
        questionTv.setText(formatString(mChat.Title));
        // The description row is made visible only for a non-empty message; otherwise it keeps the
        // visibility set in the layout.
        if (!TextUtils.isEmpty(mChat.Message)) {
            descriptionTv.setVisibility(View.VISIBLE);
            descriptionTv.setText(formatString(mChat.Message));
        }
        // Concatenating with "" turns the int into text; passing a bare int to setText would be
        // read as a string resource id.
        numberPoint.setText("" + mChat.Points);
        customizeProgressbar.setOutLineColor(Color.LTGRAY);
        customizeProgressbar.setInCircleColor(Color.TRANSPARENT);
        customizeProgressbar.setProgressColor(Color.RED);
        customizeProgressbar.setProgressLineWidth(8);
        customizeProgressbar.setOutLineWidth(5);
        // A 10000 ms bar; whenCloseBtnClicked applies the same style and timings again, so change
        // both places together.
        customizeProgressbar.setTimeMillis(10000L);
        countdownTextView.setTimes(2, new long[]{0, 0, 0, 11});
        // Starting only when the text timer is idle keeps a second bindData on a running card from
        // restarting the countdown.
        if (!countdownTextView.isRun()) {
            customizeProgressbar.start();
            countdownTextView.beginRun(true);
        }
        // When progress reaches 0 the card moves on with the current choice and the option text at
        // the PhotoID key, e.g. PhotoID 3 reads getExtraInfo("3"); postMoveToNext drops this if a
        // tap already posted.
        customizeProgressbar.setCountdownProgressListener(0, new CustomizeProgressbar.OnCountdownProgressListener() {
            @Override
            public void onProgress(int what, int progress) {
                if (progress == 0) {
                    postMoveToNext(new MoveToNextEvent(mChat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("" + mChat.PhotoID)));
                    customizeProgressbar.stop();
                    countdownTextView.beginRun(false);
                }
            }
        });
        // Answer rows span the screen minus 20dp of margin; on a 1080 px screen at density 3 that
        // is 1080 - 60 = 1020 px.
        final int width = SystemUtil.getScreenWidth(mContext) - Util.dip2px(mContext, 20);
        // Only a chat with Radius 0 gets an answer area; any other radius leaves just the header,
        // question and countdown.
        if (mChat.Radius == 0) {
            // SubType 1 is the yes/no layout: slot 1 is a plain row and slots 2 and 3 are the yes
            // and no labels.
            if (mChat.SubType == 1) {
                // Without key "1", neither label gets a listener and isAnswer is not called, so
                // the card cannot be answered and only the countdown posts a move.
                if (mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    // In this layout the slot 1 row is shown without its percent text.
                    percentTv1.setVisibility(View.GONE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));
                    llYesOrNo.setVisibility(View.VISIBLE);
                    // isAnswer is asynchronous; if an earlier answer turns up it sets clickFlag
                    // after the listeners below are attached, which switches them to their
                    // already-answered behaviour.
                    isAnswer(mChat, width);
                    // Yes stands for slot 2. The flow is: send the choice, and on a non-null reply
                    // record the comment, draw results, stop the countdown, post the move, then
                    // check whether the quiz should be copied to another channel.
                    yesEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // clickFlag is raised before the request, so a second tap while the
                            // reply is pending does not send a second answer.
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 2;
                                List<NameValue> params = NameValue.list();
                                // pf carries the slot number; type 50 is the same value answer()
                                // sends and isAnswer matches.
                                params.add(new NameValue("pf", "2"));
                                params.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {

                                    @Override
                                    public void callback(final Chat chat, final List<Comment> chats) {
                                        mContext.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                // With a null reply nothing below runs, clickFlag
                                                // stays set, and the countdown goes on to post the
                                                // move itself.
                                                if (chat != null) {
                                                    // answer() runs before setText1Percent, and both
                                                    // rely on selectLocation and clickFlag already being
                                                    // set by the tap. The counts come from the reply
                                                    // chat, while the option text in the event is taken
                                                    // from mChat.
                                                    answer(chat, "2");
                                                    setText1Percent(chat, width);
                                                    customizeProgressbar.stop();
                                                    countdownTextView.beginRun(false);
                                                    postMoveToNext(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("2")));
                                                    // Looks up the event for the reply's following id;
                                                    // when its addQuiz transfer info parses to a
                                                    // non-zero channel id, the same quiz is posted again
                                                    // to that channel through addChat.
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event event) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        // getChannelId is evaluated twice here; a
                                                                        // non-numeric addQuiz value makes Long.parseLong
                                                                        // throw NumberFormatException on the UI thread.
                                                                        if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0)
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "2");
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Once the card is answered, tapping yes opens the item screen for
                                // this chat's ID.
                                ItemActivity.goActivity(mContext, mChat.ID);
                            }
                        }
                    });
                    // Same flow as yes with slot 3; this listener has no else branch, so once
                    // clickFlag is set it ignores further taps.
                    noEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 3;
                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("pf", "3"));
                                params.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {

                                    @Override
                                    public void callback(final Chat chat, final List<Comment> chats) {
                                        mContext.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "3");
                                                    setText1Percent(chat, width);
                                                    customizeProgressbar.stop();
                                                    countdownTextView.beginRun(false);
                                                    postMoveToNext(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("3")));
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event event) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0)
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "3");
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }
                // Labels are decoded with formatString like the other texts.
                if (mChat.hasExtraInfo("2")) {
                    // These labels are set whenever keys "2" and "3" exist, even if key "1" is
                    // missing and no listeners were attached.
                    yesEdit.setText(formatString(mChat.getExtraInfo("2")));
                }
                if (mChat.hasExtraInfo("3")) {
                    noEdit.setText(formatString(mChat.getExtraInfo("3")));
                }
            } else {
                // In the four-option layout isAnswer runs unconditionally, before any row is
                // wired.
                isAnswer(mChat, width);
                // Each slot is handled alike: its row becomes visible and clickable only if the
                // matching key exists, so a chat with keys "1" and "2" shows two rows.
                if (mChat.hasExtraInfo("1")) {
                    rl1.setVisibility(View.VISIBLE);
                    option1Tv.setText(formatString(mChat.getExtraInfo("1")));
                    // Slot 1 follows the same send, record, draw, stop, post and copy sequence as
                    // the yes label, but draws results with setText2Percent.
                    option1Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 1;
                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("pf", "1"));
                                params.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {

                                    @Override
                                    public void callback(final Chat chat, final List<Comment> chats) {
                                        // Unlike the other option callbacks, this one hops to the
                                        // UI thread only when ret is 1; for any other value the
                                        // tap sends no comment, draws nothing and leaves the move
                                        // to the countdown.
                                        if (ret == 1) {
                                            mContext.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    if (chat != null) {
                                                        answer(chat, "1");
                                                        // The reply's vote counts fill the four-option
                                                        // shares and mark the right and wrong rows.
                                                        setText2Percent(chat, width);
                                                        customizeProgressbar.stop();
                                                        countdownTextView.beginRun(false);
                                                        postMoveToNext(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("1")));
                                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                            @Override
                                                            public void callback(final Event event) {
                                                                if (ret == 1) {
                                                                    mContext.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            transinfo = event.TransferInfo;
                                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0)
                                                                                addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "1");
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // After an answer exists, tapping option 1 opens the item screen
                                // instead of voting again.
                                ItemActivity.goActivity(mContext, mChat.ID);
                            }
                        }
                    });
                }
                // Slot 2 repeats the slot 1 sequence with pf "2" and selectLocation 2, without the
                // ret check before the UI step.
                if (mChat.hasExtraInfo("2")) {
                    rl2.setVisibility(View.VISIBLE);
                    option2Tv.setText(formatString(mChat.getExtraInfo("2")));
                    option2Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 2;
                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("pf", "2"));
                                params.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {

                                    @Override
                                    public void callback(final Chat chat, final List<Comment> chats) {
                                        mContext.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "2");
                                                    setText2Percent(chat, width);
                                                    customizeProgressbar.stop();
                                                    countdownTextView.beginRun(false);
                                                    postMoveToNext(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("2")));
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event event) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0)
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "2");
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                ItemActivity.goActivity(mContext, mChat.ID);
                            }
                        }
                    });
                }
                // Slot 3 repeats the sequence with pf "3" and selectLocation 3.
                if (mChat.hasExtraInfo("3")) {
                    rl3.setVisibility(View.VISIBLE);
                    option3Tv.setText(formatString(mChat.getExtraInfo("3")));
                    option3Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 3;
                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("pf", "3"));
                                params.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {

                                    @Override
                                    public void callback(final Chat chat, final List<Comment> chats) {
                                        mContext.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "3");
                                                    setText2Percent(chat, width);
                                                    customizeProgressbar.stop();
                                                    countdownTextView.beginRun(false);
                                                    postMoveToNext(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("3")));
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event event) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0)
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "3");
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                ItemActivity.goActivity(mContext, mChat.ID);
                            }
                        }
                    });
                }
                // Slot 4 repeats the sequence with pf "4" and selectLocation 4.
                if (mChat.hasExtraInfo("4")) {
                    rl4.setVisibility(View.VISIBLE);
                    option4Tv.setText(formatString(mChat.getExtraInfo("4")));
                    option4Tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!clickFlag) {
                                clickFlag = true;
                                selectLocation = 4;
                                List<NameValue> params = NameValue.list();
                                params.add(new NameValue("pf", "4"));
                                params.add(new NameValue("type", 50));
                                ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {

                                    @Override
                                    public void callback(final Chat chat, final List<Comment> chats) {
                                        mContext.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "4");
                                                    setText2Percent(chat, width);
                                                    customizeProgressbar.stop();
                                                    countdownTextView.beginRun(false);
                                                    postMoveToNext(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("4")));
                                                    EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                        @Override
                                                        public void callback(final Event event) {
                                                            if (ret == 1) {
                                                                mContext.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        transinfo = event.TransferInfo;
                                                                        if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0)
                                                                            addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "4");
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                ItemActivity.goActivity(mContext, mChat.ID);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Computes the yes and no shares and marks the result on the yes/no layout. Yes takes
     * ShareCount and no takes LiveCount over the sum of all four counts; with Vote 1, Live 3,
     * Share 6 and Time 0 the total is 10, so yes is 0.6 and at width 1020 its width is 612 px.
     */
    private void setText1Percent(Chat nChat, int width) {
        // A zero total skips everything, including the highlighting, so correctAnswer keeps its
        // previous value.
        if (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount != 0) {
            percent5 = (double) nChat.ShareCount / (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount);
            percentWidth5 = (int) (width * percent5);
            percent6 = (double) nChat.LiveCount / (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount);
            percentWidth6 = (int) (width * percent6);
            DecimalFormat df = new DecimalFormat("#.0");
            // Both backgrounds are given the full row width by writing into their existing layout
            // params.
            RelativeLayout.LayoutParams linearParams5 = (RelativeLayout.LayoutParams) bgImageY.getLayoutParams();
            linearParams5.width = width;
            RelativeLayout.LayoutParams linearParams6 = (RelativeLayout.LayoutParams) bgImageN.getLayoutParams();
            linearParams6.width = width;
            // PhotoID 0 or less means no right answer is known, so nothing is marked.
            if (nChat.PhotoID > 0 && clickFlag) {
                // On a match only the right slot is marked. Otherwise the right slot gets the
                // correct image and the chosen slot the error image; e.g. PhotoID 2 with no chosen
                // marks bgImageY correct and bgImageN wrong, with correctAnswer false.
                if (nChat.PhotoID == selectLocation) {
                    correctAnswer = true;
                    switch (nChat.PhotoID) {
                        // Slots 2 and 3 map to the yes and no backgrounds here, while slots 1 and
                        // 4 still map to the option row backgrounds.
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
                    correctAnswer = false;
                    switch (nChat.PhotoID) {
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
     * Computes shares for the four-option layout and marks the result. Slots 1 to 4 take
     * VoteNumber, ShareCount, LiveCount and TimeCount over their sum; counts 2, 1, 1, 0 give 0.5,
     * 0.25, 0.25 and 0, which at width 1020 is 510, 255, 255 and 0 px.
     */
    private void setText2Percent(Chat nChat, int width) {
        // As in setText1Percent, a zero total skips both the shares and the highlighting.
        if (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount != 0) {
            percent1 = (double) nChat.VoteNumber / (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount);
            percentWidth1 = (int) (width * percent1);
            percent2 = (double) nChat.ShareCount / (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount);
            percentWidth2 = (int) (width * percent2);
            percent3 = (double) nChat.LiveCount / (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount);
            percentWidth3 = (int) (width * percent3);
            percent4 = (double) nChat.TimeCount / (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount);
            percentWidth4 = (int) (width * percent4);
            // All four backgrounds are set to the full row width, whether or not their row is
            // visible.
            RelativeLayout.LayoutParams linearParams1 = (RelativeLayout.LayoutParams) bgImage1.getLayoutParams();
            linearParams1.width = width;
            DecimalFormat df = new DecimalFormat("#.0");
            RelativeLayout.LayoutParams linearParams2 = (RelativeLayout.LayoutParams) bgImage2.getLayoutParams();
            linearParams2.width = width;
            RelativeLayout.LayoutParams linearParams3 = (RelativeLayout.LayoutParams) bgImage3.getLayoutParams();
            linearParams3.width = width;
            RelativeLayout.LayoutParams linearParams4 = (RelativeLayout.LayoutParams) bgImage4.getLayoutParams();
            linearParams4.width = width;
            // Same marking rule as setText1Percent, but every slot maps to its own option
            // background, bgImage1 to bgImage4.
            if (nChat.PhotoID > 0 && clickFlag) {
                if (nChat.PhotoID == selectLocation) {
                    correctAnswer = true;
                    switch (nChat.PhotoID) {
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
                    correctAnswer = false;
                    switch (nChat.PhotoID) {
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

    /**
     * URL-decodes server text as UTF-8, turning "%27" into an apostrophe and "+" into a space.
     * Null and empty input are returned unchanged. A malformed "%" sequence (plain text such as
     * "100%") is returned undecoded.
     */
    private String formatString(String item) {
        String currentString = item;
        if (currentString != null && currentString.length() > 0) {
            try {
                // UTF-8 is a charset every Java platform must support, so the
                // UnsupportedEncodingException branch is not expected to run;
                // IllegalArgumentException is the one that catches malformed input.
                currentString = URLDecoder.decode(currentString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return currentString;
    }

    /**
     * Posts a copy of the answered quiz to the channel id found in the addQuiz transfer info. The
     * fields are copied from nChat, the server's reply, except photoid, which is the user's
     * choice.
     */
    private void addChat(final Chat nChat, final Long id, String pf) {
        String geocode;
        // geocode depends only on Radius; since the shown callers run inside the Radius 0 branch,
        // they always send "0,0,0".
        if (nChat.Radius == 0) {
            geocode = "0,0,0";
        } else {
            geocode = "0,0,1";
        }
        final List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", nChat.Title));
        params.add(new NameValue("message", nChat.Message));
        params.add(new NameValue("type", nChat.Type));
        // photoid is selectLocation, the slot this user picked, not nChat.PhotoID.
        params.add(new NameValue("photoid", selectLocation));
        params.add(new NameValue("subtype", nChat.SubType));
        params.add(new NameValue("extrainfo", nChat.ExtraInfo));
        params.add(new NameValue("geocode", geocode));
        // The target is the channel id, and null is passed in place of a chat id; the callback's
        // UI step does nothing visible.
        ChatProxy.getInstance().chatApi(id, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat chat, final List<Comment> comments) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ret == 1) {

                        }
                    }
                });
            }
        });
    }

    /**
     * Turns the addQuiz transfer value into a channel id; null or empty gives 0, which callers
     * treat as no channel, and "42" gives 42. Any text Long.parseLong rejects throws
     * NumberFormatException.
     */
    public static long getChannelId(String action) {
        long channelid = 0;
        if (!TextUtils.isEmpty(action)) {
            channelid = Long.parseLong(action);
        }
        return channelid;
    }

    /**
     * Records the user's pick as a comment whose message is the slot digit. The 6 and the 50 are
     * the same values isAnswer uses to list and match comments, which is why its parseInt gets
     * plain digits.
     */
    private void answer(Chat chat, String selection) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", selection));
        CommentProxy.getInstance().sendComment(chat.getFollowingId(), chat.getId(), 6, 50, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                if (ret == 1) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        });
    }

    /**
     * Restores an earlier answer by this account so a reopened card does not accept a second vote.
     * It only sets selectLocation and clickFlag; it draws no percentages or highlights.
     */
    private void isAnswer(final Chat chat, final int width) {
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // An empty list, or ret other than 1, leaves the card unanswered.
                if (ret == 1 && comments.size() > 0) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < comments.size(); i++) {
                                // The account id is compared by absolute value, so a negated id on
                                // the comment still counts as the current user. Only answers (type
                                // 50, as answer() sends them) count.
                                if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID && comments.get(i).CommentType == 50) {
                                    // The slot is parsed from the matching comment. That comment's
                                    // Message must be plain
                                    // integer text, as written by answer(), or parseInt throws
                                    // NumberFormatException on the UI thread.
                                    selectLocation = Integer.parseInt(comments.get(i).Message);
                                    // With clickFlag set, the next tap on yes or an option opens
                                    // ItemActivity instead of voting.
                                    clickFlag = true;
                                    if (chat.SubType == 1) {
                                    }
                                    // The first matching comment wins; later ones by the same
                                    // account are not read.
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Both the tap path and the countdown call this, so whichever comes first posts the
     * MoveToNextEvent and the other is dropped; e.g. a tap at four seconds posts, and the zero
     * tick is then ignored.
     */
    private void postMoveToNext(MoveToNextEvent event) {
        if (!moved) {
            moved = true;
            EventBus.getBus().post(event);
        }
    }

    @Override
    public void forChat(Chat chat) {
        super.forChat(chat);
    }

    @Override
    public CardView getView() {
        // The card whose tag is this holder; it is the root a caller adds to its container.
        return cardView;
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * Runs when a ProgressBarEvent is posted on the bus. It applies the same bar style and timing
     * as bindData, then restarts the countdown and re-arms postMoveToNext.
     */
    @Subscribe
    public void whenCloseBtnClicked(ProgressBarEvent ev) {
        customizeProgressbar.setOutLineColor(Color.LTGRAY);
        customizeProgressbar.setInCircleColor(Color.TRANSPARENT);
        customizeProgressbar.setProgressColor(Color.RED);
        customizeProgressbar.setProgressLineWidth(8);
        customizeProgressbar.setOutLineWidth(5);
        customizeProgressbar.setTimeMillis(10000L);
        countdownTextView.setTimes(2, new long[]{0, 0, 0, 11});
        // moved is cleared only when the text timer is idle, so a countdown still running keeps
        // its post state; after an answered card stopped its timer, the restarted run posts once
        // more with the same choice.
        if (!countdownTextView.isRun()) {
            moved = false;
            // reStart is used here, whereas bindData calls start for the first run.
            customizeProgressbar.reStart();
            countdownTextView.beginRun(true);
        }
        // The listener is registered again with the same zero-progress behaviour as in bindData.
        customizeProgressbar.setCountdownProgressListener(0, new CustomizeProgressbar.OnCountdownProgressListener() {
            @Override
            public void onProgress(int what, int progress) {
                if (progress == 0) {
                    // clickFlag and selectLocation are not reset, so the restarted countdown posts
                    // the existing choice and correctAnswer rather than an empty one.
                    postMoveToNext(new MoveToNextEvent(mChat.getId(), selectLocation, correctAnswer, mChat.getExtraInfo("" + mChat.PhotoID)));
                    customizeProgressbar.stop();
                    countdownTextView.beginRun(false);
                }
            }
        });
    }
}
