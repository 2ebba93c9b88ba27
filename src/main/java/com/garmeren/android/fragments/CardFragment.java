/*
 * Shows one event's chat cards in a swipeable pager and loads them in one of three modes picked by
 * the "from" argument: mode 1 loads a followed account's chats and keeps only type 14, mode 2
 * fetches a fixed list of chat IDs and scores the user's answers, and any other value runs an
 * event command. onCreateView reads the arguments and wires the views and listeners, then
 * onViewCreated fetches the event and, on the UI thread, sets the swipe direction, loads the
 * cards, ads and autoplay bar. Bus events move the pager forward and open end pages. In mode 2,
 * setUserInfo keeps the answered and correct ID lists and fills in the percentage label and the
 * blurred avatar. mEvent stays null until the event fetch returns, and several handlers expect it
 * to be set.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.events.zorro.MoveToNextEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.ChatListCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.DateUtil;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.ImageUtil;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.AutoplayView;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.android.widget.FontTextView;
import com.garmeren.android.widget.HVRefreshLayout;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.module.cupid.event.ShowPairEvent;
import com.garmeren.module.gram.GramPageAdapter;
import com.garmeren.module.zorro.event.ProgressBarEvent;
import com.garmeren.module.zorro.event.QuizContinueEvent;
import com.garmeren.module.zorro.fragment.EndPageFragment;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.Poptart;

public class CardFragment extends Fragment{
    private final static String TAG = "CardFragment";

    private HVViewPager mPageView;
    private HVRefreshLayout cardRefresh;
    private GramPageAdapter mPageAdapter;
    private LinearLayout indicatorLayout;
    /**
     * Replaced in onCreateView by the "chatIds" argument, which is null when the first factory
     * built this fragment, so initIndicator checks for null.
     */
    private long[] chatIds = new long[0];
    /**
     * Both come from the arguments; followingId reads as 0 when the second factory built the
     * fragment, because that factory never stores it.
     */
    private Long eventId,followingId;
    /**
     * Set as "lat,lng,radius" once the event arrives and passed to every command call; it stays
     * null until then.
     */
    private String geocode;
    private JfyToggleBar jfyToggleBar;
    /**
     * Last tag chosen on the toggle bar; it is only set in mode 0, where the bar is wired.
     */
    private String mTag;
    private Activity mActivity;
    /**
     * The tag sent to the server, always starting with ":" once loadTag has run.
     */
    private String command;
    private LinearLayout giveupLayout;
    /**
     * One dot per chat ID in mode 2; the dot at the selected page's index shows icon02 and the
     * others show icon01.
     */
    private ImageView[] icons;
    /**
     * Load mode: 1 liked chats, 2 fixed chat list with the score panel, and any other value uses
     * the command path; only 0 wires the toggle bar.
     */
    private int from;
    private LinearLayout bottomAdLayout,topAdLayout;
    private RoundedImageView userImageView;

    private FontTextView percentageTv,coins,giveupTv;
    private RelativeLayout actionLayout,cardLayout;

    private Event mEvent;
    private int scrollPageNum;
    /**
     * Unblurred avatar of the chat owner in mode 2, kept so each score change can blur it again
     * from the original.
     */
    private Bitmap userIcom;
    private Handler handler;
    private RelativeLayout endingPageLayout;
    /**
     * Chats currently in the pager, appended to the adapter as-is, so an index here matches a
     * pager position.
     */
    private List<Chat> list;
    /**
     * Share of cards answered correctly, from 0.0 to 1.0, recomputed as ids.size() / list.size().
     */
    private double percentage = 0.0;
    /**
     * IDs of chats answered correctly; every add checks first, so no ID appears twice.
     */
    private List<Long> ids = new ArrayList<>();
    private FontTextView descriptionView;
    private AdsProxy adsProxy;
    /**
     * IDs of chats the user has answered, kept free of duplicates; ShowPairEvent is posted once
     * its size equals list.size().
     */
    private List<Long> answeredIds = new ArrayList<>();
    /**
     * Gets the current chat ID on every MoveToNextEvent, repeats included, so its size counts
     * moves for the Landing reward check.
     */
    private List<Long> continuousAnswerList = new ArrayList<>();
    private LinearLayout autoplayContainer;

    /**
     * Builds a fragment for modes 0 and 1. The activity goes into a field rather than the
     * arguments, so it is lost when the system recreates the fragment, and onCreateView then falls
     * back to getActivity().
     */
    public static CardFragment newInstance(Activity activity,Long eventId,long followingId,int from) {
        CardFragment fragment = new CardFragment();
        Bundle args = new Bundle();
        args.putLong("eventId", eventId);
        args.putLong("followingId", followingId);
        args.putInt("from", from);
        fragment.setArguments(args);
        fragment.mActivity = activity;
        return fragment;
    }

    /**
     * Builds a fragment for mode 2 from a list of chat IDs; followingId is not stored and reads as
     * 0.
     */
    public static CardFragment newInstance(Activity activity,int from,Long evendId,long[] ids) {
        CardFragment fragment = new CardFragment();
        Bundle args = new Bundle();
        args.putLong("eventId", evendId);
        args.putLongArray("chatIds", ids);
        args.putInt("from", from);
        fragment.mActivity = activity;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_card, container, false);
        // Registration is paired with the unregister in onDestroyView.
        EventBus.getBus().register(this);
        // Null after the system recreates the fragment, because the factory's direct field
        // assignment is not restored.
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // Kiip is set up only when a key is configured; the moment saved in whenMoveToNext relies
        // on this setup.
        if (!TextUtils.isEmpty(AppConfiguration.get().androidKiipKey)) {
            Kiip.init(mActivity.getApplication(), AppConfiguration.get().androidKiipKey, AppConfiguration.get().androidKiipSecret);
        }
        giveupLayout = contentView.findViewById(R.id.giveup_layout);
        coins = contentView.findViewById(R.id.coins_num);
        giveupTv = contentView.findViewById(R.id.giveup_tv);
        handler = new Handler();
        // The arguments are read before the adapter and initIndicator use eventId and chatIds
        // below.
        eventId = getArguments().getLong("eventId");
        chatIds = getArguments().getLongArray("chatIds");
        followingId = getArguments().getLong("followingId");
        from = getArguments().getInt("from",0);

        endingPageLayout = contentView.findViewById(R.id.ending_page_layout);
        autoplayContainer = contentView.findViewById(R.id.autoplay_container);
        descriptionView = contentView.findViewById(R.id.channel_description);
        actionLayout = contentView.findViewById(R.id.card_action);
        userImageView = contentView.findViewById(R.id.card_userImageView);
        indicatorLayout = contentView.findViewById(R.id.indicator_layout);
        percentageTv = contentView.findViewById(R.id.card_percentage_tv);
        cardLayout = contentView.findViewById(R.id.card_layout);
        // The score panel and page dots belong to mode 2 only; the layout keeps them hidden
        // otherwise.
        if(from == 2){
            actionLayout.setVisibility(View.VISIBLE);
            indicatorLayout.setVisibility(View.VISIBLE);
        }
        topAdLayout = contentView.findViewById(R.id.ad_container_top);
        bottomAdLayout = contentView.findViewById(R.id.ad_container_bottom);
        list = new ArrayList<>();
        cardRefresh = contentView.findViewById(R.id.card_refresh);
        mPageView = contentView.findViewById(R.id.pager_view);
        mPageAdapter = new GramPageAdapter(mActivity, eventId);
        mPageView.setAdapter(mPageAdapter);
        // Keeps up to three pages on each side of the current page alive, so nearby cards keep
        // their state while swiping.
        mPageView.setOffscreenPageLimit(3);

        jfyToggleBar = contentView.findViewById(R.id.jfy_toggle_bar);
        // Only mode 0 uses the toggle bar; choosing a tag replaces the cards through loadTag.
        if (from==0)
        {
            jfyToggleBar.initView();
            jfyToggleBar.setCallback(new JfyToggleBar.Callback() {
                @Override
                public void callback(String tag) {
                    mTag = tag;
                    loadTag(tag);
                }
            });
        }

        mPageView.addOnPageChangeListener(new HVViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                scrollPageNum = i;
            }

            @Override
            public void onPageSelected(int i) {
                // Starts playback on the newly selected page in the adapter.
                mPageAdapter.start(i);
                // Clears every dot and then lights the one at the selected position; the dot index
                // is assumed to match the page index.
                if(icons != null && icons.length>0){
                    for(int j=0;j<icons.length;j++){
                        icons[j].setImageResource(R.mipmap.icon01);
                    }
                    icons[i].setImageResource(R.mipmap.icon02);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    // Dragging and idle both refresh the score for the current card. In mode 2
                    // this is the flag 0 path, which re-reads the user's comments from the server.
                    case ViewPager.SCROLL_STATE_DRAGGING:
                    case ViewPager.SCROLL_STATE_IDLE:
                        if(list.size() > 0){
                            setUserInfo(list.get(mPageView.getCurrentItem()),0,0);
                        }
                        // For quiz events the give-up bar is hidden on the first card and shown on
                        // every later card.
                        if (mEvent != null && mEvent.hasTransferInfo("show")) {
                            if (mPageView.getCurrentItem() != 0) {
                                giveupLayout.setVisibility(View.VISIBLE);
                            } else {
                                giveupLayout.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                    default:
                        break;
                }
            }
        });

        cardRefresh.setOnRefreshListener(new HVRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads with the same mode, followingId and cached event.
                refreshView(true);
            }
        });
        // Needs chatIds and indicatorLayout, both set above.
        initIndicator();
        if (mActivity != null) {
            // Applies the layout for the orientation the fragment starts in, not just on later
            // changes.
            setConfigChange(mActivity.getResources().getConfiguration());
        }

        giveupTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flag 2; this fragment's own QuizContinueEvent handler acts only on flag 1, so
                // here this post changes nothing.
                EventBus.getBus().post(new QuizContinueEvent(2));
            }
        });

        return contentView;
    }

    /**
     * Shows the event description when it has one, then decides on the top and bottom ads once the
     * current account's profile has loaded.
     */
    private void configAds(final Event mEvent){
        if(!TextUtils.isEmpty(mEvent.Description)){
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(mEvent.Description+"");
        }

        // Ads are shown only when the account was not created today, as judged by the profile's
        // CreateTime.
        UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, true, new EventCallback() {
            @Override
            public void callback(final Event event) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!DateUtil.isCreatToday(event.CreateTime)) {
                            // A transfer value of "0" turns the ad off. "1" turns it on. Any other
                            // value leaves it to the app setting; for example, a topAds setting of
                            // 1 with the transfer value "5" still shows the top ad.
                            String topAdsInTransferinfo = mEvent.getTransferInfo("topAds");
                            if (!"0".equals(topAdsInTransferinfo)) {
                                if (AppConfiguration.get().topAds == 1 || "1".equals(topAdsInTransferinfo)) {
                                    topAdLayout.setVisibility(View.VISIBLE);
                                    adsProxy = new AdsProxy();
                                    adsProxy.insertAds(mActivity, topAdLayout, 2);
                                }
                            }
                            String bottomAdsInTransferinfo = mEvent.getTransferInfo("bottomAds");
                            if (!"0".equals(bottomAdsInTransferinfo)) {
                                if (AppConfiguration.get().bottomAds == 1 || "1".equals(bottomAdsInTransferinfo)) {
                                    bottomAdLayout.setVisibility(View.VISIBLE);
                                    // adsProxy is overwritten here, so after both ads load it
                                    // holds only the bottom one.
                                    adsProxy = new AdsProxy();
                                    adsProxy.insertAds(mActivity, bottomAdLayout, 2);
                                }
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * Adds one 20×20 pixel dot, with a 50 pixel right margin, for each chat ID and marks the first
     * as selected. It does nothing in modes where chatIds is null.
     */
    private void initIndicator() {
        if(chatIds != null){
            icons = new ImageView[chatIds.length];
            for(int i=0;i<icons.length;i++){
                icons[i] = new ImageView(mActivity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20,20);
                params.setMargins(0,0,50,0);
                icons[i].setLayoutParams(params);
                indicatorLayout.addView(icons[i]);
                icons[i].setImageResource(R.mipmap.icon01);
                icons[i].setTag(i);
            }
            icons[0].setImageResource(R.mipmap.icon02);
        }
    }

    /**
     * Only true triggers a reload; false does nothing.
     */
    private void refreshView(boolean isRefreshView){
        if(isRefreshView){
            lodeDate(followingId,mEvent);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fetches the event before any cards load; every later step depends on mEvent and geocode
        // set in this callback.
        EventProxy.getInstance().getEvent(eventId,true, new EventCallback() {
            @Override
            public void callback(Event event) {
                if(ret == 1 && event != null){
                    if(mActivity != null){
                        mEvent = event;
                        // For example, lat 1.5, lng 2.5 and radius 100 give "1.5,2.5,100".
                        geocode = event.getLat() + "," + event.getLng() + ","
                                + event.Radius;
                        // The work is posted to the UI thread because it touches views and the
                        // adapter.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mEvent.hasTransferInfo("show")) {//tag of quiz
                                    // Swiping is blocked for quiz events, so the pager moves only
                                    // through the bus handlers below.
                                    mPageView.noScroll(true);
                                }
                                // A timelineStyle of "2" makes both refresh and swipe vertical
                                // (orient 2); any other value, or none, makes them horizontal
                                // (orient 1).
                                if ("2".equals(mEvent.getTransferInfo("timelineStyle"))) {
                                    cardRefresh.setOrient(HVRefreshLayout.Orient.VERTICAL);
                                    mPageView.setSwipeOrient(2);
                                } else {
                                    cardRefresh.setOrient(HVRefreshLayout.Orient.HORIZONTAL);
                                    mPageView.setSwipeOrient(1);
                                }
                                // The adapter gets the event before lodeDate appends any cards.
                                mPageAdapter.setEvent(mEvent);
                                lodeDate(followingId, mEvent);
                                jfyToggleBar.setData(mEvent);
                                configAds(mEvent);
                                configAutoPlayView(mEvent);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Adds the autoplay bar when the event's transfer info has "iPlay" or "nagList". Its button
     * plays only the current card, sent as a one-element ID array, and does nothing while the list
     * is empty.
     */
    private void configAutoPlayView(Event mEvent) {
        if (mEvent.hasTransferInfo("iPlay") || mEvent.hasTransferInfo("nagList")) {
            autoplayContainer.setVisibility(View.VISIBLE);
            AutoplayView autoplay = new AutoplayView(getActivity());
            autoplay.getContentView();
            autoplay.setData(mEvent);
            autoplayContainer.addView(autoplay.getContentView());
            autoplay.getAutoplayButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (list.size() > 0) {
                        long[] chatIds = {list.get(mPageView.getCurrentItem()).getId()};
                        AutoPlayActivity.goPlay(getActivity(), chatIds);
                    }
                }
            });
        }
    }

    /**
     * Loads the pages for the current mode. In mode 1 a null event ends the refresh without
     * loading, because its ID is read there.
     */
    private void lodeDate(long follewId, Event mEvent) {
        if(from == 1){
            if (mEvent == null) {
                cardRefresh.setRefreshing(false);
                return;
            }
            LikeProxy.getInstance().getChatsFromServer(follewId, mEvent.ID, null, new ChatListCallback() {
                @Override
                public void callback(final List<Chat> chats) {
                    // Empty results and failures fall to the branch below, which still stops the
                    // refresh spinner.
                    if(ret == 1 && chats.size() > 0 && mActivity != null){
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list is replaced, not extended, and only chats of type 14
                                // are kept; playback of the first card starts after a delay.
                                list.clear();
                                for (int i = 0; i < chats.size(); i++) {
                                    if(chats.get(i).Type == 14){
                                        list.add(chats.get(i));
                                    }
                                }
                                mPageAdapter.appendData(list);
                                startFirst();
                                cardRefresh.setRefreshing(false);
                            }
                        });
                    } else if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cardRefresh.setRefreshing(false);
                            }
                        });
                    }
                }
            });
        }
        else if(from == 2){
            // Fetches every chat ID at once. Each result is added on the UI thread in the order it
            // arrives, which may differ from the order of chatIds.
            list.clear();
            for(int i = 0; i < chatIds.length; i++){
                ChatProxy.getInstance().getChat(chatIds[i], true, new ChatCallback() {
                    @Override
                    public void callback(final Chat chat) {
                        if(ret == 1){
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    list.add(chat);
                                    // Runs only when the last requested chat has arrived, so cards
                                    // are appended only once every chat has loaded.
                                    if(list.size() == chatIds.length){
                                        // The owner of the last chat to arrive supplies the
                                        // avatar, which starts fully blurred (radius 100) because
                                        // the score starts at zero.
                                        UserProxy.getInstance().getProfile(chat.AccountID,true, new EventCallback() {
                                            @Override
                                            public void callback(final Event event) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        FaceLoader.load(mActivity, event.AccountID, com.garmeren.android.utils.Util.getShortName(event.FirstName, event.LastName),
                                                                Util.getBackgroundColor(event.AccountID),
                                                                userImageView.getLayoutParams().width, new FaceLoader.FaceHandler() {
                                                                    @Override
                                                                    public void handleBitmap(Bitmap bitmap) {
                                                                        userIcom = bitmap;
                                                                        Bitmap bgBmp = ImageUtil.blurImage(userIcom, 100, false);
                                                                        if (mActivity != null) {
                                                                            userImageView.setImageBitmap(bgBmp);
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                });
                                            }
                                        });
                                        mPageAdapter.appendData(list);
                                        cardRefresh.setRefreshing(false);
                                        // The comment lookup inside is asynchronous, so its result
                                        // arrives after ids and percentage are reset on the next
                                        // two lines and is computed from the cleared lists.
                                        setUserInfo(list.get(mPageView.getCurrentItem()),0,0);
                                        ids.clear();
                                        percentage = 0.0;
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
        else{
            // Mode 0 path: fetches the event again and then runs the base ":" command with the
            // cached geocode.
            EventProxy.getInstance().getEvent(eventId, true, new EventCallback() {
                @Override
                public void callback(Event event) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventProxy.getInstance().command(eventId, ":", geocode, null, null,
                                    new CommandCallback() {
                                        @Override
                                        public void callback() {
                                            if (mActivity != null) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (ret == 1) {
                                                            mActivity.runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    list.clear();
                                                                    list.addAll(chats);
                                                                    mPageAdapter.appendData(list);
                                                                    cardRefresh.setRefreshing(false);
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
            });
        }
    }

    /**
     * Normalizes the tag into a command: "news" becomes ":news", ":news" stays the same and null
     * becomes ":". The result then replaces the cards.
     */
    public void loadTag(String tag) {
        if (tag!=null)
        {
            if (tag.startsWith(":"))
            {
                command = tag;
            }
            else
                command = ":"+tag;
        }
        else
        {
            command = ":";
        }
        EventProxy.getInstance().command(eventId, command, geocode,
                null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                list.clear();
                                                list.addAll(chats);
                                                mPageAdapter.appendData(list);
                                                cardRefresh.setRefreshing(false);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Waits one second so the adapter can build page 0 from the data just appended before it is
     * started.
     */
    private void startFirst() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPageAdapter != null) {
                    mPageAdapter.start(0);
                }
            }
        }, 1000);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPageAdapter != null) {
            // Resumes playback on the page that was showing when the fragment paused.
            mPageAdapter.start(mPageView.getCurrentItem());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPageAdapter != null) {
            mPageAdapter.pause();
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Pairs with the register in onCreateView, so bus events stop once the view is gone.
        EventBus.getBus().unregister(this);
    }

    /**
     * Handles one answered card. It counts the move for the Landing reward, scores it in mode 2,
     * and then either opens the quiz end page or moves to the next card after 1.5 seconds. It
     * reads mEvent without a null check, so the event must already be loaded.
     */
    @Subscribe
    public void whenMoveToNext(MoveToNextEvent ev) {
        if (ev != null) {
            if (list != null && list.size() > 0) {
                continuousAnswerList.add(list.get(mPageView.getCurrentItem()).getId());// continuous counter logic
                if (mEvent.hasTransferInfo("Landing")) {
                    // A Landing of 0 is skipped, which avoids a modulo by zero on the next line.
                    if (Integer.parseInt(mEvent.getTransferInfo("Landing")) != 0) {
                        // With Landing "3", a moment is saved after the 3rd, 6th, 9th move, and so
                        // on.
                        if (continuousAnswerList.size() % Integer.parseInt(mEvent.getTransferInfo("Landing")) == 0) {
                            Kiip.getInstance().saveMoment("test", new Kiip.Callback() {
                                public void onFinished(Kiip kiip, Poptart reward) {
                                    if (reward == null) {
                                        Log.i(TAG, "Successful moment but no reward to give.");
                                        showDialog();
                                    } else {
                                        Log.i(TAG, "Successful moment ======");
                                        // The cast needs the host to be MainActivity when a reward
                                        // comes back.
                                        MainActivity actvity = (MainActivity) mActivity;
                                        actvity.onPoptart(reward);
                                    }
                                }
                                public void onFailed(Kiip kiip, Exception e) {

                                }
                            });
                        }
                    }
                }
            }
            if(from == 2 && list.size() > 0){
                // Scores the answer at once from the selected position (flag 1) rather than
                // re-reading the comments from the server.
                setUserInfo(list.get(mPageView.getCurrentItem()),1,ev.selectLocation);
            }
            if (mEvent.hasTransferInfo("show")) {//tag of quiz
                // Only the event for the card now showing opens the end page; the last two
                // arguments pass 1 for a correct answer and 0 otherwise.
                if (list.size() > 0 && ev.chatId == list.get(mPageView.getCurrentItem()).ID) {
                    endingPageLayout.setVisibility(View.VISIBLE);
                    EndPageFragment endPageFragment;
                    if (list.size() > 0 && ev.correctAnswer) {
                        endPageFragment = EndPageFragment.newInstance(mActivity, mEvent, list.get(mPageView.getCurrentItem()), 1, 0);
                    } else {
                        endPageFragment = EndPageFragment.newInstance(mActivity, mEvent, list.get(mPageView.getCurrentItem()), 0, 0);
                    }
                    if (endPageFragment != null) {
                        getChildFragmentManager().beginTransaction()
                                .replace(R.id.ending_page_layout, endPageFragment).show(endPageFragment)
                                .commit();
                    }
                }
            } else {
                // Non-quiz events advance on their own after 1.5 seconds; swiping is not locked in
                // this case.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPageView.setCurrentItem(mPageView.getCurrentItem() + 1);
                    }
                }, 1500);
            }
        }

    }

    @Subscribe
    public void whenMoveToNext(QuizContinueEvent ev) {
        if (ev != null) {
            // Flag 1 closes the end page and moves on one card; other flags do nothing here.
            if (ev.flag == 1) {
                endingPageLayout.setVisibility(View.GONE);
                mPageView.setCurrentItem(mPageView.getCurrentItem() + 1);
                // By this line the pager has already moved, so getCurrentItem() returns the new
                // page, whose countdown restarts.
                EventBus.getBus().post(new ProgressBarEvent(list.get(mPageView.getCurrentItem()).ID));
            }
        }
    }

    /**
     * Shows a full-width dialog with the event's points. Setting y to the display height pushes it
     * to the bottom of the screen. "Receive" sends a "get now" comment, whose result is ignored,
     * then opens the container screen with code 24 for the current card.
     */
    private void showDialog() {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.receive_dialog, null);
        final Dialog dialog = new Dialog(mActivity, R.style.dialog_background);
        dialog.setContentView(view,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        RoundedImageView closeBtn = view.findViewById(R.id.close_btn);
        FontTextView number = view.findViewById(R.id.number_receive_dialog);
        Button receiveBtn = view.findViewById(R.id.receive_btn);
        number.setText(mEvent.Points + "");
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        receiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<NameValue> params=NameValue.list();
                params.add(new NameValue("message", "get now"));
                CommentProxy.getInstance().sendComment(eventId, eventId, 1, 23, params, new CommentCallback() {
                    @Override
                    public void callback(Comment comment) {
                    }
                });

                ContainerActivity.go(mActivity, 24, mEvent.Points, eventId, list.get(mPageView.getCurrentItem()).getId());
                dialog.dismiss();
            }
        });
    }

    /**
     * Updates the mode 2 score for one chat. Flag 0 works out from the server whether the user
     * answered, and whether correctly. Flag 1 treats selection as the answer just given. Both
     * paths recompute the percentage label and avatar blur, and post ShowPairEvent once every card
     * is answered.
     */
    private void setUserInfo(final Chat chat, final int flag, final int selection) {
        if (chat != null) {
            if(flag == 0){
                CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), 6, null,
                        true, null, null, new CommentListCallback() {
                            @Override
                            public void callback(final List<Comment> comments) {
                                if(ret == 1){
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(comments.size() > 0) {
                                                for (int i = 0; i < comments.size(); i++) {
                                                    // Account IDs are compared by absolute value, so a
                                                    // negative AccountID on a comment still counts as
                                                    // the user's own.
                                                    if (Math.abs(comments.get(i).AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                                                        boolean isAnswered = false;
                                                        for (int j = 0; j < answeredIds.size(); j++) {
                                                            if (chat.getId() == answeredIds.get(j)) {
                                                                isAnswered = true;
                                                            }
                                                        }
                                                        if (!isAnswered) {
                                                            answeredIds.add(chat.getId());
                                                        }
                                                        for (int j = 0; j < comments.size(); j++) {
                                                            // Only type 50 comments by the user count as
                                                            // answers; the answer is right when the message,
                                                            // read as an integer, equals the chat's PhotoID.
                                                            if (comments.get(j).CommentType == 50 && Math.abs(comments.get(j).AccountID) == AppConfiguration.get().ACCOUNT_ID) {
                                                                if (chat.PhotoID == Integer.parseInt(comments.get(j).Message)) {//answer is right
                                                                    if (ids.size() > 0) {
                                                                        boolean isAdd = false;
                                                                        for (int x = 0; x < ids.size(); x++) {
                                                                            if (chat.getId() == ids.get(x)) {
                                                                                isAdd = true;
                                                                            }
                                                                        }
                                                                        if (!isAdd) {
                                                                            ids.add(chat.getId());
                                                                        }
                                                                    } else {
                                                                        ids.add(chat.getId());
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // For example, 2 correct out of 5 cards gives 0.4,
                                            // shown as "40.0%\nCorrect", and a blur radius of (100
                                            // - 40) / 2 + 1 = 31. A full score gives radius 1, and
                                            // zero gives "0%" and radius 51.
                                            percentage = (double)ids.size()/list.size();
                                            DecimalFormat df = new DecimalFormat("#.0");
                                            percentageTv.setText(percentage!= 0?df.format(percentage * 100)+"%\nCorrect":"0%\nCorrect");//round the percentage
                                            userImageView.setImageBitmap(ImageUtil.blurImage(userIcom, (100 - (int)(percentage * 100)) / 2 + 1, false));
                                            if(list.size() == answeredIds.size()){
                                                // This path passes ReferenceID unchanged, while the
                                                // flag 1 path passes its absolute value.
                                                EventBus.getBus().post(new ShowPairEvent(list.size(),ids.size(),Math.abs(AppConfiguration.get().ACCOUNT_ID),chat.AccountID,chat.ReferenceID));
                                            }
                                        }
                                    });
                                }
                            }
                        });
            }else{
                // The answer is correct when the selected position equals the chat's PhotoID; the
                // ID is added only if not already present.
                if (selection == chat.PhotoID) {
                    if (ids.size() > 0) {
                        boolean isAdd = false;
                        for (int j = 0; j < ids.size(); j++) {
                            if (chat.getId() == ids.get(j)) {
                                isAdd = true;
                            }
                        }
                        if (!isAdd) {
                            ids.add(chat.getId());
                        }
                    } else {
                        ids.add(chat.getId());
                    }
                }
                percentage = (double)ids.size()/list.size();
                DecimalFormat df = new DecimalFormat("#.0");
                percentageTv.setText(percentage!= 0?df.format(percentage * 100)+"%\nCorrect":"0%\nCorrect");//round the percentage
                userImageView.setImageBitmap(ImageUtil.blurImage(userIcom, (100 - (int) (percentage * 100)) / 2 + 1, false));

                // The chat is marked answered whether or not it was correct, so the ShowPairEvent
                // check below fires once every card has an answer.
                if(answeredIds.size() > 0){
                    boolean isAnswer = false;
                    for(int j=0;j<answeredIds.size();j++){
                        if(chat.getId() == answeredIds.get(j)){
                            isAnswer = true;
                        }
                    }
                    if(!isAnswer){
                        answeredIds.add(chat.getId());
                    }
                }else{
                    answeredIds.add(chat.getId());
                }
                if(list.size() == answeredIds.size()){
                    EventBus.getBus().post(new ShowPairEvent(list.size(),ids.size(),Math.abs(AppConfiguration.get().ACCOUNT_ID),chat.AccountID,Math.abs(chat.ReferenceID)));
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setConfigChange(newConfig);
        // A configuration change reloads the cards as well as re-laying out the screen.
        lodeDate(followingId,mEvent);
    }

    /**
     * Only mode 2 changes its layout. Landscape puts the card on the left and the action panel on
     * the right, each half the screen width and full height. Portrait stacks the action panel
     * above the card, which sits above the bottom ad.
     */
    public void setConfigChange(Configuration newConfig) {
        if(from == 2){
            if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
                RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                centerParams.addRule(RelativeLayout.ABOVE, bottomAdLayout.getId());
                cardLayout.setLayoutParams(centerParams);

                RelativeLayout.LayoutParams centerParams1 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                centerParams1.addRule(RelativeLayout.RIGHT_OF, cardLayout.getId());
                actionLayout.setLayoutParams(centerParams1);

                RelativeLayout.LayoutParams centerParams2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                centerParams2.addRule(RelativeLayout.BELOW, userImageView.getId());
                percentageTv.setLayoutParams(centerParams2);
                percentageTv.setGravity(Gravity.CENTER_HORIZONTAL);

                // These are the same params objects set just above, so the half-width sizes
                // replace the MATCH_PARENT values given there.
                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) cardLayout.getLayoutParams();
                params1.width  = SystemUtil.getScreenWidth(mActivity)/2;
                params1.height = SystemUtil.getScreenHeight(mActivity);
                RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) actionLayout.getLayoutParams();
                params2.width  = SystemUtil.getScreenWidth(mActivity)/2;
                params2.height = SystemUtil.getScreenHeight(mActivity);
            } else {
                RelativeLayout.LayoutParams centerParams1 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The 10 dp margins and the 40 dp and 5 dp offsets below are converted to pixels
                // for the current screen density.
                centerParams1.topMargin = Util.dip2px(mActivity,10);
                centerParams1.bottomMargin = Util.dip2px(mActivity,10);
                actionLayout.setLayoutParams(centerParams1);

                RelativeLayout.LayoutParams centerParams2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                centerParams2.addRule(RelativeLayout.RIGHT_OF, userImageView.getId());
                centerParams2.topMargin = Util.dip2px(mActivity,40);
                centerParams2.leftMargin = Util.dip2px(mActivity,5);
                percentageTv.setLayoutParams(centerParams2);

                RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                centerParams.addRule(RelativeLayout.ABOVE, bottomAdLayout.getId());
                centerParams.addRule(RelativeLayout.BELOW, actionLayout.getId());
                cardLayout.setLayoutParams(centerParams);
            }
        }
    }
}
