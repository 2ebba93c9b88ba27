/*
 * Shows one channel as a scrolling RecyclerView list. It loads the channel's Event by sectionId
 * and lets that event's transfer-info keys choose the column count, the layout manager, the header
 * panels (search, form, autoplay, map or cover pager, description, category menus, side menus,
 * ads) and the request that fills the list. refreshView is the entry point: it fetches the tab
 * event first when only a tab id is known, then fetches the section event, and each config method
 * builds a header view and attaches it to the one shared MainListAdapter, mostly inside
 * runOnUiThread. Content comes from EventProxy.command: configContent and loadTag replace the
 * list, and loadMore appends the next page when scrolling nears the end, with isLoadMore blocking
 * overlapping requests. Bus subscriptions are registered in onCreate and removed in onDestroy, and
 * they refresh or edit the list when entries, rooms, chats or categories change elsewhere.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ContentListActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.activities.VerifyCenterActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.events.ChangedRecommendEvent;
import com.garmeren.android.events.ChatChangedEvent;
import com.garmeren.android.events.DeleteRoomEvent;
import com.garmeren.android.events.NewRoomEvent;
import com.garmeren.android.events.RefreshChatItemListEvent;
import com.garmeren.android.events.UpdateRoomEvent;
import com.garmeren.android.events.broadcast.EntryChangedEvent;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.fragments.helper.TimelineBottomBarHelper;
import com.garmeren.android.fragments.helper.TimelineSearchOptionBarHelper;
import com.garmeren.android.fragments.split.SelectCateroyEvent;
import com.garmeren.android.fragments.split.SetCategoryEntriesEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;
import com.garmeren.android.utils.CustomizeFactory;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.EventMenuPopup;
import com.garmeren.android.view.IndexSliderBar;
import com.garmeren.android.view.TopViewPager;
import com.garmeren.android.view.timeline.AutoplayView;
import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.view.timeline.ChannelDescriptionView;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.view.timeline.Form60View;
import com.garmeren.android.view.timeline.JfyToggleBar;
import com.garmeren.android.view.timeline.MapTopView;
import com.garmeren.android.view.timeline.SearchView;
import com.garmeren.android.widget.AdvancedWebView;
import com.garmeren.android.widget.KMenuView;
import com.garmeren.module.zorro.event.ZorroEvent;
import com.squareup.otto.Subscribe;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class SectionFragment extends Fragment implements EventFragment, ChatIdsFragment, ADSViewController {
    private final static String TAG = SectionFragment.class.getSimpleName();

    /**
     * Kept from onCreate so configMap can pass it to MapTopView when the map header is first
     * built.
     */
    private Bundle savedInstanceState;
    private Event jMenuEvent;
    /**
     * Id of the channel event this fragment shows, read from SECTION_EVENT_ID; used for the event
     * fetch, every content command and the bus filters.
     */
    public Long sectionId;
    /**
     * Read with getLong, so it is 0 rather than null when no TAB_EVENT_ID was given; refreshView
     * treats only a value above 0 as a tab to load.
     */
    public Long tabId;
    /**
     * Parent tab event, either set directly by a getInstance overload or fetched by loadTab;
     * refreshView reads its kMenu, kMenu2, kMenuTitle, kMenuTitle2 and Address when the section
     * event lacks them.
     */
    public Event tabEvent;
    public Long tabEventId;
    /**
     * Starts as the CATEGORY_EVENT_ID argument (0 when absent); refreshView overwrites it from the
     * kMenu keys, and a value above 0 makes configKMenu build the first category menu.
     */
    public Long categoryId;
    /**
     * Id for the second category menu; starts at 0, may be set from the kMenu2 keys, and can
     * become null in refreshView when the tab event has no usable kMenu2.
     */
    public Long categoryId2 = 0L;
    /**
     * Passed unchanged into the content, tag and paging commands.
     */
    public String geocode;
    public String topInfo;
    /**
     * Current content command; loadTag keeps it prefixed with ":", and configContent and loadMore
     * fall back to the event's iCMD or ":" when it is empty or just ":".
     */
    public String command;
    private JfyToggleBar jfyToggleBar;
    private SwipeRefreshLayout refreshLayout;
    private View errorLayout;
    private View errorBtn;
    private RecyclerView listView;
    private TopViewPager topViewPager;
    private KMenuView kMenuView;
    private KMenuView kMenuView2;
    private AutoplayView autoplay;
    private SearchView searchView;
    private MainListAdapter listAdapter;
    public Event sectionEvent;
    private IndexSliderBar indexBar;
    private View optionMenuBtn;
    /**
     * Base column count; the list span is column + orientWeight, except for contacts and team
     * channels, where setLayoutColumn uses column alone.
     */
    int column = 1;
    /**
     * Extra columns used in landscape: offsetWeight when not single-line, otherwise 0; always 0 in
     * portrait and for timeline channels.
     */
    int orientWeight = 0;
    /**
     * Value of the Style transfer info once it parses as an integer; stays -1, and the adapter is
     * not told, until then.
     */
    int style = -1;
    /**
     * Multiplier for the landscape extra column; it only affects onCreate when set before the
     * fragment is created, and later changes apply on the next configuration change.
     */
    int offsetWeight = 1;
    /**
     * Column count for the first category menu, taken from kMenuColumn or kMenuChannelColumn and
     * reset to 1 when neither key exists.
     */
    int kMenuColumn = 1;
    private FootView footView;
    /**
     * Copied from each ZorroEvent; when it is 1 and the app name check passes, onDestroy
     * unregisters the adapter's holder.
     */
    int flag = 0;
    /**
     * True while a paged request is in flight; the scroll listeners skip loadMore while it is set,
     * and every callback branch of loadMore and loadTag clears it.
     */
    private boolean isLoadMore = false;
    /**
     * Set by whenEntryChanged so the refresh waits until the next onResume; refreshView clears it
     * as soon as the section request is sent.
     */
    private boolean needRefresh = false;
    /**
     * From the SINGLE_LINE argument and forced true for timeline channels; while true, landscape
     * adds no extra column.
     */
    private boolean mSingleLine = false;
    private MapTopView mapTopView;
    /**
     * Package prefix read from the manifest meta-data; configKMenu and configKMenu2 build custom
     * menu class names from it, and the adapter receives it as well.
     */
    private String customizeStylePackage;
    private Form60View form60View;
    private AdsProxy adsProxy;
    private LinearLayout topAdsContainer;
    private LinearLayout bottomAdsContainer;
    /**
     * True by default; setAdsVisible changes it, and both configAds and whenSetListData check it
     * before doing anything.
     */
    private boolean isADSVisible = true;
    private IjkVideoView mVideoView;
    private TabFragment.OnTabEventLoaded onTabEventLoadedListener;
    private ChannelDescriptionView channelDescriptionView;
    /**
     * When true, configContent posts a SetCategoryEntriesEvent with the loaded entries so another
     * view can reuse them.
     */
    private boolean shouldNotifyContentList = false;
    /**
     * Created once by setIndexSlideBar and reused on later calls, so the sticky-header decoration
     * and its adapter observer are added only once.
     */
    private StickyRecyclerHeadersDecoration headersDecor;

    /**
     * Builds a fragment for a channel with an optional top-info string and category id; null
     * values are simply left out of the bundle, so onCreate reads null for TOP_INFO and 0 for
     * CATEGORY_EVENT_ID. sectionId must be non-null because putLong unboxes it.
     */
    public static SectionFragment getInstance(Long sectionId, String topInfo, Integer categoryId) {
        SectionFragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionId);
        if (topInfo != null)
            args.putString("TOP_INFO", topInfo);
        if (categoryId != null) {
            args.putLong("CATEGORY_EVENT_ID", categoryId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the tab event on the instance and its id in the arguments. Only the id survives
     * recreation, so a recreated fragment sees a tab id above 0 with a null tabEvent and
     * refreshView fetches the tab through loadTab.
     */
    public static SectionFragment getInstance(Long sectionId, Event tabEvent) {
        SectionFragment fragment = new SectionFragment();
        fragment.tabEvent = tabEvent;
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionId);
        if (tabEvent != null) {
            args.putLong("TAB_EVENT_ID", tabEvent.ID);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the tab overload but also passes an initial content command, which configContent
     * uses unless it is empty or just ":".
     */
    public static SectionFragment getInstance(Long sectionId, String command, Event tabEvent) {
        SectionFragment fragment = new SectionFragment();
        fragment.tabEvent = tabEvent;
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionId);
        if (command != null)
            args.putString("COMMAND", command);
        if (tabEvent != null) {
            args.putLong("TAB_EVENT_ID", tabEvent.ID);
        }
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Channel fragment with an optional geocode and command and no tab, so tabId reads as 0 in
     * onCreate and no tab fetch happens.
     */
    public static SectionFragment getInstance(Long sectionId, String geocode, String command) {
        SectionFragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        args.putLong("SECTION_EVENT_ID", sectionId);
        if (geocode != null)
            args.putString("GEOCODE", geocode);
        if (command != null)
            args.putString("COMMAND", command);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null until the first successful section fetch in refreshView.
     */
    @Override
    public Event getCurrentEvent() {
        return sectionEvent;
    }

    /**
     * Has to be called before onCreate to affect the first orientWeight; otherwise it only takes
     * effect on the next configuration change.
     */
    public void setOffsetWeight(int offsetWeight) {
        this.offsetWeight = offsetWeight;
    }

    /**
     * Must be set before the content callback runs for the SetCategoryEntriesEvent to be posted.
     */
    public void setShouldNotifyContentList(boolean shouldNotifyContentList) {
        this.shouldNotifyContentList = shouldNotifyContentList;
    }

    /**
     * Reads every argument, computes the starting orientWeight, registers on the bus and creates
     * the ads proxy. Missing long arguments read as 0, so tabId and categoryId are never null
     * here. Example: landscape, not single-line, offsetWeight 2 gives orientWeight 2 and the span
     * becomes column + 2.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Empty or missing meta-data makes only custom kMenu styles (above 100) unusable; the
        // default CategoryView path does not read it.
        customizeStylePackage = SystemUtil.getApplicationMetaData(getContext(), "customize_package");
        Bundle bundle = getArguments();
        sectionId = bundle.getLong("SECTION_EVENT_ID");
        tabId = bundle.getLong("TAB_EVENT_ID");
        topInfo = bundle.getString("TOP_INFO");
        categoryId = bundle.getLong("CATEGORY_EVENT_ID");
        geocode = bundle.getString("GEOCODE");
        command = bundle.getString("COMMAND");
        mSingleLine = bundle.getBoolean("SINGLE_LINE");
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && (sectionId.longValue() != Event.EVENT_CHAT || sectionId.longValue() != Event.EVENT_CHAT)) {
            orientWeight = mSingleLine ? 0 : 1 * offsetWeight;
        } else {
            orientWeight = 0;
        }
        // Stored rather than used here because the map header is only built later, after the
        // section event loads.
        this.savedInstanceState = savedInstanceState;
        // Paired with the unregister in onDestroy; subscriber methods can be called from here on,
        // before any views exist.
        EventBus.getBus().register(this);
        adsProxy = new AdsProxy();
    }

    /**
     * Undoes what onCreate and the config methods set up: bus registration, map view, ads and
     * bottom bar helper, then calls super last.
     */
    @Override
    public void onDestroy() {
        EventBus.getBus().unregister(this);
        if (mapTopView != null) {
            mapTopView.onDestroy();
        }
        if (adsProxy != null) {
            adsProxy.destroy();
            adsProxy = null;
        }
        // The adapter holder is unregistered only after a ZorroEvent with flag 1 was received and
        // the configured app name ends with the literal checked here.
        if ("livezorro".endsWith(AppConfiguration.get().APP) && flag == 1) {
            listAdapter.getHolder().unregister();
        }

        if (bottomBarHelper != null) {
            bottomBarHelper.onDestroy();
        }

        super.onDestroy();
    }

    /**
     * Forwards resume to the map and autoplay headers and runs a refresh that whenEntryChanged
     * deferred while the fragment was in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mapTopView != null) {
            mapTopView.onResume();
        }
        if (autoplay != null) {
            autoplay.onResume();
        }
        if (needRefresh) {
            refreshView(true);
        }

        if (bottomBarHelper != null) {
            bottomBarHelper.onResume();
        }
    }

    /**
     * MapTopView and the bottom bar helper receive the fragment's pause along with its other
     * lifecycle calls.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapTopView != null) {
            mapTopView.onPause();
        }

        if (bottomBarHelper != null) {
            bottomBarHelper.onPause();
        }
    }

    /**
     * Passed on so the map header can react to low memory as well.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapTopView != null) {
            mapTopView.onLowMemory();
        }
    }

    /**
     * Lets the map header add its own state to the fragment's saved bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapTopView != null) {
            mapTopView.onSaveInstanceState(outState);
        }
    }

    /**
     * Marks the list for refresh rather than reloading at once; the reload happens on the next
     * onResume. A match on this channel's id counts, and so does any change when this channel is
     * the profile channel. Nothing happens before the section event has loaded.
     */
    @Subscribe
    public void whenEntryChanged(EntryChangedEvent ev) {
        if (sectionEvent == null) {
            return;
        }
        if (ev.eventId.longValue() == sectionEvent.ID.longValue()) {
            needRefresh = true;
        } else if ((sectionEvent.getId().longValue() == AppConfiguration.get().PROFILE_ID.longValue())) {
            needRefresh = true;
        }
    }

    /**
     * Reloads only when this fragment shows the chat channel.
     */
    @Subscribe
    public void whenRoomUpdate(UpdateRoomEvent ev) {
        if (sectionEvent != null && sectionEvent.ID == Event.EVENT_CHAT) {
            refreshView(true);
        }
    }

    /**
     * Same rule as room updates: only the chat channel reloads on room deletion.
     */
    @Subscribe
    public void whenRoomDelete(DeleteRoomEvent ev) {
        if (sectionEvent != null && sectionEvent.ID == Event.EVENT_CHAT) {
            refreshView(true);
        }
    }

    /**
     * Reloads when the new room belongs to the channel this fragment shows.
     */
    @Subscribe
    public void whenNewRoom(NewRoomEvent ev) {
        if (ev.channelId == sectionId) {
            refreshView(true);
        }
    }

    /**
     * The profile channel reloads whenever a recommendation changes.
     */
    @Subscribe
    public void whenRecommendChanged(ChangedRecommendEvent ev) {
        if (sectionEvent != null && sectionEvent.ID.longValue() == AppConfiguration.get().PROFILE_ID.longValue()) {
            refreshView(true);
        }
    }


    /**
     * Forwards the category choice to the adapter only when it targets this channel; ignored until
     * both the section event and the adapter exist.
     */
    @Subscribe
    public void whenSelectCategory(SelectCateroyEvent ev) {
        if (sectionEvent != null && listAdapter != null) {
            if (ev.relativeChannelId.longValue() == sectionEvent.ID.longValue()) {
                listAdapter.selectCategory(ev.category);
            }
        }
    }

    /**
     * When ads are visible and the chosen category is a Like of one of the four listed Type codes
     * whose AccountID equals the negated OriginalID, requests that like with ":+" and reports
     * success or failure in a Snackbar. Any other data is ignored.
     */
    @Subscribe
    public void whenSetListData(SetListDataEvent ev) {
        if (ev.relativeChannelId.longValue() == sectionId.longValue()) {
            if (isADSVisible && ev.category != null && ev.category instanceof Like) {
                Like like = (Like) ev.category;
                if (like.Type == 65 || like.Type == 64 || like.Type == 68 || like.Type == 69) {
                    if (like.AccountID.longValue() == -like.OriginalID.longValue()) {
                        LikeProxy.getInstance().getLike(sectionId, like.ID, ":+", true, new LikeCallback() {
                            @Override
                            public void callback(Like object) {
                                if (getActivity() != null) {
                                    // ret is the callback's result field; 1 is the success value
                                    // throughout this class.
                                    if (ret == 1) {
                                        Snackbar.make(listView, "You have subscribed this topic.", Snackbar.LENGTH_SHORT).show();
                                    } else {
                                        Snackbar.make(listView, R.string.tip_operation_failed, Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Switches the embedded video view to the event's stream. Playback already running is stopped
     * and released first, the native player libraries are loaded, the path is set, and then the
     * view either starts or stops according to isPlay. A broadcast with action "sendBroad"
     * announces the new URL, or the fixed value "name" when playback stops.
     */
    @Subscribe
    public void playzorrolive(ZorroEvent event) {
        flag = event.flag;
        if (mVideoView.isPlaying()) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
        }
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        mVideoView.setVideoPath(event.url);
        // Returning true reports every player error as handled, so errors get no further
        // processing here.
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                return true;
            }
        });
        Intent mIntent = new Intent();
        mIntent.setAction("sendBroad");
        // Standard flag that lets receivers in stopped packages get the broadcast too.
        mIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if (event.isPlay) {
            mVideoView.setIjkPlayer();
            mVideoView.start();
            mIntent.putExtra("name", event.url);
        } else {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mIntent.putExtra("name", "name");
        }
        getActivity().sendBroadcast(mIntent);
    }


    /**
     * Any chat-list refresh request reloads the whole section, whatever channel it names.
     */
    @Subscribe
    public void RefreshChatItem(RefreshChatItemListEvent event) {
        refreshView(true);
    }

    /**
     * Type 1 removes the matching chat from the adapter's list in place, and type 2 reloads the
     * section; any other type is ignored. Only the first chat with the same ID is removed.
     */
    @Subscribe
    public void whenChatChanged(ChatChangedEvent ev) {
        if (ev.type == 1) {//only run for delete
            if (listAdapter.list == null || listAdapter.list.size() <= 0) {
                return;
            }

            // Iterator.remove is used so the list can be edited during the walk without a
            // ConcurrentModificationException.
            Iterator<Entry> it = listAdapter.list.iterator();
            while (it.hasNext()) {
                Entry entry = it.next();
                if (entry instanceof Chat) {
                    Chat chat = (Chat) entry;
                    if (chat.ID.longValue() == ev.chat.ID.longValue()) {
                        it.remove();
                        listAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }else if(ev.type == 2){
            refreshView(true);
        }
    }

    /**
     * Recomputes the column weight for the new orientation, redraws the width-dependent headers,
     * resets the span count and pushes a new tile width to the adapter. Timeline channels stay at
     * one column. Example: screen width 1080, column 2, orientWeight 1 gives a tile width of 360.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A timeline channel ignores orientation and is pinned to a single column.
        if (sectionEvent != null && sectionEvent.hasTransferInfo("timeline")) {
            column = 1;
            orientWeight = 0;
            mSingleLine = true;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientWeight = mSingleLine ? 0 : 1 * offsetWeight;
        } else {
            orientWeight = 0;
        }
        if (topViewPager != null) {
            topViewPager.redraw();
        }
        if (kMenuView != null) {
            kMenuView.redraw();
        }
        if (kMenuView2 != null) {
            kMenuView2.redraw();
        }
        // Runs after orientWeight is updated, because the new span count is read from it.
        setLayoutColumn();
        // Divides by the full span even for a grid manager, while refreshView gives a grid manager
        // the whole screen width.
        tileWidth = SystemUtil.getScreenWidth(getActivity()) / (column + orientWeight);
        listAdapter.setTileWidth(tileWidth);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Created in onCreateView and handed the section event in configLayoutManager; it also
     * receives lifecycle and activity results.
     */
    private TimelineBottomBarHelper bottomBarHelper;
    private TimelineSearchOptionBarHelper searchOptionBarHelper;

    /**
     * Current layout manager, replaced on each configLayoutManager call; setLayoutColumn and the
     * scroll listeners read it.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Remembered so the next configure call can remove the previous listener before adding a new
     * one, keeping only one loadMore trigger on the list.
     */
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Tile width last given to the adapter; set in refreshView and in onConfigurationChanged.
     */
    int tileWidth;

    /**
     * Inflates the layout, wires the toggle bar, option button, error button, pull-to-refresh and
     * helpers, and creates the adapter with its footer. No data is loaded here; onViewCreated
     * starts the first refreshView. The layout manager and adapter are attached to the list only
     * later, in configLayoutManager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_section, parent, false);

        jfyToggleBar = (JfyToggleBar) contentView.findViewById(R.id.jfy_toggle_bar);
        jfyToggleBar.initView();
        // A tag picked in the toggle bar reloads the list with that tag as the command.
        jfyToggleBar.setCallback(new JfyToggleBar.Callback() {
            @Override
            public void callback(String tag) {
                loadTag(tag);
            }
        });

        topAdsContainer = (LinearLayout) contentView.findViewById(R.id.top_ads_container);
        bottomAdsContainer = (LinearLayout) contentView.findViewById(R.id.bottom_ads_container);

        // Video view driven by playzorrolive; that handler expects this view to exist already.
        mVideoView = (IjkVideoView) contentView.findViewById(R.id.zorro_videoView);

        // The option button starts hidden and becomes visible in configLayoutManager only when the
        // channel belongs to the logged-in account.
        optionMenuBtn = contentView.findViewById(R.id.option_menu_btn);
        optionMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new EventMenuPopup(getActivity(), sectionEvent).popupMenu();
            }
        });

        // Lets the option button be dragged; a long press does not count as a click
        optionMenuBtn.setOnTouchListener(new View.OnTouchListener() {
            float mStartX, mStartY;
            long mStartTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down records the raw start point and time, and each move shifts the view by the
                // raw delta since the last event. On release, a touch held over 200 ms returns
                // true so the click listener does not fire; a shorter one returns false and opens
                // the menu. Example: a press released after 150 ms opens the popup.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();
                        mStartTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Deltas are truncated to whole pixels on each event, and the start point
                        // is reset after each move, so every move applies only the change since
                        // the previous one.
                        float l = v.getLeft() + (int) (event.getRawX() - mStartX);
                        float t = v.getTop() + (int) (event.getRawY() - mStartY);
                        float r = v.getRight() + (int) (event.getRawX() - mStartX);
                        float b = v.getBottom() + (int) (event.getRawY() - mStartY);
                        v.layout((int) l, (int) t, (int) r, (int) b);
                        mStartX = event.getRawX();
                        mStartY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - mStartTime > 200) {
                            return true;
                        }
                }
                return false;
            }
        });

        // Shown by refreshView only when the section fetch fails with error "99"; the
        // pull-to-refresh list is hidden at the same time.
        errorLayout = contentView.findViewById(R.id.error_layout);
        errorBtn = contentView.findViewById(R.id.error_btn);
        // Logs the user out locally; outside MainActivity the hosting activity is also finished.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.logoutLocal(getActivity());
                if (!(getActivity() instanceof MainActivity)) {
                    getActivity().finish();
                }
            }
        });
        listView = (RecyclerView) contentView.findViewById(R.id.list_view);
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.refresh_pull_down_view);
        // Pull-to-refresh reloads the section and its content; the spinner is stopped by the
        // content or comment callbacks, or by the failure branch of refreshView.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshView(true);
            }
        });
        // Single adapter for this fragment's life; the config methods later attach header objects
        // (search, map, top, kMenu, description and others) to it.
        listAdapter = new MainListAdapter(getActivity());
        listAdapter.setCustomizeStylePackage(customizeStylePackage);
        footView = new FootView(getContext());
        footView.getContentView();
        // The footer's view goes into the adapter's foot slot so loadMore and loadTag can show
        // loading states through footView.
        listAdapter.footObject.contentView = footView.getContentView();
        // The contacts channel never pages, so its footer stays hidden.
        if (sectionId == Event.EVENT_CONTACT) {
            footView.getContentView().setVisibility(View.GONE);
        }

        // Bottom bar helper with no overrides in its click listener; it shares the list and the
        // web container from this layout.
        bottomBarHelper = new TimelineBottomBarHelper(getActivity(), contentView.findViewById(R.id.timeline_bottom_layout)
                , listView, (AdvancedWebView) contentView.findViewById(R.id.web_container), new TimelineBottomBarHelper.OnBottomClickListener() {
        });

        // A search from the option bar reloads the list through loadTag with the filter and the
        // extra name/value parameters.
        searchOptionBarHelper = new TimelineSearchOptionBarHelper(getActivity(), contentView.findViewById(R.id.search_option_bar)
                , new TimelineSearchOptionBarHelper.OnSearchClickListener() {
            @Override
            public void doSearch(String filter, List<NameValue> nvList) {
                SectionFragment.this.loadTag(filter, nvList);
            }
        });

        return contentView;
    }

    /**
     * Must run after sectionEvent is set, since every step reads it. It runs on the UI thread: the
     * helpers receive the event, the option button is shown for the owner, then a grid manager is
     * chosen for contacts, team channels and Style "34", and a staggered manager for everything
     * else. Finally the manager and the adapter are attached to the list.
     */
    public void configLayoutManager() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bottomBarHelper.setEvent(sectionEvent);
                searchOptionBarHelper.setEvent(sectionEvent);
                if (sectionEvent.AccountID.longValue() == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                    optionMenuBtn.setVisibility(View.VISIBLE);
                }
                if (sectionId != Event.EVENT_CONTACT && !sectionEvent.isTeam()
                        && !(sectionEvent.hasTransferInfo("Style") && "34".equals(sectionEvent.getTransferInfo("Style")))) {
                    configFlowLayoutManager();
                } else {
                    configGridLayoutManager();
                }
                listView.setLayoutManager(mLayoutManager);
                listView.setAdapter(listAdapter);
            }
        });
    }

    /**
     * Builds a grid manager with column + orientWeight spans and swaps in a scroll listener that
     * pages when the last item comes into view while scrolling down. Example: 30 items and last
     * visible position 29 trigger loadMore. Contacts and team channels never page. This path also
     * installs the sticky headers and the letter index bar.
     */
    public void configGridLayoutManager() {
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), column + orientWeight);
        if (scrollListener != null) {
            listView.removeOnScrollListener(scrollListener);
        }
        listView.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (sectionEvent.ID != Event.EVENT_CONTACT && !sectionEvent.isTeam()) {
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // mLayoutManager is this same grid manager once the method finishes, so the
                    // item count matches the positions checked.
                    int totalItemCount = mLayoutManager.getItemCount();
                    if (lastVisibleItem >= totalItemCount - 1 && dy > 0 && !isLoadMore) {
                        loadMore();
                    }
                }
            }
        });
        setIndexSlideBar();
        mLayoutManager = layoutManager;
    }

    /**
     * Builds a staggered manager and a scroll listener that pages one item earlier than the grid
     * path. Example: with 30 items, a highest visible position of 28 while scrolling down starts
     * loadMore, unless a load is already running.
     */
    public void configFlowLayoutManager() {
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(column + orientWeight, StaggeredGridLayoutManager.VERTICAL);
        if (scrollListener != null) {
            listView.removeOnScrollListener(scrollListener);
        }
        listView.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (sectionEvent != null) {
                    // Each span reports its own last visible position, so the maximum over all
                    // spans is the furthest item on screen.
                    int[] lastVisibleItems = layoutManager.findLastVisibleItemPositions(new int[layoutManager.getSpanCount()]);
                    int lastVisibleItem = findMax(lastVisibleItems);
                    int totalItemCount = mLayoutManager.getItemCount();
                    if (lastVisibleItem >= totalItemCount - 2 && dy > 0 && !isLoadMore) {
                        loadMore();
                    }
                }
            }

            // Returns the largest of the per-span positions; the array always has one slot per
            // span, so the first element exists.
            private int findMax(int[] lastPositions) {
                int max = lastPositions[0];
                for (int value : lastPositions) {
                    if (value > max) {
                        max = value;
                    }
                }
                return max;
            }
        });
        mLayoutManager = layoutManager;
    }

    /**
     * Starts the first load once the views from onCreateView exist, since the callbacks write into
     * them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        refreshView(true);
    }

    /**
     * Applies the span count to the current manager on the UI thread. Contacts and team channels
     * use the base column without the landscape extra. Nothing happens before a manager exists or
     * once the fragment is detached.
     */
    private void setLayoutColumn() {
        final int tmp = (sectionEvent != null && (sectionEvent.ID == Event.EVENT_CONTACT || sectionEvent.isTeam())) ? column : (column + orientWeight);
        if (getActivity() != null && mLayoutManager != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLayoutManager instanceof GridLayoutManager) {
                        ((GridLayoutManager) mLayoutManager).setSpanCount(tmp);
                    } else if (mLayoutManager instanceof StaggeredGridLayoutManager) {
                        ((StaggeredGridLayoutManager) mLayoutManager).setSpanCount(tmp);
                    }
                }
            });
        }
    }


    /**
     * 设置快速索引条及其相关回调
     */
    private void setIndexSlideBar() {
        // The parent of refreshLayout is cast to RelativeLayout, so the layout has to keep that
        // parent type. Each call removes the previous index bar and adds a new one, 50 pixels wide
        // on the right edge. Touching a letter scrolls to the first Like whose upper-cased t_Spell
        // starts with it; entries of other types are skipped, and letters with no match do
        // nothing.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The observer makes the sticky headers recompute whenever the adapter reports
                    // a full data change.
                    if (headersDecor == null) {
                        headersDecor = new StickyRecyclerHeadersDecoration(listAdapter.getStickyHeaderAdapter());
                        listView.addItemDecoration(headersDecor);
                        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                            @Override
                            public void onChanged() {
                                headersDecor.invalidateHeaders();
                            }
                        });
                    }


                    RelativeLayout container = (RelativeLayout) refreshLayout.getParent();
                    if (indexBar != null) {
                        container.removeView(indexBar);
                    }
                    indexBar = new IndexSliderBar(getActivity());
                    RelativeLayout.LayoutParams indexLayout = new RelativeLayout.LayoutParams(50, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    indexLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    indexLayout.addRule(RelativeLayout.CENTER_VERTICAL);
                    container.addView(indexBar, indexLayout);

                    indexBar.setOnTouchLetterChangeListenner(new IndexSliderBar.OnTouchLetterChangeListenner() {
                        @Override
                        public void onTouchLetterChange(boolean isTouched, String s) {
                            if (isTouched) {
                                for (int index = 0; index < listAdapter.getItemCount(); index++) {
                                    if (listAdapter.getItem(index) instanceof Like) {
                                        Like like = (Like) listAdapter.getItem(index);
                                        if (like.t_Spell.toUpperCase().startsWith(s)) {
                                            listView.scrollToPosition(index);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Fetches the tab event, then calls refreshView again with the same refresh flag. On success
     * tabEvent and tabId are replaced, so the second call goes on to the section fetch.
     */
    private void loadTab(final boolean refresh) {
        final EventCallback callback = new EventCallback() {
            @Override
            public void callback(Event object) {
                if (ret == 1 && object != null) {
                    tabEvent = object;
                    tabId = object.ID;
                }
                refreshView(refresh);
            }
        };

        EventProxy.getInstance().getEvent(tabId, callback);
    }

    /**
     * Shows the refresh spinner, scrolls to the top and reloads; the spinner is cleared by the
     * content callback or the failure branch.
     */
    public void scrollTopRefresh() {
        refreshLayout.setRefreshing(true);
        listView.smoothScrollToPosition(0);
        refreshView(true);
    }

    /**
     * Loads the section event and, from its transfer info, sets columns, layout manager, style,
     * tile width and every header, then starts the comment or content request. A tab id above 0
     * with no tab event routes through loadTab first. On failure, error "99" swaps in the error
     * layout; any other error only stops the spinner. needRefresh is cleared as soon as the
     * request is sent, not when it completes.
     */
    public void refreshView(final boolean refresh) {
        if ((tabId != null && tabId > 0) && this.tabEvent == null) {
            loadTab(refresh);
        } else {
            final EventCallback callback = new EventCallback() {
                @Override
                public void callback(final Event event) {
                    // The callback is dropped once the fragment has lost its activity, so no views
                    // are touched after detach.
                    if (ret == 1 && event != null && getActivity() != null) {
                        sectionEvent = event;
                        listAdapter.setMainEvent(sectionEvent);
                        // Timeline channels force one column and single-line mode; other channels
                        // take Column when it is an integer. Example: Column "2" on a screen of
                        // 6.8 inches or more gives 3 columns before orientation is added.
                        if (sectionEvent.hasTransferInfo("timeline")) {
                            column = 1;
                            orientWeight = 0;
                            mSingleLine = true;
                        } else {
                            String columnString = sectionEvent.getTransferInfo("Column");
                            if (!TextUtils.isEmpty(columnString) && Util.isInteger(columnString)) {
                                column = Integer.parseInt(columnString);
                            }
                            if (SystemUtil.getScreenInch(getActivity()) >= 6.8) {
                                // Applied on every successful load, so the extra column is added
                                // to whatever value column held before, including a Column value
                                // parsed again.
                                column += 1;
                            }
                        }
                        // Builds the layout manager and attaches the adapter; it runs on the UI
                        // thread, so it may finish after the lines that follow.
                        configLayoutManager();
                        String styleString = sectionEvent.getTransferInfo("Style");
                        if (!TextUtils.isEmpty(styleString) && Util.isInteger(styleString)) {
                            style = Integer.parseInt(styleString);
                            listAdapter.setStyle(style);
                        }
                        // Re-applies the span count; it depends on configLayoutManager having set
                        // mLayoutManager, possibly on an earlier load.
                        setLayoutColumn();

                        // A grid manager gets the full screen width per tile, a staggered manager
                        // the width divided by the spans. Example: 1080 wide with 3 spans gives
                        // 360.
                        if (mLayoutManager instanceof GridLayoutManager) {
                            tileWidth = SystemUtil.getScreenWidth(getActivity());
                            listAdapter.setTileWidth(tileWidth);
                        } else {
                            tileWidth = SystemUtil.getScreenWidth(getActivity()) / (column + orientWeight);
                            listAdapter.setTileWidth(tileWidth);
                        }

                        // Hosts that need the loaded channel, such as a title or toolbar, are told
                        // about it; other hosts get nothing.
                        if (getActivity() != null) {
                            if (getActivity() instanceof ContentListActivity) {
                                ((ContentListActivity) getActivity()).eventLoaded(event);
                            } else if (getActivity() instanceof VerifyCenterActivity) {
                                ((VerifyCenterActivity) getActivity()).eventLoaded(event);
                            }
                        }
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    jfyToggleBar.setData(sectionEvent);
                                }
                            });

                        }
                        // The search header appears when any of the itext, itext2, pickTag or
                        // pickCity keys exists, and always for the contacts channel.
                        if (event.hasTransferInfo("itext") || event.hasTransferInfo("itext2") || event.hasTransferInfo("pickTag") || event.hasTransferInfo("pickCity") || event.ID == Event.EVENT_CONTACT) {
                            configSearch(event);
                        }

                        // A StartUp of 60 adds the form header; photo and location results for it
                        // arrive in onActivityResult.
                        if (event.StartUp == 60) {
                            configForm60(event);
                        }

                        configAds();
                        // Either iPlay or nagList adds the autoplay header.
                        if (event.hasTransferInfo("iPlay") || event.hasTransferInfo("nagList")) {
                            configAutoplay(event);
                        }


                        // A valid location with a positive Radius shows the map header instead of
                        // the cover pager. Otherwise topInfo becomes the section Address, or the
                        // tab Address when that is empty, before configTopPanel reads it.
                        if (Util.validateLocation(event.getLat(), event.getLng()) && event.Radius != null && event.Radius > 0) {
                            configMap(event);
                        } else {
                            topInfo = sectionEvent.Address;
                            if (TextUtils.isEmpty(topInfo) && tabEvent != null) {
                                topInfo = tabEvent.Address;
                            }
                            if (event.ID != Event.EVENT_CONTACT) {
                                configTopPanel(event, refresh);
                            }
                        }

                        // Descriptions that start with "system message", in any letter case, get
                        // no description header.
                        if (!TextUtils.isEmpty(event.Description) && !event.Description.toLowerCase().startsWith("system message")) {
                            configDescriptionBar(event);
                        }

                        String category;
                        // The first menu id comes from kMenuChannel when present, else from kMenu;
                        // it only replaces categoryId when it parses as a long.
                        if (event.hasTransferInfo("kMenuChannel")) {
                            category = sectionEvent.getTransferInfo("kMenuChannel");
                        } else {
                            category = sectionEvent.getTransferInfo("kMenu");
                        }

                        String category2;
                        if (event.hasTransferInfo("kMenuChannel2")) {
                            category2 = sectionEvent.getTransferInfo("kMenuChannel2");
                        } else {
                            category2 = sectionEvent.getTransferInfo("kMenu2");
                        }

                        if (category != null && Util.isLong(category)) {
                            categoryId = Long.parseLong(category);
                        }
                        if (category2 != null && Util.isLong(category2)) {
                            categoryId2 = Long.parseLong(category2);
                        }

                        // When the section gives no first-menu id, the tab's kMenu is used;
                        // categoryId is nulled first, so an unparsable tab value leaves no menu.
                        if (categoryId == null || categoryId == 0L) {
                            if (tabEvent != null) {
                                category = tabEvent.getTransferInfo("kMenu");
                                categoryId = null;
                                if (category != null && Util.isLong(category)) {
                                    categoryId = Long.parseLong(category);
                                }
                            }
                        }
                        if (categoryId2 == null || categoryId2 == 0L) {
                            if (tabEvent != null) {
                                category2 = tabEvent.getTransferInfo("kMenu2");
                                categoryId2 = null;
                                if (category2 != null && Util.isLong(category2)) {
                                    categoryId2 = Long.parseLong(category2);
                                }
                            }
                        }

                        // A numeric lMenu adds side-menu entries, except inside
                        // ContentListActivity.
                        String lMenu = sectionEvent.getTransferInfo("lMenu");
                        if (!TextUtils.isEmpty(lMenu)) {
                            if (Util.isLong(lMenu)) {
                                if (!(getActivity() instanceof ContentListActivity)) {
                                    configLMenu(lMenu, refresh);
                                }

                            }
                        }

                        // A team event with StartUp 35 shown in EventTimelineActivity collects up
                        // to three linked channel ids. Each id is parsed separately, so a missing
                        // or bad one is skipped and the rest are still loaded.
                        if (sectionEvent.StartUp == 35 && getActivity() instanceof EventTimelineActivity) {
                            List<Long> ids = new ArrayList<>();
                            try {
                                ids.add(Long.parseLong(sectionEvent.getTransferInfo("TeamChatId")));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            try {
                                ids.add(Long.parseLong(sectionEvent.getTransferInfo("TeamBotId")));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            try {
                                ids.add(Long.parseLong(sectionEvent.getTransferInfo("TeamStreamId")));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            configTeamChannel(ids.toArray(new Long[ids.size()]));
                        }
                        // The menu title follows the same key choice as the menu id and falls back
                        // to the tab's kMenuTitle when it is empty.
                        String categoryTitle;
                        if (event.hasTransferInfo("kMenuChannel")) {
                            categoryTitle = sectionEvent.getTransferInfo("kMenuChannelTitle");
                        } else {
                            categoryTitle = sectionEvent.getTransferInfo("kMenuTitle");
                        }
                        if (TextUtils.isEmpty(categoryTitle) && tabEvent != null) {
                            categoryTitle = tabEvent.getTransferInfo("kMenuTitle");
                        }
                        String categoryTitle2;
                        if (event.hasTransferInfo("kMenuChannel2")) {
                            categoryTitle2 = sectionEvent.getTransferInfo("kMenuChannelTitle2");
                        } else {
                            categoryTitle2 = sectionEvent.getTransferInfo("kMenuTitle2");
                        }
                        if (TextUtils.isEmpty(categoryTitle2) && tabEvent != null) {
                            categoryTitle2 = tabEvent.getTransferInfo("kMenuTitle2");
                        }
                        // Builds the first category menu only for a positive id, when
                        // kMenuChannelMenuStyle is not "4", and outside ContentListActivity.
                        if (categoryId != null && categoryId > 0 && !"4".equals(sectionEvent.getTransferInfo("kMenuChannelMenuStyle")) && !(getActivity() instanceof ContentListActivity)) {
                            configKMenu(event, categoryTitle, refresh);
                        }
                        if (categoryId2 != null && categoryId2 > 0 && !"4".equals(sectionEvent.getTransferInfo("kMenuChannelMenuStyle2")) && !(getActivity() instanceof ContentListActivity)) {
                            configKMenu2(event, categoryTitle2, refresh);
                        }

                        // A commentSource key makes the list show comments instead of the channel
                        // content.
                        if (event.hasTransferInfo("commentSource")) {
                            configComment(event, refresh);
                        } else {
                            configContent(event, refresh);
                        }
                    } else if ("99".equals(error)) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errorLayout.setVisibility(View.VISIBLE);
                                    refreshLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLayout.setRefreshing(false);
                                }
                            });
                        }
                    }
                }
            };
            // The refresh flag is passed through to the proxy and to every later request started
            // from the callback.
            EventProxy.getInstance().getEvent(sectionId, refresh, callback);
            needRefresh = false;
        }
    }

    /**
     * Runs on the UI thread; each container is shown and filled only when the section event asks
     * for ads at that position, and otherwise hidden. Nothing happens while ads are turned off.
     */
    private void configAds() {
        if (isADSVisible) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (sectionEvent.isTopAdsVisible()) {
                        topAdsContainer.setVisibility(View.VISIBLE);
                        adsProxy.insertAds(getActivity(), topAdsContainer, 2);
                    } else {
                        topAdsContainer.setVisibility(View.GONE);
                    }

                    if (sectionEvent.isBottomAdsVisible()) {
                        bottomAdsContainer.setVisibility(View.VISIBLE);
                        adsProxy.insertAds(getActivity(), bottomAdsContainer, 2);
                    } else {
                        bottomAdsContainer.setVisibility(View.GONE);
                    }
                }
            });

        }
    }

    /**
     * Builds a new autoplay header on each call and attaches it to the adapter. Its button opens
     * AutoPlayActivity with the chat ids currently in the list.
     */
    private void configAutoplay(final Event event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                autoplay = new AutoplayView(getActivity());
                autoplay.getContentView();

                autoplay.getAutoplayButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AutoPlayActivity.goPlay(getActivity(), getChatDataIds());
                    }
                });

                listAdapter.autoplayobject = new MainListAdapter.AutoplayObject();

                listAdapter.autoplayobject.contentView = autoplay.getContentView();

                autoplay.setData(event);
            }
        });
    }

    /**
     * The form view is created once and then kept; later refreshes only pass it the new event.
     */
    private void configForm60(final Event event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (form60View == null) {
                    form60View = new Form60View(getActivity());
                    form60View.getContentView();
                    listAdapter.form60Object = new MainListAdapter.Form60Object();

                    listAdapter.form60Object.contentView = form60View.getContentView();
                }
                form60View.setEvent(event);
            }
        });
    }

    /**
     * Builds a new search header on each call; itext2 moves it to adapter position 1. A search
     * button tap collects the searchable entries and opens SearchActivity in speech or text mode.
     * Submitted text reloads the list through loadTag, and typed changes filter the adapter
     * locally.
     */
    private void configSearch(final Event event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                searchView = new SearchView(getActivity());
                searchView.getContentView();
                listAdapter.searchObject = new MainListAdapter.SearchObject();
                if (event.hasTransferInfo("itext2")) {
                    listAdapter.searchObject.position = 1;
                }

                listAdapter.searchObject.contentView = searchView.getContentView();

                searchView.config(event, new SearchView.Callback() {
                    @Override
                    public void clickCallback(boolean isSpeecher) {
                        List<Entry> entries = new ArrayList<>();

                        // Keep only searchable item types, leaving out the l-menu entries
                        for (Entry en : listAdapter.list) {
                            // Only Event, Chat, Photo, Comment, Like, Quiz and Geo entries are
                            // passed on; events tagged t_lmenu are skipped.
                            if ((en instanceof Event) || (en instanceof Chat) || (en instanceof Photo) || (en instanceof Comment) || (en instanceof Like) || (en instanceof Quiz) || (en instanceof Geo)) {
                                if ((en instanceof Event) && ((Event) en).hasTransferInfo("t_lmenu")) {
                                    continue;
                                }
                                entries.add(en);
                            }
                        }

                        // The contacts channel searches within the chat channel; every other
                        // channel searches itself.
                        Long eid = (sectionId == Event.EVENT_CONTACT) ? Event.EVENT_CHAT : sectionId;

                        if (isSpeecher) {
                            SearchActivity.speech(getActivity(), getResources().getString(R.string.search), event.getTransferInfo("itext"), eid, entries);
                        } else {
                            SearchActivity.search(getActivity(), getResources().getString(R.string.search), event.getTransferInfo("itext"), eid, entries);
                        }
                    }

                    @Override
                    public void textCallback(String string) {
                        loadTag(string);
                    }

                    @Override
                    public void changedCallback(String string) {
                        listAdapter.setTextFilter(string);
                    }
                });
            }
        });
    }

    private void configDescriptionBar(final Event event) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The page may have been removed (its home rebuilt) since the post.
                    if (getActivity() == null) {
                        return;
                    }
                    channelDescriptionView = new ChannelDescriptionView(getActivity());

                    listAdapter.descriptionObject = new MainListAdapter.DescriptionObject();

                    listAdapter.descriptionObject.contentView = channelDescriptionView.getContentView();

                    channelDescriptionView.setData(event.Description);
                }
            });
        }
    }

    private void configTopPanel(final Event event, final boolean refresh) {

        if ((!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) || !TextUtils.isEmpty(topInfo)) {
            int width = SystemUtil.getScreenWidth(getActivity());
            int height = SystemUtil.getScreenHeight(getActivity());
            width = Math.min(width, height);

            topViewPager = new TopViewPager(getActivity(), width);
            topViewPager.getContentView();

            listAdapter.topObject = new MainListAdapter.TopObject();

            listAdapter.topObject.contentView = topViewPager.getContentView();
        }

        if ((!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) || !TextUtils.isEmpty(topInfo)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    topViewPager.setData(new ArrayList<Entry>());
                }
            });
        }

        if (!TextUtils.isEmpty(topInfo)) {
            if (topInfo.startsWith("event://")) {
                final String num = topInfo.substring(topInfo.lastIndexOf("/") + 1);
                if (Util.isLong(num)) {
                    EventProxy.getInstance().getEvent(Long.parseLong(num), refresh, new EventCallback() {
                        @Override
                        public void callback(final Event coverEvent) {
                            if (ret == 1 && coverEvent != null) {
                                // Covers marked latest or autoPlay show that event's content; an
                                // empty result falls back to the cover event itself, which takes
                                // the section's cover when the section's FromID is 0.
                                if (coverEvent.hasTransferInfo("latest") || coverEvent.hasTransferInfo("autoPlay")) {
                                    EventProxy.getInstance().command(Long.parseLong(num), ":", null, null, refresh, new CommandCallback() {
                                        @Override
                                        public void callback() {

                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        List<Entry> entries = new ArrayList<>();
                                                        entries.addAll(getAll());
                                                        if (entries.size() == 0) {
                                                            if (event.FromID == 0) {
                                                                coverEvent.CoverUrl = event.CoverUrl;
                                                            }
                                                            entries.add(coverEvent);
                                                        }

                                                        topViewPager.setData(entries);
                                                        listAdapter.notifyDataSetChanged();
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
                                                List<Entry> entries = new ArrayList<>();
                                                if (event.FromID == 0) {

                                                }
                                                entries.add(coverEvent);
                                                topViewPager.setData(entries);
                                                listAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            } else {
                                // When the cover event cannot be loaded, a bare Event that carries
                                // only the section cover URL is shown instead.
                                if ((!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover"))) {
                                    final Event tempEvent = new Event();
                                    tempEvent.CoverUrl = event.CoverUrl;
                                    final List<Entry> entries = new ArrayList<>();
                                    entries.add(tempEvent);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            topViewPager.setData(entries);
                                            listAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }

            } else if (topInfo.startsWith("chat://")) {
                final String num = topInfo.substring(topInfo.lastIndexOf("/") + 1);
                if (Util.isLong(num)) {
                    ChatProxy.getInstance().getChat(Long.parseLong(num), new ChatCallback() {
                        @Override
                        public void callback(final Chat object, List<Comment> comments) {
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ret == 1 && object != null) {
                                        List<Entry> entries = new ArrayList<Entry>();
                                        entries.add(object);
                                        topViewPager.setData(entries);
                                        listAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    });
                }

            } else if (topInfo.startsWith("room://")) {
                final String num = topInfo.substring(topInfo.lastIndexOf("/") + 1);
                if (Util.isLong(num)) {
                    final Long tarId = Long.parseLong(num);
                    // Lists the chat channel and shows the room whose FromID equals the id from
                    // topInfo. A room without AudioUrl takes the section cover, and when no room
                    // matches the section event itself is shown.
                    EventProxy.getInstance().command(Event.EVENT_CHAT, ":", null, null, new CommandCallback() {
                        @Override
                        public void callback() {
                            if (ret == 1) {
                                Like room = null;
                                for (Like like : likes) {
                                    if (like.FromID.equals(tarId)) {
                                        room = like;
                                        break;
                                    }
                                }
                                final List<Entry> entries = new ArrayList<>();
                                if (room != null) {
                                    if (TextUtils.isEmpty(room.AudioUrl)) {
                                        room.AudioUrl = event.CoverUrl;
                                    }
                                    entries.add(room);
                                } else {
                                    entries.add(event);
                                }
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            topViewPager.setData(entries);
                                            listAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            } else {
                                return;
                            }
                        }
                    });
                }

            }
        } else {
            // No topInfo: only a visible section cover is shown, wrapped in a bare Event.
            if (!TextUtils.isEmpty(event.CoverUrl) && !event.hasTransferInfo("hideCover")) {
                final Event tempEvent = new Event();
                tempEvent.CoverUrl = event.CoverUrl;
                final List<Entry> entries = new ArrayList<>();
                entries.add(tempEvent);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        topViewPager.setData(entries);
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * The map header is created once with the state saved in onCreate; its height is set to a
     * third of the screen height on every call. Example: a 1920-pixel-tall screen gives 640.
     */
    private void configMap(final Event event) {
        if (mapTopView == null) {
            mapTopView = new MapTopView(getActivity(), SystemUtil.getScreenHeight(getActivity()) / 3, savedInstanceState);
        }
        mapTopView.setHeight(SystemUtil.getScreenHeight(getActivity()) / 3);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mapTopView.setData(event);
                mapTopView.getContentView();
                listAdapter.mapObject = new MainListAdapter.MapObject();

                listAdapter.mapObject.contentView = mapTopView.getContentView();
            }
        });
    }

    /**
     * Builds the first category menu. Styles above 100 load a custom class named from the package
     * prefix, for example style 101 gives "<package>.kmenu.CustomizeKMenu101"; lower styles use
     * CategoryView. Style and column values go through Integer.parseInt, so a non-numeric value
     * throws. The menu is attached to the adapter at once and filled with the entries of
     * categoryId when that command returns.
     */
    private void configKMenu(Event event, String title, boolean refresh) {

        int kMenuStyle = 0;
        if (event.hasTransferInfo("kMenuStyle")) {
            kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuStyle"));
        } else if (event.hasTransferInfo("kMenuChannelStyle")) {
            kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuChannelStyle"));
        }
        if (kMenuStyle > 100) {
            kMenuView = CustomizeFactory.createKMenu(getActivity(), customizeStylePackage + ".kmenu.CustomizeKMenu" + kMenuStyle);
        } else {
            kMenuView = new CategoryView(getActivity());
        }

        if (event.hasTransferInfo("kMenuColumn")) {
            kMenuColumn = Integer.parseInt(event.getTransferInfo("kMenuColumn"));
        } else if (event.hasTransferInfo("kMenuChannelColumn")) {
            kMenuColumn = Integer.parseInt(event.getTransferInfo("kMenuChannelColumn"));
        } else {
            kMenuColumn = 1;
        }

        kMenuView.setStyle(kMenuStyle);
        kMenuView.getContentView();
        kMenuView.setCount(kMenuColumn);
        kMenuView.getContentView();
        kMenuView.setTitle(title);
        listAdapter.kMenuObject = new MainListAdapter.KMenuObject();

        listAdapter.kMenuObject.contentView = kMenuView.getContentView();

        EventProxy.getInstance().command(categoryId, ":", null, null, refresh, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            kMenuView.setData(getAll());
                            listAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Same steps as configKMenu for the second menu, using the keys ending in 2 and categoryId2,
     * and a local column count in place of the kMenuColumn field.
     */
    private void configKMenu2(Event event, String title, boolean refresh) {
        int kMenuStyle = 0;
        if (event.hasTransferInfo("kMenuStyle2")) {
            kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuStyle2"));
        } else if (event.hasTransferInfo("kMenuChannelStyle2")) {
            kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuChannelStyle2"));
        }

        if (kMenuStyle > 100) {
            kMenuView2 = CustomizeFactory.createKMenu(getActivity(), customizeStylePackage + ".kmenu.CustomizeKMenu" + kMenuStyle);
        } else {
            kMenuView2 = new CategoryView(getActivity());
        }

        int kMenuColumn2;

        if (event.hasTransferInfo("kMenuColumn2")) {
            kMenuColumn2 = Integer.parseInt(event.getTransferInfo("kMenuColumn2"));
        } else if (event.hasTransferInfo("kMenuChannelColumn2")) {
            kMenuColumn2 = Integer.parseInt(event.getTransferInfo("kMenuChannelColumn2"));
        } else {
            kMenuColumn2 = 1;
        }

        kMenuView2.setStyle(kMenuStyle);
        kMenuView2.getContentView();
        kMenuView2.setCount(kMenuColumn2);
        kMenuView2.getContentView();
        kMenuView2.setTitle(title);
        listAdapter.kMenuObject2 = new MainListAdapter.KMenuObject2();

        listAdapter.kMenuObject2.contentView = kMenuView2.getContentView();


        EventProxy.getInstance().command(categoryId2, ":", null, null, refresh, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            kMenuView2.setData(getAll());
                            listAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches every id at the same time and stores each result in its own slot so the order of ids
     * is kept. Once the counter reaches the number of ids, the loaded events are tagged "
     * #t_lmenu" and inserted into the adapter on the UI thread. Failed loads leave null slots that
     * are skipped. An empty array sends no request and inserts nothing.
     */
    private void configTeamChannel(final Long[] ids) {
        final Event[] array = new Event[ids.length];
        final AtomicInteger loadedCount = new AtomicInteger(0);
        for (int index = 0; index < ids.length; index++) {
            final int position = index;
            EventProxy.getInstance().getEvent(ids[index], new EventCallback() {
                @Override
                public void callback(Event object) {
                    loadedCount.set(loadedCount.get() + 1);
                    if (ret == 1 && object != null) {
                        array[position] = object;
                    }
                    if (loadedCount.get() == ids.length) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    List<Entry> events = new ArrayList<Entry>();
                                    for (Event e : array) {
                                        // channels that failed to load are left out
                                        if (e == null) {
                                            continue;
                                        }
                                        e.TransferInfo = e.TransferInfo + " #t_lmenu";
                                        events.add(e);
                                    }
                                    listAdapter.insertData(events);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads the lMenu event; only a briefcase event is used. Its iCMD, or ":" when empty, is run,
     * and the entries it returns are inserted into the adapter. With lmenustyle "2" they are
     * packed four per EventGroup. Example: 10 entries give groups of 4, 4 and 2. Every entry is
     * cast to Event in that mode. Otherwise each Event is tagged "#t_lmenu" and the list
     * background follows whether the adapter has data.
     */
    private void configLMenu(String lMenu, final boolean refresh) {
        EventProxy.getInstance().getEvent(Long.parseLong(lMenu), refresh, new EventCallback() {
            @Override
            public void callback(final Event communicateEvent) {
                if (ret == 1 && communicateEvent != null) {
                    if (communicateEvent.isBriefcase()) {
                        String icmd = communicateEvent.getTransferInfo("iCMD");
                        if (TextUtils.isEmpty(icmd)) {
                            icmd = ":";
                        }
                        EventProxy.getInstance().command(communicateEvent.ID, icmd, null, null, refresh, new CommandCallback() {
                            @Override
                            public void callback() {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            List<Entry> allEntries = getAll();

                                            if (sectionEvent.hasTransferInfo("lmenustyle")) {
                                                String lmenustyle = sectionEvent.getTransferInfo("lmenustyle");
                                                if ("2".equals(lmenustyle)) {
                                                    // group the menu entries four per row
                                                    List<Entry> tempList = new ArrayList<>();
                                                    MainListAdapter.EventGroup group = null;
                                                    for (Entry en : allEntries) {
                                                        if (group != null) {
                                                            if (group.events.size() >= 4) {
                                                                group = null;
                                                            }
                                                        }
                                                        if (group == null) {
                                                            group = new MainListAdapter.EventGroup();
                                                            group.events = new ArrayList<>();
                                                            tempList.add(group);
                                                        }
                                                        group.events.add((Event) en);
                                                    }
                                                    listAdapter.insertData(tempList);
                                                    return;
                                                }
                                            }
                                            for (Entry en : allEntries) {
                                                if (en instanceof Event) {
                                                    ((Event) en).TransferInfo = ((Event) en).TransferInfo + "#t_lmenu";
                                                }
                                            }
                                            listAdapter.insertData(allEntries);
                                            if (!listAdapter.hasData()) {
                                                listView.setBackgroundResource(R.mipmap.background);
                                            } else {
                                                listView.setBackgroundColor(getResources().getColor(R.color.back));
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

    /**
     * Parses commentSource as "<id>?name=value&name=value". Example: "55?type=1&x=2" gives id=55,
     * type=1, tid=55 and x=2, since type 1 also adds tid with the same id. The text must contain a
     * "?" and each pair an "=", or the array indexing throws. The comment list replaces the
     * adapter data only when it is non-empty, and the spinner stops either way.
     */
    private void configComment(final Event event, final boolean refresh) {
        String[] level1 = event.getTransferInfo("commentSource").split("\\?");
        String[] level2 = level1[1].split("&");
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("id", level1[0]));
        for (String s1 : level2) {
            String[] nv = s1.split("=");
            params.add(new NameValue(nv[0], nv[1]));
            if ("type".equalsIgnoreCase(nv[0])) {
                if ("1".equals(nv[1])) {
                    params.add(new NameValue("tid", level1[0]));
                }
            }
        }
        CommentProxy.getInstance().getList(params, null, refresh, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                if (comments.size() > 0) {
                                    List<Entry> entryList = new ArrayList<Entry>();
                                    for (Comment comment : comments) {
                                        entryList.add(comment);
                                    }
                                    listAdapter.setData(entryList);
                                }
                            }
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Resolves the command (given command, else iCMD, else ":") and asks for 20 items, or passes
     * null for room channels and Style "34". On success it may redirect, then sorts contacts, team
     * and Style "34" lists and groups chats. Chats with SubType 100 are moved first, and the
     * result replaces the adapter data. The spinner always stops, and the background shows the
     * empty-state image when the adapter has no data.
     */
    private void configContent(final Event event, final boolean refresh) {
        String cmd = command;
        if (TextUtils.isEmpty(cmd) || ":".equals(cmd)) {
            if (event.hasTransferInfo("iCMD")) {
                cmd = event.getTransferInfo("iCMD");
            } else {
                cmd = ":";
            }
        }

        Integer number = null;
        if (!(event.hasTransferInfo("room") || "34".equals(event.getTransferInfo("Style")))) {
            number = 20;
        }
        EventProxy.getInstance().command(sectionId, cmd, geocode, null, null, number, refresh, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1 && getActivity() != null) {
                                List<Entry> entryList = getAll();
                                needRedirect(entryList);
                                // Contacts get an extra Event with ID 0 tagged "#t_lmenu" added to
                                // the callback's events before the list is set.
                                if (event.ID == Event.EVENT_CONTACT) {
                                    sortByTitle();
                                    Event newFriendEvent = new Event();
                                    newFriendEvent.ID = 0L;
                                    newFriendEvent.TransferInfo = "#t_lmenu";
                                    events.add(newFriendEvent);
                                    listAdapter.setData(entryList);
                                    refreshLayout.setRefreshing(false);
                                }
                                if (sectionEvent.isTeam() && events.size() > 0) {
                                    sortByAccountName();
                                }
                                if (sectionEvent.hasTransferInfo("Style") && "34".equals(sectionEvent.getTransferInfo("Style"))) {
                                    sortByTitle();
                                }
                                groupChat(chats);
                                // chats with SubType 100 go ahead of the others
                                Collections.sort(chats, new Comparator<Chat>() {
                                    @Override
                                    public int compare(Chat lhs, Chat rhs) {
                                        if (lhs.SubType == 100 && rhs.SubType == 100) {
                                            return 0;
                                        } else if (lhs.SubType == 100 || rhs.SubType == 100) {
                                            return lhs.SubType == 100 ? -1 : 1;
                                        } else {
                                            return 0;
                                        }
                                    }
                                });
                                listAdapter.setData(getAll());

                                // getAll is read again after the adapter was filled, so the posted
                                // entries match what was just set.
                                if (shouldNotifyContentList && getAll().size() > 0) {
                                    EventBus.getBus().post(new SetCategoryEntriesEvent(event.ID, getAll()));
                                }
                            }
                            refreshLayout.setRefreshing(false);
                            if (!listAdapter.hasData()) {
                                listView.setBackgroundResource(R.mipmap.background);
                            } else {
                                listView.setBackgroundColor(getResources().getColor(R.color.back));
                            }
                        }
                    });

                }
            }
        });
    }

    private void needRedirect(List<Entry> entryList) {
        if (sectionEvent.hasTransferInfo("nojump")) {

        } else if (sectionEvent.hasTransferInfo("lMenu")) {

        } else {
            if (entryList.size() == 0) {
                if (sectionEvent.hasTransferInfo("rtAct")) {
                    String rtAct = sectionEvent.getTransferInfo("rtAct");
                    if (rtAct != null) {
                        if (rtAct.startsWith("redirect://")) {
                            ActivityHelper.executeActionCommand(getActivity(), sectionEvent, rtAct);
                        }
                    }

                }
            }
        }
    }

    /**
     * For channels with the card key, keeps the first chat of each AccountID and removes the
     * others, collecting every chat ID, the kept one's included, in its relationItems. Example:
     * chats 1 (account 7), 2 (account 8), 3 (account 7) leave chat 1 with [1, 3] and chat 2 with
     * [2]. Other channels are left unchanged.
     */
    public void groupChat(List<Chat> chats) {
        if (sectionEvent.hasTransferInfo("card")) {
            // keep one chat per account and collect the ids of all its chats on it
            Map<Long, Chat> tempMap = new HashMap<>();
            Iterator<Chat> mainIt = chats.iterator();
            while (mainIt.hasNext()) {
                Chat mainChat = mainIt.next();
                Chat tempChat;
                if (!tempMap.containsKey(mainChat.AccountID)) {
                    tempMap.put(mainChat.AccountID, mainChat);
                    tempChat = mainChat;
                } else {
                    tempChat = tempMap.get(mainChat.AccountID);
                    mainIt.remove();
                }
                if (tempChat.relationItems == null) {
                    tempChat.relationItems = new ArrayList<>();
                }
                tempChat.relationItems.add(mainChat.ID);
            }
            tempMap.clear();
        }
    }


    /**
     * Shortcut for a tag load with no extra parameters.
     */
    public void loadTag(String cmd) {
        loadTag(cmd, null);
    }

    /**
     * Normalises the tag into a command that starts with ":": "news" becomes ":news", null becomes
     * ":". It then replaces the list with that command's result. The footer state is 3 when data
     * came back, 2 when the result is empty and 1 on failure, and isLoadMore is cleared in every
     * branch. The new command is also used by later loadMore calls.
     */
    public void loadTag(String cmd, List<NameValue> paras) {
        if (cmd != null) {
            if (cmd.startsWith(":")) {
                command = cmd;
            } else {
                command = ":" + cmd;
            }
        } else {
            command = ":";
        }
        EventProxy.getInstance().command(sectionId, command, geocode, null, null, paras, new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                List<Entry> l = getAll();
                                listAdapter.setData(l);
                                if (l.size() > 0) {
                                    footView.setLoading(3);
                                    isLoadMore = false;
                                } else {
                                    footView.setLoading(2);
                                    isLoadMore = false;
                                }
                            } else {
                                footView.setLoading(1);
                                isLoadMore = false;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets isLoadMore before the request so the scroll listeners cannot start a second page. The
     * request carries the adapter's last item time and next page number, and the command falls
     * back like configContent. Results are posted to the list view and appended; chat grouping
     * applies within the new page only. Footer states match loadTag: 3 appended, 2 empty, 1
     * failed.
     */
    public void loadMore() {
        isLoadMore = true;
        footView.setLoading(0);
        String cmd = command;
        if (cmd == null || ":".equals(cmd)) {
            if (sectionEvent.hasTransferInfo("iCMD")) {
                cmd = sectionEvent.getTransferInfo("iCMD");
            } else {
                cmd = ":";
            }
        }
        EventProxy.getInstance().command(sectionId, cmd, geocode, listAdapter.getLastItemTime(), Integer.valueOf(listAdapter.getNextDataPage()), new CommandCallback() {
            @Override
            public void callback() {
                if (getActivity() != null) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ret == 1) {
                                groupChat(chats);
                                List<Entry> l = getAll();
                                if (l.size() > 0) {
                                    listAdapter.appendData(l);
                                    footView.setLoading(3);
                                    isLoadMore = false;
                                } else {
                                    footView.setLoading(2);
                                    isLoadMore = false;
                                }
                            } else {
                                footView.setLoading(1);
                                isLoadMore = false;
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * Null before onCreateView has created the adapter.
     */
    @Override
    public long[] getChatDataIds() {
        return listAdapter != null ? listAdapter.getDataIds() : null;
    }


    /**
     * Routes results to the form header only when the result is OK and the form exists: request 46
     * takes the first path of the "photos" array, and 47 takes lat, lng and address, with 0 as the
     * coordinate default. The bottom bar helper receives every result, whatever its code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && form60View != null) {
            if (requestCode == 46) {
                String[] pathes = data.getStringArrayExtra("photos");
                if (pathes.length > 0) {
                    String path = pathes[0];
                    form60View.setPhotoPath(path);
                }
            } else if (requestCode == 47) {
                form60View.setLocation(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0), data.getStringExtra("address"));
            }
        }
        if (bottomBarHelper != null) {
            bottomBarHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only affects calls made afterwards: the next configAds and the next whenSetListData check;
     * ads already shown stay until then.
     */
    @Override
    public void setAdsVisible(boolean adsVisible) {
        isADSVisible = adsVisible;
    }
}
