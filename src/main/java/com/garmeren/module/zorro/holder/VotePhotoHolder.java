/*
 * Builds one feed card for a photo poll and handles its votes, shares, saves and long-press menu.
 * The constructor inflates the card and looks up its child views. bindData sizes the grid from the
 * screen and the chat's SubType, loads up to four images with Picasso and hands off to onClick,
 * which wires every listener. A vote tap sends the choice through ChatProxy and, once the server
 * returns the chat, records it as a comment (answer), redraws the percentages (setImageCover for
 * photo tiles, setText1Percent for the yes/no card), posts a MoveToNextEvent and may copy the poll
 * into another channel (addChat). The callbacks share clickFlag, selectLocation and correctAnswer,
 * and isAnswer can set them from an earlier vote found among the chat's comments.
 */
package com.garmeren.module.zorro.holder;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.Cache;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.common.share.ShareEntry;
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
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.RoundedGridLayout;
import com.garmeren.module.cupid.util.DataUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Card holder for a photo poll, built on CardDeforeHolder; getView hands out the CardView inflated
 * in the constructor, and the lifecycle overrides at the end only delegate to the superclass.
 */
public class VotePhotoHolder extends CardDeforeHolder {

    /**
     * Shares of the four photo options as fractions of the sum of VoteNumber, LiveCount,
     * ShareCount and TimeCount, written by setImageCover in that mapping: option 1 from
     * VoteNumber, 2 from ShareCount, 3 from LiveCount, 4 from TimeCount. Example: counts 3, 0, 1,
     * 0 give percent1 0.75 and percent2 0.25.
     */
    private double percent1 = 0.0;
    private double percent2 = 0.0;
    private double percent3 = 0.0;
    private double percent4 = 0.0;
    /**
     * Shares for the single-photo yes/no card, written by setText1Percent: percent5 from
     * ShareCount for yes, percent6 from LiveCount for no.
     */
    private double percent5 = 0.0;
    private double percent6 = 0.0;

    /**
     * Pixel size of the photo grid, filled by getScreenSize and read by bindData and
     * setPhotoStyle; every tile size is derived from these two values.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Set by getScreenSize next to the grid size, using the same screen measurements minus a wider
     * dp margin.
     */
    private int descriptionWidth;
    private int descriptionHight;

    /**
     * The chat last passed to bindData; the percentageTv2 handler and the dialog's share button
     * read ids and URLs from this field instead of their captured parameter.
     */
    private Chat mChat;

    /**
     * Host activity, used for inflating, resources, the orientation check and runOnUiThread
     * whenever a network callback must touch views.
     */
    private Activity mContext;
    /**
     * True once this card holds a vote, either from a tap here or restored by isAnswer; while true
     * the label taps open the item instead of voting, and setImageCover and setText1Percent only
     * mark right and wrong answers when it is true.
     */
    private boolean clickFlag = false;

    /**
     * View references looked up once in the constructor; bindData and the handlers only change
     * their content, size and visibility.
     */
    private CardView cardView;
    private RoundedGridLayout cardGardLayout;
    private RelativeLayout photoStyle1;
    private RelativeLayout photoStyle2;
    private RelativeLayout photoStyle3;
    private RelativeLayout photoStyle4;
    private LinearLayout yesOrNoLayout;
    private LinearLayout photoActionLayout;
    private FontTextView userNameTv;
    private FontTextView questionTv;
    private FontTextView descriptionTv;
    private RoundedImageView imageView1;
    private RoundedImageView imageView2;
    private RoundedImageView imageView3;
    private RoundedImageView imageView4;
    private FontTextView percentageTv1;
    private FontTextView percentageTv2;
    private FontTextView percentageTv3;
    private FontTextView percentageTv4;
    private FontTextView yesTv;
    private FontTextView noTv;
    private FontTextView percentTvY;
    private FontTextView percentTvN;
    private RoundedImageView bgImageY;
    private RoundedImageView bgImageN;
    private RoundedImageView likeBtn;
    private RoundedImageView chatBtn;
    private RoundedImageView saveBtn;
    private RoundedImageView shareBtn;

    /**
     * Option the user picked: 1 to 4 for photo tiles, 2 for yes and 3 for no on the single-photo
     * card, 0 before any choice. It is compared with the chat's PhotoID, forwarded in
     * MoveToNextEvent and sent as photoid by addChat.
     */
    private int selectLocation = 0;
    /**
     * Pixel widths of the yes and no bars, each the bar's maximum width times its share.
     */
    private int percentWidth5 = 0;
    private int percentWidth6 = 0;

    /**
     * Image URLs in extra-info key order 1 to 4, appended by bindData; both save buttons download
     * every entry in this list.
     */
    private List<String> imagePathLists = new ArrayList<>();
    /**
     * TransferInfo string from the last event fetched after a vote; only its emptiness is checked
     * before the addQuiz channel is read.
     */
    private String transinfo = "";
    /**
     * Whether the picked option equals the chat's PhotoID, set by setImageCover or setText1Percent
     * and sent in MoveToNextEvent; when a chat has no PhotoID, or no votes are counted, it keeps
     * its previous value.
     */
    private boolean correctAnswer = false;

    /**
     * Registers with the event bus before anything else, then inflates the card and caches its
     * child views; no data is shown until bindData runs.
     */
    public VotePhotoHolder(Activity context, ViewGroup container, final Long chatId, final Chat chat) {
        EventBus.getBus().register(this);
        mContext = context;

        // attachToRoot is false, so the container only supplies layout params and the caller adds
        // the card itself through getView.
        View view = LayoutInflater.from(context).inflate(R.layout.vote_photo_card_view, container, false);
        cardView = (CardView) view.findViewById(R.id.vote_card_view);
        // Tagging the card with this holder lets code that only has the view get back to the
        // holder.
        cardView.setTag(this);
        cardGardLayout = (RoundedGridLayout) view.findViewById(R.id.gridlayout_card);
        photoStyle1 = (RelativeLayout) view.findViewById(R.id.photo_style1);
        photoStyle2 = (RelativeLayout) view.findViewById(R.id.photo_style2);
        photoStyle3 = (RelativeLayout) view.findViewById(R.id.photo_style3);
        photoStyle4 = (RelativeLayout) view.findViewById(R.id.photo_style4);
        yesOrNoLayout = (LinearLayout) view.findViewById(R.id.ll_yes_or_no);
        photoActionLayout = (LinearLayout) view.findViewById(R.id.action_layout_photo_style1);
        userNameTv = (FontTextView) view.findViewById(R.id.username_text_photo_poll);
        questionTv = (FontTextView) view.findViewById(R.id.question_text_photo_poll);
        descriptionTv = (FontTextView) view.findViewById(R.id.description_text_photo_poll);
        imageView1 = (RoundedImageView) view.findViewById(R.id.image1_photo_style);
        imageView2 = (RoundedImageView) view.findViewById(R.id.image2_photo_style);
        imageView3 = (RoundedImageView) view.findViewById(R.id.image3_photo_style);
        imageView4 = (RoundedImageView) view.findViewById(R.id.image4_photo_style);
        percentageTv1 = (FontTextView) view.findViewById(R.id.precentTv1);
        percentageTv2 = (FontTextView) view.findViewById(R.id.precentTv2);
        percentageTv3 = (FontTextView) view.findViewById(R.id.precentTv3);
        percentageTv4 = (FontTextView) view.findViewById(R.id.precentTv4);
        yesTv = (FontTextView) view.findViewById(R.id.yes_edit);
        noTv = (FontTextView) view.findViewById(R.id.no_edit);
        percentTvY = (FontTextView) view.findViewById(R.id.percent_option5);
        percentTvN = (FontTextView) view.findViewById(R.id.percent_option6);
        bgImageY = (RoundedImageView) view.findViewById(R.id.percentage_option5);
        bgImageN = (RoundedImageView) view.findViewById(R.id.percentage_option6);
        likeBtn = (RoundedImageView) view.findViewById(R.id.iv_like_photo_style1);
        chatBtn = (RoundedImageView) view.findViewById(R.id.iv_chat_photo_style1);
        saveBtn = (RoundedImageView) view.findViewById(R.id.iv_save_photo_style1);
        shareBtn = (RoundedImageView) view.findViewById(R.id.iv_share_photo_style1);
    }

    /**
     * Order matters: getScreenSize must fill screenWidth and screenHeight before the grid and
     * setPhotoStyle read them, and onClick comes last so imagePathLists is already filled when the
     * save buttons use it. A null chat skips everything after super.bindData.
     */
    @Override
    public void bindData(Chat chat) {
        super.bindData(chat);
        if (chat != null) {
            mChat = chat;
            getScreenSize(mContext, mChat);

            // The profile arrives on the proxy's callback, so the name is set inside
            // runOnUiThread; the card shows the event's DeviceName as the user name.
            UserProxy.getInstance().getProfile(mChat.AccountID, true, new EventCallback() {
                @Override
                public void callback(final Event event) {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userNameTv.setText(event.DeviceName);
                        }
                    });
                }
            });

            questionTv.setText(mChat.Title);  //设置标题
            // The description line appears only for multi-photo polls; on a single-photo card
            // (SubType 1) the Message is shown on percentageTv1 by setPhotoStyle instead.
            if (!TextUtils.isEmpty(mChat.Message) && mChat.SubType != 1) {
                descriptionTv.setVisibility(View.VISIBLE);
                descriptionTv.setText(mChat.Message);
            }
            // The grid is made 2 px larger than screenWidth and screenHeight to hold the 2 px gaps
            // setPhotoStyle puts between tiles. Example: with screenWidth 900, two side-by-side
            // tiles of 450 plus a 2 px leftMargin fill 902.
            LinearLayout.LayoutParams cardLayoutParams = (LinearLayout.LayoutParams) cardGardLayout.getLayoutParams();
            cardLayoutParams.width = screenWidth + 2;
            cardLayoutParams.height = screenHeight + 2;
            setPhotoStyle(mChat);

            // A single-photo poll loads only the image under extra-info key "1".
            if (mChat.SubType == 1) {
                if (mChat.hasExtraInfo("1")) {
                    Picasso.with(mContext).load(mChat.getExtraInfo("1")).into(imageView1);
                    imagePathLists.add(mChat.getExtraInfo("1"));
                }
            } else {
                if (mChat.hasExtraInfo("1")) {
                    Picasso.with(mContext).load(mChat.getExtraInfo("1")).into(imageView1);
                    imagePathLists.add(mChat.getExtraInfo("1"));
                }
                // Images "2" and "3" trade views by orientation: landscape uses imageView2 then
                // imageView3, portrait uses imageView3 then imageView2, in step with the portrait
                // two-photo layout in setPhotoStyle, which shows photoStyle1 and photoStyle3
                // stacked.
                if (mChat.hasExtraInfo("2")) {
                    if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        Picasso.with(mContext).load(mChat.getExtraInfo("2")).into(imageView2);
                    } else {
                        Picasso.with(mContext).load(mChat.getExtraInfo("2")).into(imageView3);
                    }
                    // The path is stored by key order, not by the view it went into, so saving
                    // follows keys 1 to 4 in either orientation.
                    imagePathLists.add(mChat.getExtraInfo("2"));
                }
                if (mChat.hasExtraInfo("3")) {
                    if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        Picasso.with(mContext).load(mChat.getExtraInfo("3")).into(imageView3);
                    } else {
                        Picasso.with(mContext).load(mChat.getExtraInfo("3")).into(imageView2);
                    }
                    imagePathLists.add(mChat.getExtraInfo("3"));
                }
                if (mChat.hasExtraInfo("4")) {
                    Picasso.with(mContext).load(mChat.getExtraInfo("4")).into(imageView4);
                    imagePathLists.add(mChat.getExtraInfo("4"));
                }
            }
            // Wires the buttons only after the images and their paths are in place.
            onClick(mChat);
        }
    }

    /**
     * Computes the yes/no bar width once and passes it to every handler; half of it is the full
     * width of one bar. Example: on a 1080 px screen where 86 dp comes to 258 px, imageWidth is
     * 822 and each bar can reach 411 px. isAnswer runs first but asynchronously, so a stored vote
     * may set clickFlag after these listeners are already in place.
     */
    private void onClick(final Chat nChat) {
        final int imageWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(mContext, 86);
        isAnswer(nChat, imageWidth);
        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Opens the poll's item screen by the chat ID.
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemActivity.goActivity(mContext, nChat.ID);
            }
        });

        // Starts one download per stored path into a Vote folder at the root of external storage.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int j = 0; j < imagePathLists.size(); j++) {
                    downLoadPhoto(imagePathLists.get(j), Environment.getExternalStorageDirectory().getPath() + "/Vote");
                }
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry's title is "From <account name> (<app name>)", its text is the chat
                // Title or, when that is empty, the Message, and the file URL is signed through
                // TransferMgr only when FileUrl is non-empty, otherwise null.
                final ShareEntry entry = new ShareEntry(5, "From " + nChat.getAccountName() + " (" + Cache.getContext().getResources().getString(R.string.app_name) + ")",
                        !TextUtils.isEmpty(nChat.Title) ? nChat.Title : nChat.Message,
                        nChat.getShareUrl(), !TextUtils.isEmpty(nChat.FileUrl) ? TransferMgr.signUrl(nChat.FileUrl) : null, nChat.getAccountName(), "");
                // A click already runs on the UI thread, and runOnUiThread called there runs the
                // action at once.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShareHelper.sendShare(mContext, entry);
                    }
                });
            }
        });

        // Yes on the single-photo card is sent as pf "2" with type 50, so the no button's pf "3"
        // and these two values are what setText1Percent compares with PhotoID.
        yesTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clickFlag is set before the request is sent, so a second tap cannot vote again.
                // It is cleared when the server returns no chat, so the user can vote again.
                if (!clickFlag) {
                    clickFlag = true;
                    // selectLocation is stored before the request so the callbacks below can read
                    // it.
                    selectLocation = 2;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "2"));
                    params.add(new NameValue("type", 50));
                    // The handlers use the chat returned by the server, not nChat, so the counts
                    // shown after a vote are the fresh ones.
                    ChatProxy.getInstance().chatApi(nChat.getFollowingId(), nChat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(final Chat chat, List<Comment> comments) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null chat means the vote did not go through; only then is
                                    // the flag cleared.
                                    if (chat == null) {
                                        clickFlag = false;
                                    }
                                    if (chat != null) {
                                        // answer, then the redraw, then the event: setText1Percent
                                        // sets correctAnswer, so posting MoveToNextEvent before it
                                        // would send the previous value.
                                        answer(chat, "2");
                                        setText1Percent(chat, imageWidth / 2);
                                        EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, null));
                                        // A second request reads the following channel's event;
                                        // only when ret is 1 is its TransferInfo examined on the
                                        // UI thread.
                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            // The addQuiz entry is parsed as a channel id; an
                                                            // empty value gives 0 and nothing is copied, a
                                                            // non-zero id makes addChat post the poll there, and
                                                            // a non-numeric value makes getChannelId throw
                                                            // NumberFormatException.
                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "2");
                                                            }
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

        // Mirror of the yes button for no: selectLocation 3 and pf "3", with the same reply
        // handling.
        noTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickFlag) {
                    clickFlag = true;
                    selectLocation = 3;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "3"));
                    params.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(nChat.getFollowingId(), nChat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(final Chat chat, List<Comment> comments) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (chat == null) {
                                        clickFlag = false;
                                    }
                                    if (chat != null) {
                                        answer(chat, "3");
                                        setText1Percent(chat, imageWidth / 2);
                                        EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, null));
                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "3");
                                                            }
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

        // On a single-photo card this label holds the Message, so a tap only opens the item. On
        // photo cards it votes for option 1 until a vote exists, then opens the item.
        percentageTv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nChat.SubType == 1) {
                    ItemActivity.goActivity(mContext, nChat.ID);
                } else {
                    if (!clickFlag) {
                        clickFlag = true;
                        selectLocation = 1;
                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("pf", "1"));
                        params.add(new NameValue("type", 50));
                        ChatProxy.getInstance().chatApi(nChat.getFollowingId(), nChat.getId(), params, new ChatCallback() {
                            @Override
                            public void callback(final Chat chat, List<Comment> comments) {
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (chat == null) {
                                            clickFlag = false;
                                        }
                                        if (chat != null) {
                                            answer(chat, "1");
                                            // Photo polls redraw every tile label through
                                            // setImageCover instead of the yes/no bars.
                                            setImageCover(chat);
                                            EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, null));
                                            EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                                @Override
                                                public void callback(final Event event) {
                                                    if (ret == 1) {
                                                        mContext.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                transinfo = event.TransferInfo;
                                                                if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                    addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "1");
                                                                }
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
                        ItemActivity.goActivity(mContext, nChat.ID);
                    }
                }
            }
        });

        // Votes for option 2; unlike the other labels it reads the chat ids from mChat, which at
        // wiring time is the same object bindData passed in as nChat.
        percentageTv2.setOnClickListener(new View.OnClickListener() {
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
                        public void callback(final Chat chat, List<Comment> comments) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (chat == null) {
                                        clickFlag = false;
                                    }
                                    if (chat != null) {
                                        answer(chat, "2");
                                        setImageCover(chat);
                                        EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, null));
                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "2");
                                                            }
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
                    ItemActivity.goActivity(mContext, nChat.ID);
                }

            }
        });

        // Votes for option 3 with pf "3"; after a vote, taps open the item.
        percentageTv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickFlag) {
                    clickFlag = true;
                    selectLocation = 3;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "3"));
                    params.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(nChat.getFollowingId(), nChat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(final Chat chat, List<Comment> comments) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (chat == null) {
                                        clickFlag = false;
                                    }
                                    if (chat != null) {
                                        answer(chat, "3");
                                        setImageCover(chat);
                                        EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, null));
                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "3");
                                                            }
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
                    ItemActivity.goActivity(mContext, nChat.ID);
                }
            }
        });

        // Votes for option 4 with pf "4"; after a vote, taps open the item.
        percentageTv4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickFlag) {
                    clickFlag = true;
                    selectLocation = 4;
                    List<NameValue> params = NameValue.list();
                    params.add(new NameValue("pf", "4"));
                    params.add(new NameValue("type", 50));
                    ChatProxy.getInstance().chatApi(nChat.getFollowingId(), nChat.getId(), params, new ChatCallback() {
                        @Override
                        public void callback(final Chat chat, List<Comment> comments) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (chat == null) {
                                        clickFlag = false;
                                    }
                                    if (chat != null) {
                                        answer(chat, "4");
                                        setImageCover(chat);
                                        EventBus.getBus().post(new MoveToNextEvent(chat.getId(), selectLocation, correctAnswer, null));
                                        EventProxy.getInstance().getEvent(chat.getFollowingId(), true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                if (ret == 1) {
                                                    mContext.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            transinfo = event.TransferInfo;
                                                            if (!TextUtils.isEmpty(transinfo) && getChannelId(event.getTransferInfo("addQuiz")) != 0) {
                                                                addChat(chat, getChannelId(event.getTransferInfo("addQuiz")), "4");
                                                            }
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
                    ItemActivity.goActivity(mContext, nChat.ID);
                }
            }
        });

        // Returning true consumes the long press, so no ordinary click follows when the finger
        // lifts after the dialog has opened.
        percentageTv1.setOnLongClickListener(new View.OnLongClickListener() {
            // All four labels open the same bottom dialog for this chat.
            @Override
            public boolean onLongClick(View v) {
                showDialog(nChat);
                return true;
            }
        });

        percentageTv2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDialog(nChat);
                return true;
            }
        });

        percentageTv3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDialog(nChat);
                return true;
            }
        });

        percentageTv4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDialog(nChat);
                return true;
            }
        });
    }

    /**
     * Works out the grid size in pixels as screen size minus dp margins; the parameters shadow the
     * fields of the same names, and bindData passes the fields themselves. Tablets take the height
     * from the screen height, 370 dp less for single-photo polls and 310 dp less otherwise. Phones
     * in landscape take both sides from the screen width. Phones in portrait take both from the
     * width for single-photo polls (width less 62 dp by width less 92 dp) and use the screen
     * height less 310 dp for the others.
     */
    private void getScreenSize(Activity mContext, Chat mChat) {
        if (DataUtils.isPad(mContext)) {
            if (mChat.SubType == 1) {
                screenWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 60);
                screenHeight = SystemUtil.getScreenHeight(mContext) - Util.dip2px(Cache.getContext(), 370);
            } else {
                screenWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 60);
                screenHeight = SystemUtil.getScreenHeight(mContext) - Util.dip2px(Cache.getContext(), 310);
            }
            descriptionWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 120);
            descriptionHight = SystemUtil.getScreenHeight(mContext) - Util.dip2px(Cache.getContext(), 420);
        } else {
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape phones derive the height from the screen width too, so the card is
                // nearly square whatever the screen height.
                screenWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 60);
                screenHeight = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 80);
            } else {
                if (mChat.SubType == 1) {
                    screenWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 62);
                    screenHeight = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 92);
                } else {
                    screenWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 60);
                    screenHeight = SystemUtil.getScreenHeight(mContext) - Util.dip2px(Cache.getContext(), 310);
                }
            }
            // On phones both description sides come from the screen width less 120 dp; tablets use
            // the screen height for the second side.
            descriptionWidth = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 120);
            descriptionHight = SystemUtil.getScreenWidth(mContext) - Util.dip2px(Cache.getContext(), 120);
        }
    }

    //设置不同分割
    private void setPhotoStyle(Chat value) {
        // SubType picks the tile layout; values other than 1 to 4 show no tile. A single-photo
        // poll shows the action layout with the Message on percentageTv1 when there is one,
        // otherwise the yes/no layout, and its one tile fills the whole grid at screenWidth + 2 by
        // screenHeight + 2.
        if (value.SubType == 1) {
            if (!TextUtils.isEmpty(value.Message)) {
                photoActionLayout.setVisibility(View.VISIBLE);
                percentageTv1.setText(value.Message);
            } else {
                yesOrNoLayout.setVisibility(View.VISIBLE);
            }
            photoStyle1.setVisibility(View.VISIBLE);
            GridLayout.LayoutParams cardLayoutParams = (GridLayout.LayoutParams) photoStyle1.getLayoutParams();
            cardLayoutParams.width = screenWidth + 2;
            cardLayoutParams.height = screenHeight + 2;
        } else if (value.SubType == 2) {  //图片数量2
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                photoStyle1.setVisibility(View.VISIBLE);
                photoStyle2.setVisibility(View.VISIBLE);
                GridLayout.LayoutParams layoutParams1 = (GridLayout.LayoutParams) photoStyle1.getLayoutParams();
                layoutParams1.width = (int) (screenWidth / 2);
                layoutParams1.height = screenHeight;
                GridLayout.LayoutParams layoutParams2 = (GridLayout.LayoutParams) photoStyle2.getLayoutParams();
                layoutParams2.width = (int) (screenWidth / 2);
                layoutParams2.height = screenHeight;
                layoutParams2.leftMargin = 2;
            } else {
                photoStyle1.setVisibility(View.VISIBLE);
                photoStyle3.setVisibility(View.VISIBLE);
                GridLayout.LayoutParams layoutParams1 = (GridLayout.LayoutParams) photoStyle1.getLayoutParams();
                layoutParams1.width = screenWidth;
                layoutParams1.height = (int) (screenHeight / 2);
                GridLayout.LayoutParams layoutParams2 = (GridLayout.LayoutParams) photoStyle3.getLayoutParams();
                layoutParams2.width = screenWidth;
                layoutParams2.height = (int) (screenHeight / 2);
                layoutParams2.topMargin = 2;
            }
        } else if (value.SubType == 3) {  //三张独占
            photoStyle1.setVisibility(View.VISIBLE);
            photoStyle2.setVisibility(View.VISIBLE);
            photoStyle3.setVisibility(View.VISIBLE);
            GridLayout.LayoutParams layoutParams1 = (GridLayout.LayoutParams) photoStyle1.getLayoutParams();
            layoutParams1.width = (int) (screenWidth / 2);
            layoutParams1.height = (int) (screenHeight / 2);
            GridLayout.LayoutParams layoutParams2 = (GridLayout.LayoutParams) photoStyle2.getLayoutParams();
            layoutParams2.width = (int) (screenWidth / 2);
            layoutParams2.height = (int) (screenHeight / 2);
            layoutParams2.leftMargin = 2;
            GridLayout.Spec rowSpec = RoundedGridLayout.spec(GridLayout.UNDEFINED);
            GridLayout.Spec columnSpec = RoundedGridLayout.spec(GridLayout.UNDEFINED, 2);
            GridLayout.LayoutParams layoutParams3 = new GridLayout.LayoutParams(rowSpec, columnSpec);//设置图片位置
            layoutParams3.width = screenWidth + 2;
            layoutParams3.height = (int) (screenHeight / 2);
            layoutParams3.topMargin = 2;
            photoStyle3.setLayoutParams(layoutParams3);
        } else if (value.SubType == 4) {  //四张独占
            photoStyle1.setVisibility(View.VISIBLE);
            photoStyle2.setVisibility(View.VISIBLE);
            photoStyle3.setVisibility(View.VISIBLE);
            photoStyle4.setVisibility(View.VISIBLE);
            GridLayout.LayoutParams layoutParams1 = (GridLayout.LayoutParams) photoStyle1.getLayoutParams();
            layoutParams1.width = (int) (screenWidth / 2);
            layoutParams1.height = (int) (screenHeight / 2);
            GridLayout.LayoutParams layoutParams2 = (GridLayout.LayoutParams) photoStyle2.getLayoutParams();
            layoutParams2.width = (int) (screenWidth / 2);
            layoutParams2.height = (int) (screenHeight / 2);
            layoutParams2.leftMargin = 2;
            GridLayout.LayoutParams layoutParams3 = (GridLayout.LayoutParams) photoStyle3.getLayoutParams();
            layoutParams3.width = (int) (screenWidth / 2);
            layoutParams3.height = (int) (screenHeight / 2);
            layoutParams3.topMargin = 2;
            GridLayout.LayoutParams layoutParams4 = (GridLayout.LayoutParams) photoStyle4.getLayoutParams();
            layoutParams4.width = (int) (screenWidth / 2);
            layoutParams4.height = (int) (screenHeight / 2);
            layoutParams4.leftMargin = 2;
            layoutParams4.topMargin = 2;
        }
    }

    //长摁显示底部对话框
    private void showDialog(final Chat nChat) {
        // Builds a dialog from the hold layout with reply, like, share, save and cancel actions.
        // The window is set to full width, wrapped height and a y offset equal to the display
        // height, applied through onWindowAttributesChanged before show; touching outside cancels
        // it.
        LayoutInflater factory = LayoutInflater.from(mContext);
        View view = factory.inflate(R.layout.zorro_hold_dialog, null);
        final Dialog dialog = new Dialog(mContext, R.style.dialog_background);
        TextView replyBtn = (TextView) view.findViewById(R.id.reply_btn);
        TextView likeBtn = (TextView) view.findViewById(R.id.like_btn);
        TextView shareBtn = (TextView) view.findViewById(R.id.share_btn);
        final TextView saveBtn = (TextView) view.findViewById(R.id.save_btn);
        TextView abolishBtn = (TextView) view.findViewById(R.id.select_abolish_poollive);

        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);

        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = mContext.getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Opens the item screen and closes the dialog.
        replyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemActivity.goActivity(mContext, nChat.ID);
                dialog.dismiss();
            }
        });

        // Only closes the dialog.
        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Builds a share entry the same way as the card's share button and closes the dialog after
        // handing it to ShareHelper; the text and account come from nChat, the share URL from
        // mChat.
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ShareEntry entry = new ShareEntry(5, "From " + nChat.getAccountName() + " (" + Cache.getContext().getResources().getString(R.string.app_name) + ")",
                        !TextUtils.isEmpty(nChat.Title) ? nChat.Title : nChat.Message,
                        mChat.getShareUrl(), !TextUtils.isEmpty(mChat.FileUrl) ? TransferMgr.signUrl(nChat.FileUrl) : null, nChat.getAccountName(), "");
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShareHelper.sendShare(mContext, entry);
                    }
                });
                dialog.dismiss();
            }
        });

        // Each download is posted on saveBtn with the same 50 ms delay, so all of them start
        // together; finalJ copies the loop index because the anonymous Runnable can only capture
        // effectively final locals. The dialog is dismissed right away without waiting for the
        // downloads.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int j = 0; j < imagePathLists.size(); j++) {
                    final int finalJ = j;
                    saveBtn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downLoadPhoto(imagePathLists.get(finalJ), Environment.getExternalStorageDirectory().getPath() + "/Vote");
                        }
                    }, 50);
                }
                dialog.dismiss();
            }
        });

        // The cancel action only closes the dialog.
        abolishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Starts a new thread for each image. Only the connect timeout is set, at 6 s. mkdir creates
     * only the last segment of the path. Each file is named by the current time in milliseconds
     * and the download thread's id.
     * Any failure, including an image that does not decode, is only printed.
     */
    private void downLoadPhoto(final String imagePath, final String path) {
        // The download runs on its own thread because Android does not allow network access on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream inputStream = null;
                try {
                    URL url = new URL(imagePath);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(6 * 1000); //Timeout
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    inputStream = conn.getInputStream();
                    // The whole response is decoded into one Bitmap in memory before anything is
                    // written.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    File file = new File(path);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    FileOutputStream os = null;
                    try {
                        os = new FileOutputStream(path + "/" + System.currentTimeMillis() + "_" + Thread.currentThread().getId() + ".png");
                        // Written at quality 100 into the file opened above; the stream is closed
                        // in the inner finally whether or not compression throws.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success and on failure: closes the response stream, then releases
                    // the connection.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    //设置选取之后的百分比以及背景色
    private void setImageCover(Chat value) {
        // Computes each option's share of the four counters and draws it on the labels; a total of
        // zero skips everything, so labels, backgrounds and correctAnswer keep their previous
        // state. Example: VoteNumber 2, ShareCount 1, LiveCount 1 and TimeCount 0 give a total of
        // 4, so labels 1 to 4 read 50.0%, 25.0%, 25.0% and 0%.
        if ((value.VoteNumber + value.LiveCount + value.ShareCount + value.TimeCount) != 0) {
            percent1 = (double) value.VoteNumber / (double) (value.VoteNumber + value.LiveCount + value.ShareCount + value.TimeCount);
            percent2 = (double) value.ShareCount / (double) (value.VoteNumber + value.LiveCount + value.ShareCount + value.TimeCount);
            percent3 = (double) value.LiveCount / (double) (value.VoteNumber + value.LiveCount + value.ShareCount + value.TimeCount);
            percent4 = (double) value.TimeCount / (double) (value.VoteNumber + value.LiveCount + value.ShareCount + value.TimeCount);

            // The "#.0" pattern keeps one decimal and drops a leading zero, so 0.4 is shown as
            // ".4%"; zero is special-cased to "0%" because the pattern would otherwise print ".0".
            DecimalFormat df = new DecimalFormat("#.0");
            // Single-photo polls keep the Message on percentageTv1, so no labels are written for
            // them.
            if (value.SubType != 1) {
                percentageTv1.setText(percent1 != 0 ? df.format(percent1 * 100) + "%" : "0%");
                // Each label is first reset to the default colour, so the right and wrong
                // backgrounds set below are the only highlights left.
                percentageTv1.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));

                // In both orientations each label shows its own option's share, matching the
                // votes sent from these labels, pf "2" and pf "3".
                if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    percentageTv2.setText(percent2 != 0 ? df.format(percent2 * 100) + "%" : "0%");
                    percentageTv2.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));

                    percentageTv3.setText(percent3 != 0 ? df.format(percent3 * 100) + "%" : "0%");
                    percentageTv3.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
                } else {
                    percentageTv2.setText(percent2 != 0 ? df.format(percent2 * 100) + "%" : "0%");
                    percentageTv2.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));

                    percentageTv3.setText(percent3 != 0 ? df.format(percent3 * 100) + "%" : "0%");
                    percentageTv3.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
                }

                percentageTv4.setText(percent4 != 0 ? df.format(percent4 * 100) + "%" : "0%");
                percentageTv4.setBackgroundColor(mContext.getResources().getColor(R.color.default_color));
            }
            // Answers are marked only when the chat names a correct option (PhotoID above 0) and
            // this card holds a vote. The drawable depends on the tile's shape: the vertical
            // variant for two-photo polls, the across variant for the full-width third tile of a
            // three-photo poll, the plain one otherwise; two-photo polls get nothing for options 3
            // and 4 except option 4's plain drawable.
            if (value.PhotoID > 0 && clickFlag) {
                if (value.PhotoID == selectLocation) {      //选择的和答案相同
                    correctAnswer = true;
                    switch (value.PhotoID) {
                        case 1:
                            if (value.SubType == 2) {
                                percentageTv1.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (value.SubType == 3 || value.SubType == 4) {
                                percentageTv1.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 2:
                            if (value.SubType == 2) {
                                percentageTv2.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (value.SubType == 3 || value.SubType == 4) {
                                percentageTv2.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 3:
                            if (value.SubType == 3) {
                                percentageTv3.setBackgroundResource(R.mipmap.bg_sure_photo_across);
                            } else if (value.SubType == 4) {
                                percentageTv3.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 4:
                            percentageTv4.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                        default:
                            break;
                    }
                } else {                           //选择的和答案不同
                    correctAnswer = false;
                    switch (value.PhotoID) {       //答案背景色显示
                        case 1:
                            if (value.SubType == 2) {
                                percentageTv1.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (value.SubType == 3 || value.SubType == 4) {
                                percentageTv1.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 2:
                            if (value.SubType == 2) {
                                percentageTv2.setBackgroundResource(R.mipmap.bg_sure_photo_vertical);
                            } else if (value.SubType == 3 || value.SubType == 4) {
                                percentageTv2.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 3:
                            if (value.SubType == 3) {
                                percentageTv3.setBackgroundResource(R.mipmap.bg_sure_photo_across);
                            } else if (value.SubType == 4) {
                                percentageTv3.setBackgroundResource(R.mipmap.bg_sure_photo);
                            }
                            break;
                        case 4:
                            percentageTv4.setBackgroundResource(R.mipmap.bg_sure_photo);
                            break;
                        default:
                            break;
                    }
                    switch (selectLocation) {      //点击地方显示不同的颜色
                        case 1:
                            if (value.SubType == 2) {
                                percentageTv1.setBackgroundResource(R.mipmap.bg_error_photo_vertical);
                            } else if (value.SubType == 3 || value.SubType == 4) {
                                percentageTv1.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 2:
                            if (value.SubType == 2) {
                                percentageTv2.setBackgroundResource(R.mipmap.bg_error_photo_vertical);
                            } else if (value.SubType == 3 || value.SubType == 4) {
                                percentageTv2.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 3:
                            if (value.SubType == 3) {
                                percentageTv3.setBackgroundResource(R.mipmap.bg_error_photo_across);
                            } else if (value.SubType == 4) {
                                percentageTv3.setBackgroundResource(R.mipmap.bg_error_photo);
                            }
                            break;
                        case 4:
                            percentageTv4.setBackgroundResource(R.mipmap.bg_error_photo);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //单图投票的是/否百分比及背景
    private void setText1Percent(Chat value, int tvOneWith) {
        // Sizes the yes bar from ShareCount and the no bar from LiveCount, each as its share of
        // all four counters times tvOneWith, truncated to int. Example: tvOneWith 411 with
        // ShareCount 3 and LiveCount 1 out of 4 gives a yes bar of 308 px (308.25) reading "75.0%"
        // and a no bar of 102 px (102.75) reading "25.0%". A total of zero changes nothing.
        if ((value.VoteNumber + value.LiveCount + value.ShareCount + value.TimeCount) != 0) {
            percent5 = (double) value.ShareCount / (double) (value.VoteNumber + value.LiveCount + value.ShareCount + value.TimeCount);
            percentWidth5 = (int) (tvOneWith * percent5);
            percent6 = (double) value.LiveCount / (double) (value.VoteNumber + value.LiveCount + value.ShareCount + value.TimeCount);
            percentWidth6 = (int) (tvOneWith * percent6);

            DecimalFormat df = new DecimalFormat("#.0");
            // The existing layout params objects are changed in place, so the new widths take
            // effect when the views are next laid out.
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) bgImageY.getLayoutParams();
            layoutParams1.width = percentWidth5;
            percentTvY.setText(percent5 != 0 ? df.format(percent5 * 100) + "%" : "0%");

            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) bgImageN.getLayoutParams();
            layoutParams2.width = percentWidth6;
            percentTvN.setText(percent6 != 0 ? df.format(percent6 * 100) + "%" : "0%");

            // PhotoID 2 means yes is correct and 3 means no; with any other PhotoID above 0 no bar
            // is marked, but correctAnswer is still set from the comparison.
            if (value.PhotoID > 0 && clickFlag) {
                if (value.PhotoID == selectLocation) {      //选择的和答案相同
                    correctAnswer = true;
                    switch (value.PhotoID) {
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_correct);
                            break;
                        default:
                            break;
                    }
                } else {                           //选择的和答案不同
                    correctAnswer = false;
                    switch (value.PhotoID) {       //答案背景色显示
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_correct);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_correct);
                            break;
                        default:
                            break;
                    }
                    // The picked bar gets the error image after the correct bar got its own, so on
                    // a wrong answer both bars are marked.
                    switch (selectLocation) {      //点击地方显示不同的颜色
                        case 2:
                            bgImageY.setImageResource(R.mipmap.bg_error);
                            break;
                        case 3:
                            bgImageN.setImageResource(R.mipmap.bg_error);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Records the pick as a comment whose message is the option number as a string, sent with the
     * values 6 and 50; isAnswer later reads comments with 6, matches CommentType 50 and parses
     * that message back into selectLocation, so it must stay a plain integer.
     */
    private void answer(final Chat chat, final String selection) {
        final List<NameValue> params = NameValue.list();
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
     * Restores a vote made earlier. It fetches the chat's comments with the value 6 and, on the UI
     * thread, takes the first one whose absolute AccountID equals this account and whose
     * CommentType is 50. Its message becomes selectLocation and clickFlag is set before the
     * redraw, since both redraw methods only mark answers when the flag is true. The redraw uses
     * the counts of the bound chat, not fresh ones, and an empty list changes nothing.
     */
    private void isAnswer(final Chat value, final int imageWidth) {
        CommentProxy.getInstance().getList(value.getFollowingId(), value.getId(), 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                if (ret == 1) {
                    if (comments.size() > 0) {
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < comments.size(); i++) {
                                    if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID && comments.get(i).CommentType == 50) {
                                        // Integer.parseInt throws NumberFormatException if the
                                        // stored message is not a whole number.
                                        selectLocation = Integer.parseInt(comments.get(i).Message);
                                        clickFlag = true;
                                        if (value.SubType == 1) {
                                            setText1Percent(value, imageWidth / 2);
                                        } else {
                                            setImageCover(value);
                                        }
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
     * Posts a new chat to channelId, passing null instead of a chat id, and copies the title,
     * message, type, subtype and extra info of the voted chat together with selectLocation as
     * photoid. The geocode is "0,0,0" when Radius is 0 and "0,0,1" for any other radius.
     */
    private void addChat(Chat chat, Long channelId, final String pf) {
        String geocode = "";
        if (chat.Radius == 0)
            geocode = "0,0,0";
        else
            geocode = "0,0,1";
        final List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", chat.Title));
        params.add(new NameValue("message", chat.Message));
        params.add(new NameValue("type", chat.Type));
        params.add(new NameValue("photoid", selectLocation));
        params.add(new NameValue("subtype", chat.SubType));
        params.add(new NameValue("extrainfo", chat.ExtraInfo));
        params.add(new NameValue("geocode", geocode));
        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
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
     * Turns an action string into a channel id: null or empty gives 0, which callers treat as no
     * channel; "42" gives 42; a non-numeric string makes Long.parseLong throw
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
     * The lifecycle hooks and text sizing add nothing to the superclass behaviour.
     */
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
     * Returns the card inflated in the constructor, whose tag points back to this holder.
     */
    @Override
    public CardView getView() {
        return cardView;
    }

    @Override
    public void setTextSize() {
        super.setTextSize();
    }

    @Override
    public void initView() {
        super.initView();
    }
}
