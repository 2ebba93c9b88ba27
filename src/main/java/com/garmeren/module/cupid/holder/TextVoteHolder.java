/*
 * Renders a text quiz or poll card with up to four option tiles, and reports the current account's
 * answer to the server. bindData fills the tiles, asks the server whether this account already
 * answered, and gives each present option a tap handler. A tap posts the choice; on success the
 * handler records it as a comment, colours the correct and chosen tiles, shows vote percentages,
 * posts a MoveToNextEvent and may copy the card into another channel. clickFlag, selectLocation
 * and correctAnswer are shared by the tap handlers, the earlier-answer lookup and the colouring
 * code, so their order of updates matters.
 */
package com.garmeren.module.cupid.holder;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.events.zorro.MoveToNextEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.FontTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.List;

/**
 * One holder per card; it is registered on the EventBus as soon as it is built and keeps its own
 * answer state across network callbacks.
 */
public class TextVoteHolder extends CardDeforeHolder {

    private Activity mContext;
    private Chat mChat;
    private FontTextView descriptionTv;
    private FontTextView questionTv, optionTv1, optionTv2, optionTv3, optionTv4;
    /**
     * cardView is the root returned by getView; the four option cards are resized together by
     * setTextSize.
     */
    private CardView optionCard1, optionCard2, optionCard3, optionCard4, cardView;
    private FontTextView percentageTv1, percentageTv2, percentageTv3, percentageTv4;
    /**
     * Side length, in pixels, of the area shared by two option cards; each card is width/2 square.
     */
    private int width = 0;
    /**
     * Set once an answer is in flight or already known, which blocks further taps; setTextColor
     * also needs it set before it paints anything.
     */
    private boolean clickFlag = false;
    /**
     * Chosen option number, 1 to 4, or 0 before any choice; compared with the chat's PhotoID and
     * sent as photoid by addChat.
     */
    private int selectLocation = 0;
    /**
     * Written only by setTextColor and read when the MoveToNextEvent is built, so it reflects the
     * latest colouring pass.
     */
    private boolean correctAnswer = false;
    private double percent1 = 0, percent2 = 0, percent3 = 0, percent4 = 0, percent5 = 0, percent6 = 0;


    /**
     * Inflates the layout without attaching it to container; the caller adds getView() to the
     * hierarchy.
     */
    public TextVoteHolder(Activity context, ViewGroup container, Long chatId, Chat chat) {
        EventBus.getBus().register(this);
        this.mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.vote_text_item_view, container, false);
        cardView = view.findViewById(R.id.vote_card_view);
        // Tagging the card with the holder lets code that only has the view get back to this
        // holder.
        cardView.setTag(this);
        questionTv = view.findViewById(R.id.tv_question);
        descriptionTv = view.findViewById(R.id.tv_description);
        optionTv1 = view.findViewById(R.id.tv_option1);
        optionTv2 = view.findViewById(R.id.tv_option2);
        optionTv3 = view.findViewById(R.id.tv_option3);
        optionTv4 = view.findViewById(R.id.tv_option4);
        optionCard1 = view.findViewById(R.id.card_option1);
        optionCard2 = view.findViewById(R.id.card_option2);
        optionCard3 = view.findViewById(R.id.card_option3);
        optionCard4 = view.findViewById(R.id.card_option4);
        percentageTv1 = view.findViewById(R.id.tv_percentage1);
        percentageTv2 = view.findViewById(R.id.tv_percentage2);
        percentageTv3 = view.findViewById(R.id.tv_percentage3);
        percentageTv4 = view.findViewById(R.id.tv_percentage4);
    }

    /**
     * A null chat leaves the holder untouched. Options are handled one by one, so a chat with only
     * keys "1" and "2" in its extra info shows text and accepts taps on those two tiles only.
     */
    @Override
    public void bindData(Chat chat) {
        if (chat != null) {
            this.mChat = chat;

            questionTv.setText(mChat.Title);
            // The description is only set and shown when the message has text; otherwise its
            // visibility is left as the layout gives it.
            if (!TextUtils.isEmpty(mChat.Message)) {
                descriptionTv.setVisibility(View.VISIBLE);
                descriptionTv.setText(mChat.Message);
            }
            setTextSize();

            // Runs asynchronously; if this account already answered, its result restores the
            // selection and locks the card, possibly after the listeners below are set.
            isAnswer(mChat);
            if (mChat.hasExtraInfo("1")) {
                optionTv1.setText(formatString(mChat.getExtraInfo("1")));
                optionTv1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before the request goes out, so further taps on any option are
                        // ignored during the round trip. It is cleared again if the reply's result
                        // is not 1, so the user can try again.
                        if(!clickFlag){
                            clickFlag = true;
                            selectLocation = 1;
                            // pf carries the chosen option number and type 50 goes with it; the
                            // other three handlers differ only in this number.
                            List<NameValue> params = NameValue.list();
                            params.add(new NameValue("pf", "1"));
                            params.add(new NameValue("type", 50));
                            // The reply arrives on a callback, so all view work is moved to the UI
                            // thread with runOnUiThread.
                            ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> comments) {
                                    // ret is the callback's own status; only 1 is treated as
                                    // success.
                                    if(ret == 1 ){
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    // Order matters: setTextColor computes
                                                    // correctAnswer, which the event posted next
                                                    // carries, so posting before colouring would send
                                                    // the previous value.
                                                    answer(chat, "1");
                                                    setTextColor(chat);
                                                    setPercent(chat);
                                                    // The event carries the raw option text from extra
                                                    // info, not the URL-decoded text shown on the tile.
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(),selectLocation,correctAnswer,mChat.getExtraInfo("1")));
                                                    // Started last, after the answer is shown; it may
                                                    // repost this chat into another channel.
                                                    addQuiz(chat);
                                                }
                                            }
                                        });

                                    } else {
                                        clickFlag = false;
                                    }
                                }
                            });
                        }
                    }
                });
            }
            // Same flow as option 1, with option number 2.
            if (mChat.hasExtraInfo("2")) {
                optionTv2.setText(formatString(mChat.getExtraInfo("2")));
                optionTv2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!clickFlag){
                            clickFlag = true;
                            selectLocation = 2;
                            List<NameValue> params = NameValue.list();
                            params.add(new NameValue("pf", "2"));
                            params.add(new NameValue("type", 50));
                            ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> comments) {
                                    if(ret == 1 ){
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "2");
                                                    setTextColor(chat);
                                                    setPercent(chat);
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(),selectLocation,correctAnswer,mChat.getExtraInfo("2")));
                                                    addQuiz(chat);
                                                }
                                            }
                                        });

                                    } else {
                                        clickFlag = false;
                                    }
                                }
                            });
                        }
                    }
                });
            }
            // Same flow as option 1, with option number 3.
            if (mChat.hasExtraInfo("3")) {
                optionTv3.setText(formatString(mChat.getExtraInfo("3")));
                optionTv3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!clickFlag){
                            clickFlag = true;
                            selectLocation = 3;
                            List<NameValue> params = NameValue.list();
                            params.add(new NameValue("pf", "3"));
                            params.add(new NameValue("type", 50));
                            ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> comments) {
                                    if(ret == 1 ){
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "3");
                                                    setTextColor(chat);
                                                    setPercent(chat);
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(),selectLocation,correctAnswer,mChat.getExtraInfo("3")));
                                                    addQuiz(chat);
                                                }
                                            }
                                        });

                                    } else {
                                        clickFlag = false;
                                    }
                                }
                            });
                        }
                    }
                });
            }
            // Same flow as option 1, with option number 4.
            if (mChat.hasExtraInfo("4")) {
                optionTv4.setText(formatString(mChat.getExtraInfo("4")));
                optionTv4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!clickFlag){
                            clickFlag = true;
                            selectLocation = 4;
                            List<NameValue> params = NameValue.list();
                            params.add(new NameValue("pf", "4"));
                            params.add(new NameValue("type", 50));
                            ChatProxy.getInstance().chatApi(mChat.getFollowingId(), mChat.getId(), params, new ChatCallback() {
                                @Override
                                public void callback(final Chat chat, List<Comment> comments) {
                                    if(ret == 1 ){
                                        mContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (chat != null) {
                                                    answer(chat, "4");
                                                    setTextColor(chat);
                                                    setPercent(chat);
                                                    EventBus.getBus().post(new MoveToNextEvent(chat.getId(),selectLocation,correctAnswer,mChat.getExtraInfo("4")));
                                                    addQuiz(chat);
                                                }
                                            }
                                        });

                                    } else {
                                        clickFlag = false;
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches the event for the chat's following id and, if its transfer info names an addQuiz
     * channel, copies the chat there through addChat.
     */
    private void addQuiz(final Chat nChat) {
        EventProxy.getInstance().getEvent(nChat.getFollowingId(), true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String transinfo = event.TransferInfo;
                            // An addQuiz value that parses to 0, or an empty TransferInfo, skips
                            // the copy; getChannelId is called twice on the same value.
                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                addChat(nChat, getChannelId(event.getTransferInfo("addQuiz")), "4");
                            }

                        }
                    });

                }
            }
        });
    }

    /**
     * Parses a channel id from text: null or empty gives 0, "42" gives 42, and non-numeric text
     * makes Long.parseLong throw NumberFormatException.
     */
    public static long getChannelId(String action) {

        long channelid = 0;
        if (!TextUtils.isEmpty(action)) {
            channelid = Long.parseLong(action);
        }
        return channelid;
    }

    /**
     * Creates a new chat in channelId from c's fields; passing null as the chat id to chatApi is
     * how the request is made without an existing chat.
     */
    private void addChat(Chat c, Long channelId, String pf) {
        String geocode;
        // Radius 0 sends geocode "0,0,0", any other radius sends "0,0,1".
        if (c.Radius == 0) {
            geocode = "0,0,0";
        } else {
            geocode = "0,0,1";
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", c.Title));
        params.add(new NameValue("message", c.Message));
        params.add(new NameValue("type", c.Type));
        // The photoid field carries the option this account chose.
        params.add(new NameValue("photoid", selectLocation));
        params.add(new NameValue("subtype", c.SubType));
        params.add(new NameValue("extrainfo", c.ExtraInfo));
        params.add(new NameValue("geocode", geocode));
        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(final Chat sChat, final List<Comment> comments) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(ret == 1){

                        }
                    }
                });

            }
        });

    }


    /**
     * Lifecycle hooks below only delegate to CardDeforeHolder; the holder's state is not changed
     * by them.
     */
    @Override
    public CardView getView() {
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

    @Override
    public void forChat(Chat chat) {
        super.forChat(chat);

    }

    /**
     * Landscape uses screen height minus 250 dp, portrait uses screen width minus 100 dp, each
     * converted with Util.dip2px. For example, at portrait 1080 px with dip2px(100) = 300, width =
     * 780 and every option card becomes 390 by 390.
     */
    @Override
    public void setTextSize() {
        Configuration newConfig = mContext.getResources().getConfiguration();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = (SystemUtil.getScreenHeight(mContext)-Util.dip2px(mContext,250));
        } else {
            width = (SystemUtil.getScreenWidth(mContext) - Util.dip2px(mContext, 100));
        }
        // The casts assume the option cards sit in a RelativeLayout; the new sizes apply on the
        // next layout pass.
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) optionCard1.getLayoutParams();
        params1.width = width/2;
        params1.height = width/2;
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) optionCard2.getLayoutParams();
        params2.width = width/2;
        params2.height = width/2;
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) optionCard3.getLayoutParams();
        params3.width = width/2;
        params3.height = width/2;
        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) optionCard4.getLayoutParams();
        params4.width = width/2;
        params4.height = width/2;
    }

    /**
     * Loads the chat's comments of type 6 and looks for one written by the current account, which
     * marks the quiz as already answered.
     */
    private void isAnswer(final Chat chat) {
        CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6,
                null, true, null, null,
                new CommentListCallback() {

                    @Override
                    public void callback(final List<Comment> comments) {
                        if (ret == 1) {
                            if (comments.size() > 0) {
                                mContext.runOnUiThread(new Runnable() {
                                    public void run() {
                                        for (int i = 0; i < comments.size(); i++) {
                                            // Math.abs is applied to the comment's AccountID
                                            // before comparing with ACCOUNT_ID, so a negative id
                                            // equal in size to ACCOUNT_ID also matches.
                                            if (Math.abs(comments.get(i).AccountID)
                                                    != AppConfiguration.get().ACCOUNT_ID) {

                                            } else {
                                                // The comment message is the option number that
                                                // answer() sent, such as "3"; a non-numeric message
                                                // makes parseInt throw.
                                                selectLocation = Integer.parseInt(comments.get(i).Message);
                                                // Locks the card as if tapped and must precede
                                                // setTextColor, which paints nothing while clickFlag
                                                // is false.
                                                clickFlag = true;
                                                setTextColor(chat);
                                                setPercent(chat);
                                                break;
                                            }
                                        }

                                    }
                                });
                            }
                        }
                    }
                });
    }


    /**
     * Works only when the chat marks a correct option (PhotoID 1 to 4) and a choice exists.
     * Example: PhotoID 3 with selectLocation 1 paints option 3 with sure_color1, paints option 1
     * with error_color1, and sets correctAnswer false. With PhotoID 0, correctAnswer keeps its
     * previous value.
     */
    private void setTextColor(Chat nChat) {
        if (nChat.PhotoID > 0 && clickFlag) {
            if (nChat.PhotoID == selectLocation) {
                //回答正确
                correctAnswer = true;
                switch (nChat.PhotoID) {
                    case 1:
                        optionTv1.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        percentageTv1.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    case 2:
                        optionTv2.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        percentageTv2.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    case 3:
                        optionTv3.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        percentageTv3.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    case 4:
                        optionTv4.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        percentageTv4.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                }
            } else {
                //回答错误
                correctAnswer = false;
                // On a wrong answer the correct option is still highlighted, then the chosen one
                // is painted as the error.
                switch (nChat.PhotoID) {
                    case 1:
                        optionTv1.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        percentageTv1.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    case 2:
                        optionTv2.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        percentageTv2.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    case 3:
                        optionTv3.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        percentageTv3.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                    case 4:
                        optionTv4.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        percentageTv4.setBackgroundColor(mContext.getResources().getColor(R.color.sure_color1));
                        break;
                }
                switch (selectLocation) {
                    case 1:
                        optionTv1.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        percentageTv1.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        break;
                    case 2:
                        optionTv2.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        percentageTv2.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        break;
                    case 3:
                        optionTv3.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        percentageTv3.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        break;
                    case 4:
                        optionTv4.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        percentageTv4.setBackgroundColor(mContext.getResources().getColor(R.color.error_color1));
                        break;
                }
            }

        }
    }

    /**
     * Stores the chosen option number as the message of a type 6 comment; isAnswer later reads
     * that message back to restore the choice.
     */
    private void answer(Chat nChat, String selection) {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", selection));
        CommentProxy.getInstance().sendComment(nChat.getFollowingId(), nChat.getId(),
                6, 50, params,
                new CommentCallback() {
                    public void callback(final Comment nComment) {
                        if (ret == 1) {
                            mContext.runOnUiThread(new Runnable() {
                                public void run() {
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Runs only for chats with PhotoID 0, so quiz cards with a marked correct option get colours
     * but no percentages.
     */
    private void setPercent(Chat nChat) {
        if (nChat.PhotoID == 0) {
            // A zero total leaves the labels unchanged and avoids dividing by zero.
            if (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount != 0) {
                // Options 2 and 3 map to ShareCount and LiveCount, not in field order. Example:
                // VoteNumber 3, LiveCount 1, others 0 gives a total of 4, so option 1 shows 75.0%,
                // option 3 shows 25.0%, options 2 and 4 show 0%.
                percent1 = (double) nChat.VoteNumber / (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount);
                percent2 = (double) nChat.ShareCount / (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount);
                percent3 = (double) nChat.LiveCount / (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount);
                percent4 = (double) nChat.TimeCount / (nChat.VoteNumber + nChat.LiveCount + nChat.ShareCount + nChat.TimeCount);
                // The pattern keeps one decimal and no forced leading zero, so 1 vote of 300
                // prints as .3%.
                DecimalFormat df = new DecimalFormat("#.0");
                percentageTv1.setText(percent1 != 0 ? df.format(percent1 * 100) + "%" : "0%");
                percentageTv2.setText(percent2 != 0 ? df.format(percent2 * 100) + "%" : "0%");
                percentageTv3.setText(percent3 != 0 ? df.format(percent3 * 100) + "%" : "0%");
                percentageTv4.setText(percent4 != 0 ? df.format(percent4 * 100) + "%" : "0%");
            }
        }
    }

    //格式化字符串
    private String formatString(String str) {
        // URL-decodes option text as UTF-8, so "a%20b" and "a+b" both become "a b". Null or empty
        // input is returned as given.
        String currentString = str;
        if (str != null && str.length() > 0) {
            try {
                currentString = URLDecoder.decode(str, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return currentString;
    }

}
