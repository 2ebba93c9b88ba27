/*
 * Shows a swipeable stack of event cards for a parent event and keeps the stack filled from the
 * server. onViewCreated calls refreshView, which first loads the parent event into mEvent and then
 * runs a command query whose results go into mData and pageData. Those two lists are shared by
 * reference with CollegeEventAdapter and the swipe callback, so every change to them is followed
 * by an adapter notify. Swiping away the last card calls loadMore for the next page. A saved
 * filter arriving on the event bus rebuilds the query string and reloads, and the left and right
 * buttons pop the top card to share or forward it.
 */
package com.garmeren.module.cupid.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.share.ShareEntry;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.FilterCollegeRefresh;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.android.utils.ShareHelper;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.module.cupid.activity.FilterHomeDataActivity;
import com.garmeren.module.cupid.adapter.CollegeEventAdapter;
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

public class HomeCollegeFragment extends Fragment {
    private static final String TAG = HomeCollegeFragment.class.getSimpleName();

    private RecyclerView listView;

    private CollegeEventAdapter listAdapter;

    private CardItemTouchHelperCallback cardCallback;

    /**
     * Read from the arguments in onCreateView. Both the first getEvent call and every loadMore
     * page query use it.
     */
    private long eventId;

    private Bundle savedInstanceState;

    private int width;

    /**
     * The same list object is handed to the adapter and to the swipe callback, so clearing or
     * adding here changes what both of them see until the next notify.
     */
    final List<Event> mData = new ArrayList<>();
    /**
     * Scratch list that screenChanged uses to keep a copy of the adapter's items while mData and
     * pageData are emptied.
     */
    final List<Event> data = new ArrayList<>();

    /**
     * Also passed to the adapter. refreshView and loadTag reset it together with mData, but
     * loadMore only appends to it while it replaces mData.
     */
    List<Event> pageData = new ArrayList<>();
    private int tileWidth;

    private AdsProxy adsProxy;

    private LinearLayout topAdsContainer;

    private LinearLayout bottomAdsContainer;
    /**
     * Action code passed to FilterHomeDataActivity. The chosen filter comes back as a
     * FilterCollegeRefresh bus event.
     */
    private static final int COLLEGE_FILTER = 2;//请求的action
    /**
     * Assigned only when getEvent succeeds in refreshView. loadTag, configAds, comfigJfy and a
     * filtered loadMore all read it, so they depend on that first load having finished.
     */
    private Event mEvent;
    private LinearLayout bottomView;
    private LinearLayout errorLayout;
    private SwipeRefreshLayout refreshPullDownView;
    private ImageView ivQrCode;
    /**
     * Built once in initInfo. It is shown through imageHandler and written to a file on a long
     * press.
     */
    private Bitmap qrCodeBitmap;
    private JfyToggleBar jfyToggleBar;


    /**
     * The id is stored under "eventID", which is the key onCreateView reads back. A null Long
     * throws NullPointerException when it is unboxed for putLong.
     */
    public static HomeCollegeFragment newInstance(Long eventID) {
        HomeCollegeFragment flowFragment = new HomeCollegeFragment();
        Bundle args = new Bundle();
        args.putLong("eventID", eventID);
        flowFragment.setArguments(args);

        return flowFragment;
    }


    /**
     * The bus registration made here is paired with the unregister in onDestroy. Until then,
     * whenDataNeedFilter receives FilterCollegeRefresh posts.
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_home_college, container, false);
        topAdsContainer = (LinearLayout) (rootView.findViewById(R.id.top_ads_container));
        bottomAdsContainer = (LinearLayout) (rootView.findViewById(R.id.bottom_ads_container));
        // Requires the arguments set by newInstance. Without them, getArguments returns null and
        // this line throws.
        eventId = getArguments().getLong("eventID");
        jfyToggleBar = (JfyToggleBar) rootView.findViewById(R.id.jfy_toggle_bar);
        jfyToggleBar.initView();
        // Each tag picked on the toggle bar replaces the card list through loadTag.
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

        // Must run after ivQrCode and refreshPullDownView are looked up, because initInfo attaches
        // listeners to both. rightBtn is assigned below, but initInfo only touches it inside
        // callbacks that fire later.
        initInfo(savedInstanceState);
        View filterBtn = rootView.findViewById(R.id.filter_btn);
        View leftBtn = rootView.findViewById(R.id.left_btn);
        rightBtn = (ImageView) rootView.findViewById(R.id.right_btn);
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the filter screen. Any result reaches this fragment only through
                // whenDataNeedFilter.
                FilterHomeDataActivity.goActivty(getActivity(), COLLEGE_FILTER);
            }
        });
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popItem passes the current top event to the callback, or null, which is ignored.
                // A share item is created on the server, and the share sheet opens on the UI
                // thread from the returned chat's share URL.
                listAdapter.popItem(new CollegeEventAdapter.PopCurrentItemCallBack() {
                    @Override
                    public void popCurrentItem(final Event event) {
                        if (event != null) {
                            ChatProxy.getInstance().newShareItem(1470426L, event.ID, event.getAccountName(), event.getContent(), 0, new ChatCallback() {
                                @Override
                                public void callback(final Chat c, List<Comment> comments) {
                                    final FragmentActivity activity = getActivity();
                                    // ret == 1 is the success test used by every proxy callback in
                                    // this class. The activity check skips the work when the
                                    // fragment was detached before the response arrived.
                                    if (ret == 1 && c != null && activity != null) {
                                        final ShareEntry entry = new ShareEntry(5, c.getAccountName() + " is live on " + activity.getResources().getString(R.string.app_name),
                                                !(android.text.TextUtils.isEmpty((event.getAccountName()))) ? event.getContent() : event.getContent(), c.getShareUrl(), "", c.getAccountName(), !(android.text.TextUtils.isEmpty(FaceLoader.getHeadIconUrl(event.AccountID)))
                                                ? TransferMgr.signUrl(FaceLoader.getHeadIconUrl(event.AccountID)) : null);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ShareHelper.sendShare(activity, entry);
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
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the popped event. On success its id is saved in CacheMap, which is what
                // later marks that card as already liked when it reaches the top.
                listAdapter.popItem(new CollegeEventAdapter.PopCurrentItemCallBack() {
                    @Override
                    public void popCurrentItem(final Event event) {
                        if (event != null) {
                            EventProxy.getInstance().forwardItem(138529L, event.getId(), 6, new BaseCallback() {
                                @Override
                                public void callback() {
                                    final FragmentActivity activity = getActivity();
                                    if (ret == 1 && activity != null) {
                                        CacheMap.saveFavItemId(activity, event.getId());
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                rightBtn.setImageResource(R.mipmap.like_college_pressed);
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
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // First load, always forced. isFilter is still false unless a filter event arrived
        // earlier.
        refreshView(true, isFilter);
    }
    private String geocode;
    private String command;

    /**
     * Normalizes the tag to a command starting with ':'. For example "music" becomes ":music",
     * ":music" is kept as is, and null becomes ":". It needs mEvent, and on success it replaces
     * both lists instead of appending.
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
     * Works in two steps: getEvent fetches the parent event, and only on success is the card query
     * issued with that event's id. force is passed to both calls.
     */
    public void refreshView(final boolean force, final boolean isFilter) {
        EventProxy.getInstance().getEvent(eventId, force, new EventCallback() {
            @Override
            public void callback(final Event event) {
                if (ret == 1 && event != null && getActivity() != null) {
                    mEvent = event;
                    configAds();
                    comfigJfy();
                    // Stays empty when isFilter is false or the event lacks "dynActurl". In the
                    // latter case a filtered request sends the empty string as its command.
                    String commend = "";
                    if (isFilter) {
                        if (mEvent.hasTransferInfo("dynActurl")) {
                            String actionUrl = event.ActionUrl;

                            // collegeType 0 leaves out the inviteFlag clause; any other value adds
                            // "inviteFlag=<collegeType>".
                            if (collegeType == 0) {
                                String options;
                                if (distance > 0) {
                                    // v is the half-width of a box around the configured position,
                                    // and the same delta is used for latitude and longitude.
                                    // Example: distance 1000 gives 1000 / 30.9 / 3600 ≈ 0.008990,
                                    // so lat 40.0 yields a range of about 39.99101 to 40.00899.
                                    double v = distance / 30.9 / 3600.0;

                                    double maxLat = AppConfiguration.get().lat + v;
                                    double minLat = AppConfiguration.get().lat - v;

                                    double maxLng = AppConfiguration.get().lng + v;
                                    double minLng = AppConfiguration.get().lng - v;
                                    // The longitude range is written against the column "log".
                                    // Example result: " AND lat>=39.99101 AND lat<=40.00899 AND
                                    // log>=... AND totalLike>=3 AND totalLike<=8".
                                    options = " AND " + "lat" + ">=" + minLat + " AND " + "lat" + "<=" + maxLat
                                            + " AND " + "log" + ">=" + minLng + " AND " + "log" + "<=" + maxLng
                                            + " AND totalLike" + ">=" + minSat + " AND totalLike" + "<=" + maxSat;
                                } else {
                                    options = " AND totalLike" + ">=" + minSat + " AND totalLike" + "<=" + maxSat;
                                }
                                // The command is ":@@", then the event's action URL, then the
                                // options clauses appended directly.
                                commend = ":@@" + actionUrl + options;
                            } else {
                                String options;
                                if (distance > 0) {
                                    double v = distance / 30.9 / 3600.0;
                                    double maxLat = AppConfiguration.get().lat + v;
                                    double minLat = AppConfiguration.get().lat - v;

                                    double maxLng = AppConfiguration.get().lng + v;
                                    double minLng = AppConfiguration.get().lng - v;
                                    options = " AND " + "inviteFlag" + "=" + collegeType + " AND " + "lat" + ">=" + minLat + " AND " + "lat" + "<=" + maxLat
                                            + " AND " + "log" + ">=" + minLng + " AND " + "log" + "<=" + maxLng
                                            + " AND totalLike" + ">=" + minSat + " AND totalLike" + "<=" + maxSat;
                                } else {
                                    options = " AND " + "inviteFlag" + "=" + collegeType + " AND totalLike" + ">=" + minSat + " AND totalLike" + "<=" + maxSat;
                                }

                                commend = ":@@" + actionUrl + options;

                            }
                        }
                    }
                    // Passes ":" for an unfiltered query, and 12 and force in the same positions
                    // that loadMore uses.
                    EventProxy.getInstance().command(event.getId(), isFilter ? commend : ":", null, null, null, 12, force, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1 && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Filtered results replace the lists, while unfiltered
                                        // results are appended. Pull-to-refresh clears the lists
                                        // itself before calling in, so it also starts from empty.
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
                                        // The like button reflects the first card. It is pressed
                                        // and disabled only when that card's id is cached as a
                                        // favourite and is greater than zero.
                                        if (mData.size() > 0) {
                                            if (CacheMap.hasFavItemId(getActivity(), mData.get(0).getId())) {
                                                if (mData.get(0).getId()>0L) {
                                                    rightBtn.setImageResource(R.mipmap.like_college_pressed);
                                                    rightBtn.setEnabled(false);
                                                } else {
                                                    rightBtn.setImageResource(R.mipmap.college_like_icon);
                                                    rightBtn.setEnabled(true);
                                                }

                                            } else {
                                                rightBtn.setImageResource(R.mipmap.college_like_icon);
                                                rightBtn.setEnabled(true);
                                            }
                                        } else {
                                            // With no matching data, the dialog offers a reload
                                            // with the filter off. Ok calls refreshView(true,
                                            // false) but leaves the isFilter field set, so later
                                            // pull refreshes and loadMore keep using the filter.
                                            AlertDialog ad = new AlertDialog.Builder(getActivity(),R.style.GarmerenDialog).setTitle("Tip").setMessage("Sorry , No qualified data , Do you need to refresh all the data?").setIcon(R.mipmap.shame).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    refreshView(true, false);
                                                }
                                            }).create();
                                            // Touching outside does not close the dialog, so the
                                            // user has to choose one of the two buttons.
                                            ad.setCanceledOnTouchOutside(false);
                                            ad.show();

                                        }
                                    }
                                });
                            } else if (getActivity() != null) {
                                // The query failed, so only the refresh spinner is stopped and the
                                // lists keep their contents.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshPullDownView.setRefreshing(false);
                                    }
                                });
                            }
                        }
                    });
                } else if (getActivity() != null) {//error code
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshPullDownView.setRefreshing(false);
                            if ("99".equals(error)) {
                                errorLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Called from a network callback, so the toggle bar update is posted to the UI thread.
     */
    private void comfigJfy() {
        if(getActivity()!=null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    jfyToggleBar.setData(mEvent);

                }
            });
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Releases the ads and ends the bus registration made in onCreate.
     */
    @Override
    public void onDestroy() {
        if (adsProxy != null) {
            adsProxy.destroy();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Fetches the next page. It passes the adapter's last item time and next page as paging
     * arguments and always forces the request. The filter string is built exactly as in
     * refreshView, but from mEvent and eventId. A non-empty page replaces mData, so the adapter
     * gets a fresh stack, while pageData keeps accumulating.
     */
    public void loadMore(final boolean isFilter) {
        String commend = "";
        // Because of short-circuiting, mEvent is read only for a filtered request.
        if (isFilter && mEvent.hasTransferInfo("dynActurl")) {
            String actionUrl = mEvent.ActionUrl;

            if (collegeType == 0) {
                String options;
                if (distance > 0) {
                    double v = distance / 30.9 / 3600.0;

                    double maxLat = AppConfiguration.get().lat + v;
                    double minLat = AppConfiguration.get().lat - v;

                    double maxLng = AppConfiguration.get().lng + v;
                    double minLng = AppConfiguration.get().lng - v;
                    options = " AND " + "lat" + ">=" + minLat + " AND " + "lat" + "<=" + maxLat
                            + " AND " + "log" + ">=" + minLng + " AND " + "log" + "<=" + maxLng
                            + " AND totalLike" + ">=" + minSat + " AND totalLike" + "<=" + maxSat;
                } else {
                    options = " AND totalLike" + ">=" + minSat + " AND totalLike" + "<=" + maxSat;
                }
                commend = ":@@" + actionUrl + options;
            } else {
                String options;
                if (distance > 0) {
                    double v = distance / 30.9 / 3600.0;
                    double maxLat = AppConfiguration.get().lat + v;
                    double minLat = AppConfiguration.get().lat - v;

                    double maxLng = AppConfiguration.get().lng + v;
                    double minLng = AppConfiguration.get().lng - v;
                    options = " AND " + "inviteFlag" + "=" + collegeType + " AND " + "lat" + ">=" + minLat + " AND " + "lat" + "<=" + maxLat
                            + " AND " + "log" + ">=" + minLng + " AND " + "log" + "<=" + maxLng
                            + " AND totalLike" + ">=" + minSat + " AND totalLike" + "<=" + maxSat;
                } else {
                    options = " AND " + "inviteFlag" + "=" + collegeType + " AND totalLike" + ">=" + minSat + " AND totalLike" + "<=" + maxSat;
                }

                commend = ":@@" + actionUrl + options;

            }
        }
        EventProxy.getInstance().command(eventId, isFilter ? commend : ":", null, listAdapter.getLastItemTime(), listAdapter.getNextDataPage(), 12, true, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() != null) {
                    // post runs the block on the main thread, so the list changes below happen
                    // there.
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
                                        // get(0) cannot fail here because the enclosing branch
                                        // requires a non-empty events list.
                                        if (CacheMap.hasFavItemId(getActivity(), mData.get(0).getId())) {
                                            if (mData.get(0).getId() > 0L) {
                                                rightBtn.setImageResource(R.mipmap.like_college_pressed);
                                                rightBtn.setEnabled(false);
                                            } else {
                                                rightBtn.setImageResource(R.mipmap.college_like_icon);
                                                rightBtn.setEnabled(true);
                                            }

                                        } else {
                                            rightBtn.setImageResource(R.mipmap.college_like_icon);
                                            rightBtn.setEnabled(true);
                                        }
                                    }
                                });
                            } else {
//没有数据了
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
     * Shows each ad container and inserts ads of type 2 when mEvent enables it, and hides it
     * otherwise. It runs from refreshView's success path, after that path has checked that
     * getActivity is non-null.
     */
    private void configAds() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mEvent.isTopAdsVisible()) {
                    topAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(getActivity(), topAdsContainer, 2);
                } else {
                    topAdsContainer.setVisibility(View.GONE);

                }
                if (mEvent.isBottomAdsVisible()) {
                    bottomAdsContainer.setVisibility(View.VISIBLE);
                    adsProxy.insertAds(getActivity(), bottomAdsContainer, 2);
                } else {
                    bottomAdsContainer.setVisibility(View.GONE);

                }
            }
        });
    }

    /**
     * to initial the info
     */
    private void initInfo(Bundle savedInstanceState) {
        // Swiped cards are animated out over 500 ms.
        listView.setItemAnimator(new CardItemAnimator());
        listView.getItemAnimator().setRemoveDuration(500);

        // The adapter receives the same list objects as this fragment, not copies of them.
        listAdapter = new CollegeEventAdapter(mData, pageData, getActivity(), savedInstanceState);
        // The adapter's type flag is true in landscape; screenChanged updates it again.
        listAdapter.setType(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        listView.setAdapter(listAdapter);

        // The touch callback also shares mData, alongside the adapter.
        cardCallback = new CardItemTouchHelperCallback<>(listView.getAdapter(), mData);
        cardCallback.setOnSwipedListener(new OnSwipeListener<Event>() {

            @Override
            public void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction) {
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, Event o, int direction) {
                // Looks at the card after the swiped one. With three cards, swiping index 0 checks
                // index 1, and swiping the last card changes nothing. If the card is not found,
                // indexOf returns -1 and index 0 is checked.
                if (mData.indexOf(o) + 1 < mData.size()) {
                    if (CacheMap.hasFavItemId(getContext(), mData.get(mData.indexOf(o) + 1).getId()) && mData.get(mData.indexOf(o) + 1).getId()>0) {
                        rightBtn.setImageResource(R.mipmap.like_college_pressed);
                        rightBtn.setEnabled(false);
                    } else {
                        rightBtn.setImageResource(R.mipmap.college_like_icon);
                        rightBtn.setEnabled(true);
                    }
                }
            }

            @Override
            public void onSwipedClear() {
                loadMore(isFilter);
            }
        });
        // CardLayoutManager is given the helper, and the helper is attached after the layout
        // manager is set on the list.
        ItemTouchHelper touchHelper = new ItemTouchHelper(cardCallback);
        final CardLayoutManager cardLayoutManager = new CardLayoutManager(listView, touchHelper);
        listView.setLayoutManager(cardLayoutManager);

        touchHelper.attachToRecyclerView(listView);
        // A long press writes the QR bitmap to picture/qrcode.jpg, replacing any earlier file. It
        // then loads the user's own profile and shares the app link with that file path as the
        // image. Returning false leaves the long click unconsumed.
        ivQrCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
                    File root = FileUtil.getDirectory("picture");
                    root.mkdirs();
                    final File file = new File(root, "qrcode.jpg");
                    FileUtil.saveBitmap(qrCodeBitmap, file);

                    UserProxy.getInstance().getProfile(AppConfiguration.get().ACCOUNT_ID, new EventCallback() {
                        @Override
                        public void callback(final Event event) {
                            final FragmentActivity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1) {
                                        final ShareEntry entry = new ShareEntry(5, event.getAccountName() + " share " + activity.getResources().getString(R.string.app_name) + " with you",
                                                !(android.text.TextUtils.isEmpty((event.getAccountName()))) ? event.getContent() : event.getContent(), "http://app.qrshare.example/conf/" + AppConfiguration.get().APP + ".html", "", event.getAccountName(), file.getAbsolutePath());
                                        ShareHelper.sendShare(activity, entry);

                                    }
                                }
                            });

                        }
                    });

                }

                return false;
            }
        });

        // Both lists are cleared first, so the forced reload does not append to the cards already
        // shown.
        refreshPullDownView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mData.clear();
                pageData.clear();
                refreshView(true, isFilter);
            }
        });

        // The launcher icon is compressed to PNG bytes and decoded again. The result is the last
        // argument to createQRCode, and the code is drawn 200 dp square, converted to pixels.
        Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.ic_launcher);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
        qrCodeBitmap = EncodingUtils.createQRCode("http://app.qrshare.example/conf/" + AppConfiguration.get().APP + ".html", Util.dip2px(getContext(), 200), Util.dip2px(getContext(), 200), bitmap);
        if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
            // The bitmap is set through imageHandler rather than directly on the view.
            imageHandler.sendEmptyMessage(0);
        }
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that creates the fragment.
     * handleMessage ignores what the message contains.
     */
    private Handler imageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            ivQrCode.setImageBitmap(qrCodeBitmap);
        }
    };

    /**
     * Called only when the activity handles configuration changes itself. It refills the stack
     * from the adapter's own data and switches the layout type.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        data.clear();
        screenChanged(newConfig);
    }

    /**
     * Copies the adapter's data into data, empties both shared lists and signals removal of every
     * item. It then refills both lists from the copy, updates the type flag and notifies a full
     * change.
     */
    private void screenChanged(Configuration newConfig) {
        data.addAll(listAdapter.getData());
        mData.clear();
        pageData.clear();
        listAdapter.notifyItemRangeRemoved(0, listAdapter.getItemCount());
        mData.addAll(data);
        pageData.addAll(data);
        listAdapter.setType(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        listAdapter.notifyDataSetChanged();
    }

    private ImageView rightBtn;
    /**
     * The filter state below is set only by whenDataNeedFilter and used when building the query in
     * refreshView and loadMore.
     */
    private float distance;
    private int collegeType;
    private int maxSat;
    private int minSat;
    /**
     * Stays false until the first saved filter arrives, and nothing in this class sets it back to
     * false.
     */
    private boolean isFilter = false;

    /**
     * Otto delivers FilterCollegeRefresh here. Only events with isSave set are applied, and each
     * one triggers a forced, filtered reload.
     */
    @Subscribe
    public void whenDataNeedFilter(FilterCollegeRefresh ev) {
        if (ev.isSave) {
            distance = ev.distance;
            collegeType = ev.collegeType;
            minSat = ev.minSat;
            maxSat = ev.maxSat;
            isFilter = true;
            refreshView(true, isFilter);
        }

    }
}
