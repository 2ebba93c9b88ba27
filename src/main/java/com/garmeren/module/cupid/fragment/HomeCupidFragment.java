/*
 * Shows a stack of profile cards loaded from a server event and lets the user swipe or tap to send
 * a like or dislike for each card's account. refreshView first fetches the event named by the
 * "eventID" argument and keeps it in mEvent. It then sets up the ad containers and toggle bar and
 * runs a command query whose results go into mData and pageData, the lists shared with
 * ProfileEventAdapter. When the cards run out, loadMore asks for the next page using the adapter's
 * last item time and page number. A FilterRefresh posted on the bus switches every later query to
 * filter mode, where distance, gender and age limits are spliced into the event's action URL.
 * Results are handed back to the UI thread through runOnUiThread or listView.post and dropped once
 * getActivity() returns null.
 */
package com.garmeren.module.cupid.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.events.FilterRefresh;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.module.cupid.activity.FilterHomeDataActivity;
import com.garmeren.module.cupid.adapter.ProfileEventAdapter;
import com.garmeren.module.cupid.holder.CupidInfoViewHolder;
import com.garmeren.module.cupid.view.CardItemAnimator;
import com.garmeren.module.cupid.view.CardItemTouchHelperCallback;
import com.garmeren.module.cupid.view.CardLayoutManager;
import com.garmeren.module.cupid.view.OnSwipeListener;
import com.squareup.otto.Subscribe;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页Cupid 主fragment
 */
public class HomeCupidFragment extends Fragment {
    private static final String TAG = "HomeCupidFragment";
    private RecyclerView listView;
    private SwipeRefreshLayout refreshPullDownView;
    private LinearLayout errorLayout;
    private LinearLayout bottomView;
    private ImageView ivQrCode;
    private Bitmap qrCodeBitmap;
    /**
     * Read from the "eventID" argument in onCreateView; refreshView and loadMore query the server
     * with it.
     */
    private long eventId;
    private LinearLayout topAdsContainer;
    private LinearLayout bottomAdsContainer;
    private AdsProxy adsProxy;
    private Bundle savedInstanceState;
    /**
     * Last command built by loadTag; it always starts with ":".
     */
    private String command;
    private String geocode;
    /**
     * Set by refreshView once getEvent succeeds and null before that. loadTag, configAds,
     * comfigJfy and filtered loadMore read it, so they must only run after it is set.
     */
    private Event mEvent;
    private ProfileEventAdapter listAdapter;
    /**
     * Filter limits copied from the last FilterRefresh and used only while isFilter is true. A
     * distance of 0 or less drops the location bounds, and a gender of 0 drops the originalid
     * clause.
     */
    private float distance;
    private int gender;
    private int minAge;
    private int maxAge;
    private JfyToggleBar jfyToggleBar;
    private int width;
    /**
     * 默认显示数据
     */
    final List<Event> mData = new ArrayList<>();
    final List<Event> data = new ArrayList<>(); // 切屏时暂存数据
    /**
     * Also shared with the adapter. loadMore keeps appending pages here while it replaces mData,
     * so this list can hold more than the visible stack.
     */
    List<Event> pageData = new ArrayList<>();
    private int tileWidth;
    private CardItemTouchHelperCallback cardCallback;
    /**
     * Request code handed to FilterHomeDataActivity.goActivty.
     */
    private static final int CUPID_FILTER = 1;
    /**
     * Set to true by whenDataNeedFilter and never set back to false in this class. After the first
     * filter, every refresh and load-more uses the filtered command.
     */
    private boolean isFilter = false;

    /**
     * Puts the event id into the arguments, where onCreateView reads it back, so the fragment has
     * to be built this way. putLong unboxes the Long, so a null id throws a NullPointerException.
     */
    public static HomeCupidFragment newInstance(Long eventID) {
        HomeCupidFragment fragment = new HomeCupidFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("eventID", eventID);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Registers on the bus before any view exists; onDestroy unregisters, so FilterRefresh can
     * reach whenDataNeedFilter for the whole lifetime.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        EventBus.getBus().register(this);
        tileWidth = SystemUtil.getScreenWidth(getActivity());
        adsProxy = new AdsProxy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_home_cupid, container, false);
        topAdsContainer = (LinearLayout) rootView.findViewById(R.id.top_ads_container);
        bottomAdsContainer = (LinearLayout) rootView.findViewById(R.id.bottom_ads_container);

        // getArguments() is only set by newInstance; a fragment created any other way has no
        // arguments here.
        eventId = this.getArguments().getLong("eventID");

        jfyToggleBar = (JfyToggleBar) rootView.findViewById(R.id.jfy_toggle_bar);
        jfyToggleBar.initView();
        // Picking a tag on the toggle bar reloads the card stack through loadTag.
        jfyToggleBar.setCallback(new JfyToggleBar.Callback() {
            @Override
            public void callback(String tag) {
                loadTag(tag);
            }
        });
        listView = (RecyclerView) rootView.findViewById(R.id.list_view);
        WindowManager wm = getActivity().getWindowManager();
        width = wm.getDefaultDisplay().getWidth();

        errorLayout = (LinearLayout) rootView.findViewById(R.id.error_layout);
        refreshPullDownView = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_pull_down_view);
        bottomView = (LinearLayout) rootView.findViewById(R.id.bottom_view);
        ivQrCode = (ImageView) rootView.findViewById(R.id.iv_qr_code);
        // initInfo uses listView, ivQrCode and refreshPullDownView, so it must run after those
        // lookups.
        initInfo();
        View filterBtn = rootView.findViewById(R.id.filter_btn);
        View leftBtn = rootView.findViewById(R.id.left_btn);
        View rightBtn = rootView.findViewById(R.id.right_btn);

        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterHomeDataActivity.goActivty(getActivity(), CUPID_FILTER);
            }
        });
        // Pops the adapter item with argument 1, then sends a ":-" message with subtype 2 for that
        // account, the same payload onSwiped sends for direction 1. When the adapter reports the
        // stack is over, the next page is requested first.
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listAdapter.popItem(1, new ProfileEventAdapter.PopItemRemoveCallBack() {
                    @Override
                    public void popItemRemoved(Event event, boolean isOver) {
                        if (isOver) {
                            loadMore(isFilter);
                        }

                        List<NameValue> params = NameValue.list();
                        // Math.abs makes the account id positive, e.g. -42 gives the message
                        // ":-42" and to=42.
                        params.add(new NameValue("message", ":-" + Math.abs(event.getAccountId())));
                        params.add(new NameValue("type", 71));
                        params.add(new NameValue("to", Math.abs(event.getAccountId())));
                        params.add(new NameValue("subtype", 2));
                        ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, params, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> comments) {

                            }
                        });
                    }
                });
            }
        });
        // Mirrors the left button with popItem(0), a ":+" message and subtype 0.
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listAdapter.popItem(0, new ProfileEventAdapter.PopItemRemoveCallBack() {
                    @Override
                    public void popItemRemoved(Event event, boolean isOver) {
                        if (isOver) {
                            loadMore(isFilter);
                        }

                        List<NameValue> params = NameValue.list();
                        params.add(new NameValue("message", ":+" + Math.abs(event.getAccountId())));
                        params.add(new NameValue("type", 71));
                        params.add(new NameValue("to", Math.abs(event.getAccountId())));
                        params.add(new NameValue("subtype", 0));
                        ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, params, new ChatCallback() {
                            @Override
                            public void callback(Chat chat, List<Comment> comments) {
                                if (getActivity() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });

                            }
                        });
                    }
                });
            }
        });
        return rootView;
    }

    /**
     * Normalises the tag into a command: "music" becomes ":music", ":music" stays as it is, and
     * null becomes ":". The command runs on mEvent's id, so refreshView must already have set
     * mEvent. On success (ret 1) both card lists are replaced by the result, not appended to.
     */
    public void loadTag(String tag) {
        if (tag != null) {
            if (tag.startsWith(":")) {
                command = tag;
            } else {
                command = ":" + tag;
            }
        } else {
            command = ":";
        }
        EventProxy.getInstance().command(mEvent.getId(), command, geocode, null, null, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                mData.clear();
                                pageData.clear();
                                mData.addAll(events);
                                pageData.addAll(events);
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Wires up the card stack and builds the QR code. The adapter is set before
     * CardItemTouchHelperCallback is built because the callback takes listView.getAdapter(). The
     * touch helper is given to CardLayoutManager before it is attached to the list.
     */
    private void initInfo() {
        listView.setItemAnimator(new CardItemAnimator());
        // Removed cards animate out over 500 ms.
        listView.getItemAnimator().setRemoveDuration(500);
        listAdapter = new ProfileEventAdapter(mData, pageData, getActivity());
        // The adapter's layout follows the current orientation; screenChanged switches it again on
        // rotation.
        listAdapter.setType(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        listView.setAdapter(listAdapter);
        cardCallback = new CardItemTouchHelperCallback(listView.getAdapter(), mData);
        cardCallback.setOnSwipedListener(new OnSwipeListener<Event>() {
            // Fades in the overlay on the side being swiped, using the absolute swipe ratio. For
            // example, a left swipe with ratio -0.4 gives the dislike icon alpha 0.4; any other
            // direction hides both icons.
            @Override
            public void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction) {
                CupidInfoViewHolder holder = (CupidInfoViewHolder) viewHolder;
                if (direction == ItemTouchHelper.LEFT) {
                    holder.ivDislikeRight.setAlpha(Math.abs(ratio));
                } else if (direction == ItemTouchHelper.RIGHT) {
                    holder.ivLikeLeft.setAlpha(Math.abs(ratio));
                } else {
                    holder.ivLikeLeft.setAlpha(0f);
                    holder.ivDislikeRight.setAlpha(0f);
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, Event data, int direction) {

                // Both overlays are reset so that a reused holder does not keep a half-visible
                // icon.
                CupidInfoViewHolder holder = (CupidInfoViewHolder) viewHolder;
                holder.ivLikeLeft.setAlpha(0f);
                holder.ivDislikeRight.setAlpha(0f);

                // The like/dislike message is sent only when a positive likeId is configured; the
                // card is removed either way.
                if (AppConfiguration.get().likeId != null && AppConfiguration.get().likeId > 0) {

                    List<NameValue> params = NameValue.list();
                    // Direction 1 sends ":-" with subtype 2, like the left button; any other
                    // direction sends ":+" with subtype 0, like the right button.
                    params.add(new NameValue("message", direction == 1 ? ":-" + Math.abs(data.getAccountId()) : ":+" + Math.abs(data.getAccountId())));
                    params.add(new NameValue("type", 71));
                    params.add(new NameValue("to", Math.abs(data.getAccountId())));
                    params.add(new NameValue("subtype", direction == 1 ? 2 : 0));
                    ChatProxy.getInstance().chatApi(AppConfiguration.get().likeId, null, params, new ChatCallback() {
                        @Override
                        public void callback(Chat chat, List<Comment> comments) {
                            if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    });
                }
            }

            // Called once the last card has been swiped away; it asks for the next page in the
            // current filter mode.
            @Override
            public void onSwipedClear() {
                loadMore(isFilter);
            }
        });
        ItemTouchHelper touchHelper = new ItemTouchHelper(cardCallback);
        CardLayoutManager cardLayoutManager = new CardLayoutManager(listView, touchHelper);
        listView.setLayoutManager(cardLayoutManager);
        touchHelper.attachToRecyclerView(listView);

        // Saves the QR bitmap as qrcode.jpg in the "picture" directory, then fetches the current
        // account's profile and opens sharing with that file. Returning false leaves the long
        // click unconsumed.
        ivQrCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
                    File directory = FileUtil.getDirectory("picture");
                    // The directory has to exist before saveBitmap writes the file into it.
                    directory.mkdirs();
                    final File file = new File(directory, "qrcode.jpg");
                    FileUtil.saveBitmap(qrCodeBitmap, file);
                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Sharing happens only when the profile fetch reports ret 1;
                                    // the event's account name goes into the share title.
                                    if (ret == 1) {
                                        ShareEntry shareEntry = new ShareEntry(5, event.getAccountName() + " share " + getActivity().getResources().getString(R.string.app_name) + " with you", !TextUtils.isEmpty(event.getAccountName()) ? event.getContent() : event.getContent(),
                                                "http://app.vendor.example/conf/" + AppConfiguration.get().APP + ".html", "", event.getAccountName(), file.getAbsolutePath());
                                        ShareHelper.sendShare(getActivity(), shareEntry);
                                    }
                                }
                            });
                        }
                    });
                }
                return false;
            }
        });

        // Pull-to-refresh empties both lists first because an unfiltered refreshView appends
        // results instead of replacing them.
        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mData.clear();
                pageData.clear();
                refreshView(true, isFilter);
            }
        });
        // The launcher icon is encoded as PNG and decoded again, giving a fresh bitmap that
        // createQRCode receives as its image argument.
        Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_launcher);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bytes = baos.toByteArray();
        Bitmap imgBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The QR code is 200 dp square, converted to pixels for this screen's density.
        qrCodeBitmap = EncodingUtils.createQRCode("http://app.vendor.example/conf/" + AppConfiguration.get().APP + ".html", Util.dip2px(getContext(), 200), Util.dip2px(getContext(), 200), imgBmp);
        if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
            // The bitmap is put on ivQrCode through imageHandler's message queue, not set directly
            // here.
            imageHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Shows or hides each ad container from mEvent's flags and fills the visible ones through
     * adsProxy. Because it is called from refreshView's network callback, the work is posted to
     * the UI thread.
     */
    private void configAds() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEvent.isTopAdsVisible()) {
                    topAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(getActivity(), topAdsContainer, 2);
                } else
                    topAdsContainer.setVisibility(View.GONE);

                if (mEvent.isBottomAdsVisible()) {
                    bottomAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(getActivity(), bottomAdsContainer, 2);
                } else
                    bottomAdsContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The first load forces the network; isFilter is still false unless a FilterRefresh has
     * already arrived.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshView(true, isFilter);
    }

    /**
     * Loads in two steps: getEvent fetches the event, then command queries its cards with the same
     * forceNetWork flag and a count of 12. A filtered query clears both lists before adding
     * results, while an unfiltered one appends. Empty or failed results only stop the spinner,
     * with a toast shown in filter mode.
     */
    public void refreshView(final boolean forceNetWork, final boolean isFilter) {
        EventProxy.getInstance().getEvent(eventId, forceNetWork, new EventCallback() {
            @Override
            public void callback(Event event) {
                // Needs ret 1, a non-null event and a live activity; anything else goes to the
                // failure branch below.
                if (ret == 1 && event != null && getActivity() != null) {
                    mEvent = event;
                    configAds();
                    comfigJfy(); // 设置顶部选择栏数据
                    // When filtering but the event has no "dynActurl" transfer info, this stays
                    // empty and the empty string is sent as the command.
                    String commend = "";
                    if (isFilter) {
                        if (event.hasTransferInfo("dynActurl")) {
                            String actionUrl = event.ActionUrl;
                            // Splits the action URL at its last "&r" so the filter clauses go just
                            // before it: "a?x=1&r=2" gives "a?x=1" and "&r=2". With gender 0,
                            // distance 0 and ages 20 to 30, the command becomes ":@@a?x=1 AND
                            // rank>=20 AND rank<=30&r=2".
                            String actionUrlBefore = actionUrl.substring(0, actionUrl.lastIndexOf("&r"));
                            String actionUrlEnd = actionUrl.substring(actionUrl.lastIndexOf("&r"), actionUrl.length());
                            double minlat;
                            double maxlat;
                            double minlng;
                            double maxlng;
                            String actionUrlCommand;

                            if (gender == 0) { // 表示 不限
                                if (distance > 0) {
                                    // For example, a distance of 61.8 gives jw 2.0. Each bound is
                                    // then the current coordinate plus or minus 2.0/3600, about
                                    // 0.000556, with the same offset for latitude and longitude.
                                    double jw = distance / 30.9;//根据距离换算成经纬度差
                                    double curLat = AppConfiguration.get().lat;
                                    double curLog = AppConfiguration.get().lng;
                                    maxlat = curLat + jw / 3600.0;
                                    minlat = curLat - jw / 3600.0;
                                    maxlng = curLog + jw / 3600.0;
                                    minlng = curLog - jw / 3600.0;
                                    actionUrlCommand = " AND lat>=" + minlat + " AND lat<=" + maxlat + " AND log>=" + minlng + " AND log<=" + maxlng + " AND rank>=" + minAge + " AND rank<=" + maxAge;
                                } else {
                                    actionUrlCommand = " AND rank>=" + minAge + " AND rank<=" + maxAge;
                                }
                            } else {
                                // A non-zero gender puts an originalid equality clause in front of
                                // the same location and rank bounds.
                                if (distance > 0) {
                                    double jw = distance / 30.9;//根据距离换算成经纬度差
                                    double curLat = AppConfiguration.get().lat;
                                    double curLog = AppConfiguration.get().lng;
                                    maxlat = curLat + jw / 3600.0;
                                    minlat = curLat - jw / 3600.0;
                                    maxlng = curLog + jw / 3600.0;
                                    minlng = curLog - jw / 3600.0;
                                    actionUrlCommand = " AND originalid=" + gender + " AND lat>=" + minlat + " AND lat<=" + maxlat + " AND log>=" + minlng + " AND log<=" + maxlng + " AND rank>=" + minAge + " AND rank<=" + maxAge;
                                } else {
                                    actionUrlCommand = " AND originalid=" + gender + " AND rank>=" + minAge + " AND rank<=" + maxAge;
                                }
                            }
                            commend = ":@@" + actionUrlBefore + actionUrlCommand + actionUrlEnd;
                        }
                    }
                    // A filtered load sends the built command; otherwise it sends ":".
                    EventProxy.getInstance().command(event.getId(), isFilter ? commend : ":", null, null, null, 12, forceNetWork, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On results, the refresh layout and error layout are
                                        // hidden and the bottom buttons are shown.
                                        if (ret == 1 && events.size() > 0) {
                                            if (isFilter) {
                                                mData.clear();
                                                pageData.clear();
                                            }

                                            mData.addAll(events);
                                            pageData.addAll(events);
                                            refreshPullDownView.setRefreshing(false);
                                            refreshPullDownView.setVisibility(View.GONE);
                                            bottomView.setVisibility(View.VISIBLE);
                                            errorLayout.setVisibility(View.GONE);
                                            listAdapter.notifyDataSetChanged();
                                        } else {
                                            refreshPullDownView.setRefreshing(false);
                                            if (isFilter) {
                                                Toast.makeText(getActivity(), "Sorry,No qualified data..", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshPullDownView.setRefreshing(false);
                                // Only the error code "99" shows the error layout; any other
                                // failure leaves the current views as they are.
                                if ("99".equals(error)) {
                                    errorLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Passes the loaded event to the toggle bar on the UI thread, and does nothing once the
     * fragment is detached.
     */
    private void comfigJfy() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    jfyToggleBar.setData(mEvent);
                }
            });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        // Pairs with the register call in onCreate, so no FilterRefresh is delivered after
        // destruction.
        EventBus.getBus().unregister(this);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, normally
     * the main thread, so handleMessage can touch ivQrCode.
     */
    private Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ivQrCode.setImageBitmap(qrCodeBitmap);
        }
    };

    /**
     * Builds the same filtered command as refreshView, but from mEvent and the stored eventId. It
     * requests the page after the adapter's last item time and next page number, always over the
     * network. On results, mData is replaced by the new page while pageData keeps growing, so the
     * stack shows only the new cards.
     */
    public void loadMore(boolean isFilter) {
        String commend = "";
        if (isFilter) {
            if (mEvent.hasTransferInfo("dynActurl")) {
                String actionUrl = mEvent.ActionUrl;
                String actionUrlBefore = actionUrl.substring(0, actionUrl.lastIndexOf("&r"));
                String actionUrlEnd = actionUrl.substring(actionUrl.lastIndexOf("&r"), actionUrl.length());
                double minlat;
                double maxlat;
                double minlng;
                double maxlng;
                String actionUrlCommand;

                if (gender == 0) { // 表示 不限
                    if (distance > 0) {
                        double jw = distance / 30.9;//根据距离换算成经纬度差
                        double curLat = AppConfiguration.get().lat;
                        double curLog = AppConfiguration.get().lng;
                        maxlat = curLat + jw / 3600.0;
                        minlat = curLat - jw / 3600.0;
                        maxlng = curLog + jw / 3600.0;
                        minlng = curLog - jw / 3600.0;
                        actionUrlCommand = " AND lat>=" + minlat + " AND lat<=" + maxlat + " AND log>=" + minlng + " AND log<=" + maxlng + " AND rank>=" + minAge + " AND rank<=" + maxAge;
                    } else {
                        actionUrlCommand = " AND rank>=" + minAge + " AND rank<=" + maxAge;
                    }
                } else {
                    if (distance > 0) {
                        double jw = distance / 30.9;//根据距离换算成经纬度差
                        double curlat = AppConfiguration.get().lat;
                        double curlog = AppConfiguration.get().lng;
                        maxlat = curlat + jw / 3600.0;
                        minlat = curlat - jw / 3600.0;
                        maxlng = curlog + jw / 3600.0;
                        minlng = curlog - jw / 3600.0;
                        actionUrlCommand = " AND originalid=" + gender + " AND lat>=" + minlat + " AND lat<=" + maxlat + " AND log>=" + minlng + " AND log<=" + maxlng + " AND rank>=" + minAge + " AND rank<=" + maxAge;
                    } else {
                        actionUrlCommand = " AND originalid=" + gender + " AND rank>=" + minAge + " AND rank<=" + maxAge;
                    }
                }
                commend = ":@@" + actionUrlBefore + actionUrlCommand + actionUrlEnd;
            }
        }
        EventProxy.getInstance().command(eventId, isFilter ? commend : ":", null, listAdapter.getLastItemTime(), listAdapter.getNextDataPage(), 12, true, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() != null) {
                    // Handling is posted through listView; the list updates happen there, and the
                    // adapter is notified inside runOnUiThread.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && events.size() > 0 && getActivity() != null) {
                                mData.clear();
                                mData.addAll(events);
                                pageData.addAll(events);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listAdapter.notifyDataSetChanged();
                                        refreshPullDownView.setRefreshing(false);
                                        refreshPullDownView.setVisibility(View.GONE);
                                        bottomView.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                // With no further cards, the refresh layout is shown again and the
                                // bottom buttons hidden, so the user can pull down to reload.
                                refreshPullDownView.setVisibility(View.VISIBLE);
                                bottomView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs only when the activity handles configuration changes itself. data is cleared first so
     * that this rotation's snapshot is not added on top of the last one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        data.clear();
        screenChanged(newConfig);
    }

    /**
     * 配置屏幕旋转数据
     */
    private void screenChanged(Configuration newConfig) {
        // Snapshots the adapter's cards into data, empties both lists with a removal notice, then
        // restores the snapshot. The adapter is switched to the new orientation so every card is
        // rebound in the new layout.
        data.addAll(listAdapter.getData());
        mData.clear();
        pageData.clear();
        listAdapter.notifyItemRangeRemoved(0, listAdapter.getItemCount());
        mData.addAll(data);
        pageData.addAll(data);
        listAdapter.setType(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Otto calls this for each FilterRefresh posted on the bus. It stores the limits, turns filter
     * mode on for good and reloads over the network, which clears the stack before the filtered
     * results are added.
     */
    @Subscribe
    public void whenDataNeedFilter(FilterRefresh ev) {
        distance = ev.distance;
        gender = ev.gender;
        minAge = ev.minAge;
        maxAge = ev.maxAge;
        isFilter = true;
        refreshView(true, isFilter);
    }
}
