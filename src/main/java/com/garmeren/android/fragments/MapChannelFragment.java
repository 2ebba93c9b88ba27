/*
 * A map screen that fetches an entry's contents around a location through EventProxy, turns the
 * Chat, Event and Photo results into MapPoint markers on a MapController, and posts the matching
 * entries as list data on the Otto bus. onCreate reads coordinates, radius, style, command and
 * search text from the arguments that newInstance builds. onCreateView then wires the map
 * callbacks, requests the owning event and starts loading data. entryMap, keyed by item type and
 * id, links markers back to their entries for taps, popups and list posts, and it is rebuilt on
 * every loadData response. Camera moves, visible-area changes and marker taps return through
 * MapEventCallback, while ads, tab buttons and a category menu are set up once the event arrives.
 */
package com.garmeren.android.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.MonsterActionDownActivity;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.common.ads.AdsProxy;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapPopupViewHolder;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.events.LocationInitialEvent;
import com.garmeren.android.fragments.split.SetFloatListVisibleEvent;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;
import com.garmeren.android.utils.CLog;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;
import com.garmeren.android.view.timeline.CategoryView;
import com.garmeren.android.view.timeline.FootView;
import com.garmeren.android.view.timeline.SearchView;
import com.garmeren.android.widget.SlideDrawerLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Implements ADSViewController through setAdsVisible, whose flag decides whether configAds does
 * anything.
 */
public class MapChannelFragment extends Fragment implements ADSViewController {

    private static final String TAG = "MapChannelFragment";
    private AdsProxy adsProxy;

    private Event event;

    private LinearLayout topAdsContainer;
    private LinearLayout bottomAdsContainer;
    /**
     * Keys are the item type, an underscore and the id, so a Photo with item type 1 and id 42 is
     * stored as "1_42". MapPoint type and id must be built the same way for lookups to succeed. A
     * key that is missing yields null, and that null is added as-is to the lists built from it.
     */
    private Map<String, Entry> entryMap = new HashMap<>();
    private int style;
    private ViewGroup mapContainer;
    /**
     * Starts true and is cleared by loadData and never set back. Because of that, only the first
     * camera change can trigger a load, and only if no load has run yet.
     */
    private boolean isLoadData = true;
    private String search;
    private boolean isUserVisible = false;
    private ImageView locationBtn;
    /**
     * The event id from the arguments. It is the target of every command and the id attached to
     * each SetListDataEvent post.
     */
    private Long id_2;
    private SlideDrawerLayout mlayoutView;
    private String command;
    private LinearLayout searchContainer;
    private boolean isSearchTextShow = false;
    private Double lat;
    private Double lng;
    private Double radius;
    /**
     * Holds the full result of the last successful command. The list tab and the search bar filter
     * it before starting SearchActivity.
     */
    private List<Entry> allList = new ArrayList<>();
    /**
     * Stays 0 until loadKmenu parses a numeric kMenu value. A non-zero value stops the category
     * menu from being built a second time.
     */
    long categoryId = 0;
    private CategoryView kMenuView;
    private List<Entry> data;
    private int column = 1;
    private SearchView searchView;
    private FootView footView;
    private CardView cardTopButtons;
    private RoundedImageView roundedImageMonsterAdd;
    private TextView tvList;
    private TextView tvMap;

    private int orientWeight = 0;

    /**
     * Passed to CategoryView.setCount when the category menu is built.
     */
    private int count = 2;
    /**
     * Reused by getDisCoverList for its single-item post in style 6. It is cleared before each
     * post.
     */
    List<Entry> list = new ArrayList<>();
    /**
     * Camera centre saved when the add button is shown, and passed to MonsterActionDownActivity
     * when that button is tapped.
     */
    private Double monsterDownlat;
    private Double lnmonsterDownlng;

    private MapController mMapController;
    /**
     * The entries for the most recently reported visible points, rebuilt on every visible-area
     * change.
     */
    private List<Entry> entries1;

    /**
     * id, lat and lng must be non-null because putLong and putDouble unbox them. A null radius is
     * stored as 1000.
     */
    public static MapChannelFragment newInstance(final Long id, final Double lat,
                                                 final Double lng,
                                                 final Double radius,
                                                 final int style,
                                                 final String command,
                                                 final String search){
        MapChannelFragment fragment = new MapChannelFragment();
        Bundle args = new Bundle();
        args.putLong("EVENT_ID", id);
        args.putDouble("LAT", lat);
        args.putDouble("LNG", lng);
        args.putDouble("RADIUS", (radius==null?1000:radius));
        args.putInt("STYLE", style);
        args.putString("COMMAND", command);
        args.putString("SEARCH", search);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Allows the discovery fallback to run only once. The style 6 location button sets it back to
     * true.
     */
    private boolean noPlace = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getDouble returns 0 for a missing key, so an absent location fails validation below and
        // falls back to the app's stored location.
        id_2 = getArguments().getLong("EVENT_ID");
        lat = getArguments().getDouble("LAT");
        lng = getArguments().getDouble("LNG");
        radius = getArguments().getDouble("RADIUS");
        style = getArguments().getInt("STYLE");
        search = getArguments().getString("SEARCH");
        if(!Util.validateLocation(lat, lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
        }
        // The default ":" applies only when the key is absent. Arguments from newInstance always
        // contain the key, even when its value is null.
        if(getArguments().containsKey("COMMAND")) {
            command = getArguments().getString("COMMAND");
        } else {
            command = ":";
        }

        // Catches an explicit 0 radius. For example, 0 becomes 1000.0 before any lookAt or load
        // uses it.
        if(radius == 0)
            radius = 1000.0;

        // search must be non-null here. The search box is enabled only when the text equals the
        // R.string.search resource.
        if (search.equals(getString(R.string.search))) {
            isSearchTextShow = true;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientWeight = 1;
        }else {
            orientWeight = 0;
        }

        // radius was made non-zero above, so style 6 always hides the tab buttons and every other
        // style shows them.
        if(style == 6	) {
            if(radius != 0) {
                isTabButtonsShow = false;
            } else {
                isTabButtonsShow = true;
            }
        } else {
            isTabButtonsShow = true;
        }

        // Registers for LocationInitialEvent. The matching unregister is in onDestroy.
        EventBus.getBus().register(this);

        adsProxy = new AdsProxy();
    }

    /**
     * Declared after onCreate uses it, but field initializers run at construction, so the value
     * set in onCreate wins.
     */
    private boolean isTabButtonsShow = true;
    /**
     * Cleared by setAdsVisible. Only configAds calls made after that point are affected.
     */
    private boolean isADSVisible = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_map_channel, container, false);

        topAdsContainer = (LinearLayout)view.findViewById(R.id.top_ads_container);
        bottomAdsContainer = (LinearLayout)view.findViewById(R.id.bottom_ads_container);
        locationBtn = (ImageView) view.findViewById(R.id.location_btn);
        mlayoutView = (SlideDrawerLayout) view.findViewById(R.id.slide_layout);
        searchContainer = (LinearLayout) view.findViewById(R.id.search_container);
        cardTopButtons = (CardView) view.findViewById(R.id.card_top_buttons);
        tvList = (TextView) view.findViewById(R.id.tv_list);
        tvMap = (TextView) view.findViewById(R.id.tv_map);
        roundedImageMonsterAdd = (RoundedImageView) view.findViewById(R.id.image_monster_add);
        // The button is shown only after monsterDownlat and lnmonsterDownlng are set in
        // onLocationChanged, so a tap passes the centre captured at that time.
        roundedImageMonsterAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MonsterActionDownActivity.newInstance(getActivity(),event,monsterDownlat,lnmonsterDownlng);
            }
        });

        footView = new FootView(getContext());
        footView.getContentView();

        // The list tab keeps only Event, Chat, Photo, Comment, Like and Quiz entries. It reads
        // event's "itext", so it relies on loadEvent having already stored event.
        if(isTabButtonsShow) {
            tvList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Entry> entries = new ArrayList<>();
                    for(Entry e:allList) {
                        if(e instanceof Event ||
                                e instanceof Chat ||
                                e instanceof Photo||
                                e instanceof Comment ||
                                e instanceof Like ||
                                e instanceof Quiz) {
                            entries.add(e);
                        }
                    }
                    SearchActivity.search(getActivity(),
                            getResources().getString(R.string.search),
                            event.getTransferInfo("itext"),
                            id_2,
                            entries);
                }
            });
        }

        mapContainer = (ViewGroup) view.findViewById(R.id.map_container);

        // The controller may be null when no map is available. All map wiring below is skipped in
        // that case.
        mMapController = MapProxy.generateController(getActivity());

        // Starts the category menu request early. It runs on its own, independent of the map
        // setup.
        loadKmenu();

        if(mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {
                @Override
                public void onLocationChanged(List<MapPoint> points) {
                    // Turns the points reported as visible into entries, using the same key scheme
                    // as entryMap. Point types other than 0, 1 and 2 are skipped.
                    entries1 = new ArrayList<>();
                    for(MapPoint mapPoint : points){
                        if(mapPoint.type == 2){
                            Chat chat = (Chat) entryMap.get(mapPoint.type+"_" + mapPoint.id);
                            entries1.add(chat);
                        }else if(mapPoint.type == 0){
                            Event mevent = (Event) entryMap.get(mapPoint.type+"_" + mapPoint.id);
                            entries1.add(mevent);
                        }else if( mapPoint.type == 1){
                            Photo photo = (Photo) entryMap.get(mapPoint.type+"_" + mapPoint.id);
                            entries1.add(photo);
                        }

                    }
                    // Posts even when the list is empty, so listeners see that the area now holds
                    // nothing.
                    EventBus.getBus().post(new SetListDataEvent(id_2, entries1));

                    // The first time the visible area is empty, getDisCoverList fetches a nearby
                    // place. noPlace stops repeat fetches until the location button re-arms it.
                    if(entries1 != null && entries1.size()==0 && noPlace){
                        getDisCoverList();
                        noPlace = false;
                    }
                }

                @Override
                public void onLocationChanged(double lat, double lng, double radius, float level) {
                    CLog.i(TAG, "location changed : " + lat + " , " + lng+" , "+radius);

                    // The add button is hidden on every camera change. It reappears only at zoom
                    // level 19 when event StartUp is 78, and then the current centre is saved for
                    // the button.
                    roundedImageMonsterAdd.setVisibility(View.GONE);

                    if(level == 19 && event!=null && event.StartUp.intValue() == 78){
                        roundedImageMonsterAdd.setVisibility(View.VISIBLE);

                        monsterDownlat = lat;
                        lnmonsterDownlng = lng;

                    }
                    // Any camera move hides the floating list that an earlier multi-point tap may
                    // have shown.
                    EventBus.getBus().post(new SetFloatListVisibleEvent(false));

                    // Only the first camera change loads, with flag 0 so the zoom is left
                    // unchanged.
                    if(isLoadData) {
                        loadData(lat, lng, radius, 0);
                    }
                }

                @Override
                public void callback(MapPoint point) {
                    // Single marker tap, chosen by point type. Type 2 chats play in
                    // AutoPlayActivity for story events and otherwise open in ItemActivity. Type 0
                    // opens a profile or the event. Types 1 and 3 fetch and open the source event
                    // only when FromID is negative.
                    if (point.type == 2){
                        Chat chat = (Chat) entryMap.get(point.type+"_" + point.id);
                        if (event.isStory()) {
                            AutoPlayActivity.goPlay(getContext(), new long[]{chat.ID});
                        }else{
                            if (chat.Type == 28) {
                                ItemActivity.goActivity(MapChannelFragment.this.getActivity(), chat.getFollowingId(), chat.getId());
                            }
                            else if (chat.Type == 78) {
                                ItemActivity.goActivity(MapChannelFragment.this.getActivity(), chat.getFollowingId(), chat.getId());
                            }
                            else{
                                ItemActivity.goActivity(MapChannelFragment.this.getActivity(), chat.getFollowingId(), chat.getId());
                            }
                        }

                    } else if (point.type == 0) {
                        Event mevent = (Event)entryMap.get(point.type+"_" + point.id);
                        if(mevent.isUserProfile()){
                            // goProfile receives the absolute value of AccountID.
                            ActivityHelper.goProfile(getActivity(), Math.abs(mevent.AccountID));
                        }else{
                            ActivityHelper.goEvent(getActivity(), mevent);
                        }
                    }else if(point.type == 1){
                        Photo photo = (Photo)entryMap.get(point.type+"_" + point.id);
                        if (photo.FromID < 0) {
                            // The fetch is asynchronous. The callback posts the navigation to the
                            // UI thread, and only when ret is 1.
                            EventProxy.getInstance().getEvent(Math.abs(photo.FromID), new EventCallback() {

                                @Override
                                public void callback(final Event event) {
                                    if (ret == 1)
                                        getActivity().runOnUiThread(new Runnable()
                                        {

                                            @Override
                                            public void run() {
                                                ActivityHelper.goEvent(getActivity(), event);
                                            }
                                        });
                                }

                            });
                        }
                    }
                    else if(point.type == 3) {
                        Geo geo = (Geo) entryMap.get( point.type +  "_" + point.id);
                        if ( geo.FromID < 0) {
                            EventProxy.getInstance().getEvent(Math.abs(geo.FromID), new EventCallback() {

                                @Override
                                public void callback( final Event event) {
                                    if (ret == 1)
                                        getActivity().runOnUiThread(new Runnable()
                                        {

                                            @Override
                                            public void run() {
                                                ActivityHelper.goEvent(getActivity(), event);
                                            }
                                        });
                                }

                            });
                        }
                    }
                }

                @Override
                public void callback(List<MapPoint> points) {
                    // Multi-point tap. For a story event it plays every point id in order.
                    // Otherwise it shows the floating list (except in style 6) and posts the
                    // matching entries.
                    if(points != null && points.size() > 0) {
                        if(event.isStory()) {
                            // One id per point, in point order. Three points, for example, give an
                            // array of length 3.
                            long ids[] = new long[points.size()];
                            for(int i = 0; i < points.size(); i++) {
                                ids[i] = points.get(i).id;
                            }
                            AutoPlayActivity.goPlay(getContext(), ids);
                        } else {

                            if (style != 6) {
                                EventBus.getBus().post(new SetFloatListVisibleEvent(true));
                            }

                            List<Entry> entries = new ArrayList<>();
                            for(MapPoint mapPoint : points){
                                if(mapPoint.type == 2){
                                    Chat chat = (Chat) entryMap.get(mapPoint.type+"_" + mapPoint.id);
                                    entries.add(chat);
                                }else if(mapPoint.type == 0){
                                    Event mevent = (Event) entryMap.get(mapPoint.type+"_" + mapPoint.id);
                                    entries.add(mevent);
                                }else if( mapPoint.type == 1){
                                    Photo photo = (Photo) entryMap.get(mapPoint.type+"_" + mapPoint.id);
                                    entries.add(photo);
                                }

                            }
                            EventBus.getBus().post(new SetListDataEvent(id_2, entries));
                        }
                    }
                }

                @Override
                public void onInitComplete() {
                    // The map may become ready after setUserVisibleHint has already run. Resuming
                    // here keeps a visible fragment's map active.
                    if(isUserVisible) {
                        mMapController.onResume();
                    }
                    View inflate = getActivity().getLayoutInflater().inflate(R.layout.point_info_popup, null);
                    // The popup holder is created once and reused across later init callbacks.
                    if(mHolder == null) {
                        mHolder = new PopupViewHolder(inflate);
                    }
                    mMapController.setMarkPopupHolder(mHolder);
                    // Moves the camera to lat, lng and radius as they stand when the map finishes
                    // initializing.
                    mMapController.lookAt(lat, lng, radius);
                }
            });

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The map view fills the container. savedInstanceState is handed to the controller so
            // the map can restore its own state.
            mapContainer.addView(mMapController.getMapView(mapContainer.getContext(), savedInstanceState), params);
        }

        // Style 6 loads at once with flag 1, which zooms to range 19. It also shows a blue
        // location button that reloads at the stored lat, lng and radius and re-arms the discovery
        // fallback.
        if(style == 6) {
            loadData(lat, lng, radius,1);
            locationBtn.setVisibility(View.VISIBLE);
            locationBtn.setColorFilter(Color.BLUE);
            locationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadData(lat, lng, radius,1);
                    noPlace = true;
                }
            });
        }

        // A valid stored app location replaces lat and lng, and loadEvent(true) loads data once
        // the event arrives. Otherwise loading waits for a camera change or a location event.
        if(Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
            loadEvent(true);
        } else {
            loadEvent(false);
        }

        return view;
    }

    /**
     * Rebuilds the list from all points the controller currently holds, using the entryMap key
     * scheme, and posts it. loadData calls it right after setPoints so the list matches the
     * markers.
     */
    public void initList(){
        List<MapPoint> pointsList = mMapController.getList();
        List<Entry> entryList = new ArrayList<>();

        for (MapPoint mapPoint : pointsList){
            if (mapPoint.type == 2){
                Chat chat = (Chat) entryMap.get(mapPoint.type+"_" + mapPoint.id);
                entryList.add(chat);
            }else if(mapPoint.type == 0){
                Event event = (Event) entryMap.get(mapPoint.type+"_" + mapPoint.id);
                entryList.add(event);
            }else if (mapPoint.type == 1){
                Photo photo = (Photo) entryMap.get(mapPoint.type+"_" + mapPoint.id);
                entryList.add(photo);
            }
        }


        EventBus.getBus().post(new SetListDataEvent(id_2, entryList));
    }


    /**
     * Fetches the event and, when its kMenu transfer info is a whole number, builds the category
     * menu. For example, kMenu "12" sets categoryId to 12. A non-numeric or missing value leaves
     * categoryId at 0.
     */
    private void loadKmenu(){
        EventProxy.getInstance().getEvent(id_2, new EventCallback() {

            @Override
            public void callback(Event event) {
                if (ret == 1)
                    if(event != null && categoryId == 0) {
                        String category = event.getTransferInfo("kMenu");
                        if (category!=null && Util.isLong(category)) {
                            categoryId = Long.parseLong(category);
                            configMapKmenu(event,categoryId,true);
                        }
                    }
            }
        });
    }


    /**
     * Returns null when no map controller exists.
     */
    public MapPoint getCenterPoint() {
        if (mMapController != null) {
            return mMapController.getPoint();
        }

        return null;
    }

    /**
     * The center is taken from the event's location first, then the app's stored location, and
     * otherwise stays at the current lat and lng. The camera moves only once the map is ready; without
     * a map controller nothing moves.
     */
    public void refreshPoint() {
        if (event != null && Util.validateLocation(event.Lat, event.Log)) {
            lat = event.Lat;
            lng = event.Log;
        }else if(Util.validateLocation(AppConfiguration.get().lat, AppConfiguration.get().lng)) {
            lat = AppConfiguration.get().lat;
            lng = AppConfiguration.get().lng;
        }
            if (mMapController != null && mMapController.isMapReady())
        mMapController.lookAt(lat, lng, radius);
    }
    /**
     * Fetches the event. A numeric "Column" value sets column, and the event is stored before ads
     * are configured. The UI thread then shows or hides the tab buttons. The first arrival inside
     * MainActivity also recenters the map, and a true flag triggers a data load with flag 1.
     */
    private void loadEvent(final boolean flag) {
        EventProxy.getInstance().getEvent(id_2, new EventCallback() {

            @Override
            public void callback(Event ev) {
                if (ret == 1)
                    if(ev != null) {
                        String sColumn = ev.getTransferInfo("Column");

                        if(!TextUtils.isEmpty(sColumn) && Util.isInteger(sColumn)) {
                            column = Integer.parseInt(sColumn);

                        }
                        // Checked before assigning the new event, so only the first successful
                        // response counts as the first arrival.
                        final boolean wasNull = event == null;
                        event = ev;
                        configAds();

                        // Carries the first-arrival result into the Runnable, which can only
                        // capture final values.
                        final AtomicBoolean firstFlag = new AtomicBoolean(false);
                        if (wasNull){
                            firstFlag.set(true);
                        }

                        // If the fragment is detached, the UI work is skipped, but the load below
                        // still runs when flag is true.
                        if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                configTabSearchButtons();

                                if (firstFlag.get() && getActivity()!=null && getActivity() instanceof MainActivity) {
                                    refreshPoint();
                                }
                            }
                        });

                        if(flag) {
                            loadData(lat, lng, radius,1);
                        }
                    }
            }

        });
    }

    /**
     * Builds the geo code as "lat,lng,rad": for example 52.5, 13.4 and 1000.0 give
     * "52.5,13.4,1000.0". It runs command on id_2 with that code. The response is converted into
     * markers and entryMap entries, then drawn on the UI thread.
     */
    private void loadData(final double lat, final double lng, double rad,final int flag) {
        isLoadData = false;
        String geoCode = "" + lat +
                "," + lng +
                "," + rad;

        EventProxy.getInstance().command(id_2, command, geoCode, null, null,null, true, new CommandCallback() {
            @Override
            public void callback() {
                // The map is emptied before ret is checked, so a failed response also clears it.
                // Markers from the previous load then have no entries until new points are set.
                entryMap.clear();
                if (ret == 1)
                    if(getActivity() != null) {
                        allList = getAll();
                        if (null != allList && allList.size() > 0) {
                            final List<MapPoint> points = new ArrayList<>();
                            for (Entry e : allList) {
                                // Only Chat, Event and Photo entries become markers. Other entry
                                // types stay in allList for search but are never keyed in
                                // entryMap.
                                if (e instanceof Chat || e instanceof Event || e instanceof Photo) {
                                    MapPoint point = new MapPoint();
                                    point.id = e.getId();
                                    point.title = e.getTitle();
                                    point.descripteion = e.getContent();
                                    point.lat = e.getLat();
                                    point.lng = e.getLng();
                                    // The same getItemType value forms the entryMap key below,
                                    // which lets taps and popups find this entry again.
                                    point.type = e.getItemType();
                                    // Photos get no ectryType or fileUrl. For Events, fileUrl
                                    // holds HostPhotoUrl.
                                    if (e instanceof Chat) {
                                        point.ectryType = ((Chat) e).Type;
                                        point.fileUrl = ((Chat) e).FileUrl;
                                    } else if (e instanceof Event) {
                                        point.ectryType = ((Event) e).Type;
                                        point.fileUrl = ((Event) e).HostPhotoUrl;
                                    }
                                    point.style = style;
                                    points.add(point);

                                    entryMap.put(e.getItemType()+"_"+e.getId(), e);
                                }
                            }
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // No map plugin: the entries stay in allList and entryMap.
                                        if (mMapController == null) {
                                            return;
                                        }

                                        // Only style 6 loads with flag 1 zoom to range 19. Loads
                                        // started by camera or location events keep the current
                                        // zoom.
                                        if (style == 6 && flag == 1){
                                            mMapController.setInitialRange(19);
                                        }

                                        Log.e(TAG,"run: +++++++++++++++++执行画点");

                                        mMapController.setPoints(1, points);
                                        initList();

                                    }
                                });
                            }
                        }
                    }
                isLoadData = false;
            }
        });
    }

    /**
     * Runs only when ads are enabled and the fragment is attached. Each container is shown and
     * filled through insertAds or hidden, following the event's top and bottom flags. It runs on
     * every event arrival.
     */
    private void configAds(){
        if (isADSVisible && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (event.isTopAdsVisible()) {
                        topAdsContainer.setVisibility(View.VISIBLE);
                        adsProxy.insertAds(getActivity(), topAdsContainer, 2);
                    } else {
                        topAdsContainer.setVisibility(View.GONE);
                    }

                    if (event.isBottomAdsVisible()) {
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
     * Applies the flag chosen in onCreate. It runs on the UI thread once the event arrives.
     */
    private void configTabSearchButtons() {
        if (isTabButtonsShow) {
            cardTopButtons.setVisibility(View.VISIBLE);
        }else {
            cardTopButtons.setVisibility(View.GONE);
        }
    }

    // Shows the first discovered place near the current location when the map area has no points
    private void getDisCoverList() {

        // Uses the app's stored location, not the camera centre, in the form "lat,lng@map". For
        // example 52.5 and 13.4 give "52.5,13.4@map".
        String geoCode = "" + AppConfiguration.get().lat +
                "," + AppConfiguration.get().lng +
                "@map";

        EventProxy.getInstance().getList(geoCode, 8, true, new EventCallback() {

            @Override
            public void callback(List<Event> events) {
                if (ret == 1)
                    if(events.size() > 0) {

                   final Event mevent = events.get(0);
                        final List<MapPoint> points = new ArrayList<>();
                        MapPoint point = new MapPoint();
                        point.id = mevent.getId();
                        point.title = mevent.getTitle();
                        point.descripteion = mevent.getContent();
                        point.lat = mevent.getLat();
                        point.lng = mevent.getLng();
                        point.type = mevent.getItemType();
                        point.style = style;
                        points.add(point);

                       final MapPoint point1 = point;
                        // The event is keyed in entryMap so tapping its marker or opening its
                        // popup resolves to it.
                        entryMap.put(mevent.getItemType()+"_"+mevent.getId(), mevent);
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                 // In style 6 the place is also posted as a one-item list.
                                 if (style == 6) {
                                        list.clear();
                                        list.add(mevent);
                                        EventBus.getBus().post(new SetListDataEvent(id_2, list));
                                    }

                                    // There is no null check here because getDisCoverList is only
                                    // called from the controller's own callback, so the controller
                                    // exists. The single point is placed and the zoom set to range
                                    // 19.
                                    mMapController.setPoint(point1);
                                    mMapController.setInitialRange(19);

                                }
                            });
                        }
                    }
            }
        });
    }

    /**
     * Fills the shared marker popup. It remembers the last bound event or chat, so a tap on the
     * detail acts on the marker currently shown.
     */
    public class PopupViewHolder extends MapPopupViewHolder {
        private final View mInflate;

        private Event event;
        private Chat chat;
        private final CharSequence mDefaultDetail;

        public PopupViewHolder(View inflate) {
            super(inflate);
            mInflate = inflate;
            // The layout's original detail text is saved so each bind can restore it. Without
            // this, a BUY or SELL label would carry over to the next marker.
            mDefaultDetail = ((TextView) inflate.findViewById(R.id.tv_detail)).getText();
        }

        @Override
        public void bindData(final MapPoint mapPoint) {
            TextView tvTitle = (TextView) mInflate.findViewById(R.id.tv_title);
            final ImageView iconView = (ImageView) mInflate.findViewById(R.id.icon_view);
            TextView tvDetail = (TextView) mInflate.findViewById(R.id.tv_detail);
            MaterialRatingBar ratingUserScore = (MaterialRatingBar) mInflate.findViewById(R.id.rating_user_score);
            // Title visibility is reset on every bind because the type 78 chat branch hides it.
            tvTitle.setVisibility(View.VISIBLE);
            tvDetail.setText(mDefaultDetail);

            tvDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click reads the event and chat fields at tap time, so it follows the
                    // most recent bind rather than the point this listener was created for.
                    if (mapPoint.type == 0) {
                        if(event.isUserProfile()){
                            ActivityHelper.goProfile(getActivity(), Math.abs(event.AccountID));
                        }else{
                            ActivityHelper.goEvent(getActivity(), event);
                        }
                    }else if (mapPoint.type == 2) {
                        if (chat.Type == 78) {
                            ItemActivity.goActivity(getActivity(), chat.getFollowingId(), chat.getId());
                        }
                        else{
                            ItemActivity.goActivity(getActivity(), chat.getFollowingId(), chat.getId());
                        }
                    }
                }
            });

            if (mapPoint.type == 0) {
                iconView.setVisibility(View.VISIBLE);
                event = (Event) entryMap.get(mapPoint.type+"_" + mapPoint.id);
                ratingUserScore.setVisibility(View.VISIBLE);

                // An empty rating shows 0 stars. Otherwise the text is parsed as a float, so "4.5"
                // shows 4.5 stars.
                String rating = event.getTransferInfo("rating");
                if (TextUtils.isEmpty(rating)){
                    ratingUserScore.setRating(0);
                }else {
                    ratingUserScore.setRating(Float.parseFloat(rating));
                }

                if(event.isUserProfile()){
                    // Draws an initials avatar with a colour based on AccountID. The icon's layout
                    // width is used as the size.
                    FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), iconView.getLayoutParams().width, iconView);
                }else{
                    if(!TextUtils.isEmpty(event.CoverUrl)) {

                        // The cover image is resized to a square of the icon's width and
                        // centre-cropped.
                        Picasso.with(getActivity()).load(event.CoverUrl)
                           .resize(iconView.getLayoutParams().width, iconView.getLayoutParams().width)
                           .centerCrop()
                           .into(iconView);

                    } else {
                        FaceLoader.load(iconView.getContext(), Math.abs(event.AccountID), Util.getShortName(event.FirstName, event.LastName), Util.getBackgroundColor(event.AccountID), iconView.getLayoutParams().width, iconView);
                    }
                }

                // Profiles show the account name. Other events show DeviceName.
                if(!event.isUserProfile()) {
                    tvTitle.setText(event.DeviceName);
                }else{
                    tvTitle.setText(event.getAccountName());
                }
            }else if (mapPoint.type == 2){
                chat = (Chat) entryMap.get(mapPoint.type+"_" + mapPoint.id);
                ratingUserScore.setVisibility(View.GONE);
                tvTitle.setText(chat.getTitle());
                iconView.setVisibility(View.GONE);

                // For type 78 the title is hidden, and the detail reads BUY for positive Points
                // and SELL for negative Points. Zero leaves the detail at its empty default.
                if(chat.Type == 78) {
                    iconView.setVisibility(View.VISIBLE);
                    tvTitle.setVisibility(View.GONE);
                    if(chat.Points > 0) {
                        tvDetail.setText("BUY");
                    } else if(chat.Points < 0) {
                        tvDetail.setText("SELL");
                    }
                }
                // A chat's file image is preferred. Without one, an initials avatar of the chat's
                // author is drawn.
                if(!TextUtils.isEmpty(chat.FileUrl)) {
                    Picasso.with(getActivity()).load(chat.FileUrl)
                       .resize(iconView.getLayoutParams().width, iconView.getLayoutParams().width)
                       .centerCrop()
                       .into(iconView);
                } else {
                    FaceLoader.load(iconView.getContext(), Math.abs(chat.AccountID), Util.getShortName(chat.m_FirstName, chat.m_LastName), Util.getBackgroundColor(chat.AccountID), iconView.getLayoutParams().width, iconView);
                }
            }
        }
    }


    /**
     * A kMenuStyle value, when present, must parse as an int. The command ":" then runs on
     * categoryId, and its results fill a new CategoryView added to the slide layout on the UI
     * thread. Each call adds another view, which is why loadKmenu guards on categoryId.
     */
    private void configMapKmenu(final Event event, final long categoryId, boolean force) {
        if(event.hasTransferInfo("kMenuStyle")) {
            kMenuStyle = Integer.parseInt(event.getTransferInfo("kMenuStyle"));
        }

        EventProxy.getInstance().command(categoryId, ":", null, null, force, new CommandCallback() {
            @Override
            public void callback() {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getAll reads the entries returned by this command's response.
                            data = getAll();
                            kMenuView = new CategoryView(getActivity());
                            kMenuView.setStyle(kMenuStyle);
                            kMenuView.getContentView();
                            kMenuView.setData(data);
                            kMenuView.setCount(count);
                            kMenuView.setHOrientation(true);
                            kMenuView.getContentView();
                            mlayoutView.addView(kMenuView.getContentView());
                        }
                    });
                }
            }
        });
    }


    /**
     * Menu style used when the event has no kMenuStyle value.
     */
    int kMenuStyle = 0;

    /**
     * Builds the search bar at most once, since a non-null searchView skips it. It is shown only
     * when the search text matched the resource. A click starts a voice or text search over
     * allList, filtered like the list tab.
     */
    private void configSearch() {
        if (searchView == null) {
            if (isSearchTextShow) {
                searchContainer.setVisibility(View.VISIBLE);
                searchView = new SearchView(getActivity());
                View view1 = searchView.getContentView();
                view1.setBackgroundResource(android.R.color.transparent);
                searchView.config(event,new SearchView.Callback() {
                    @Override
                    public void clickCallback(boolean forSpeech) {
                        List<Entry> entries = new ArrayList<>();
                        for(Entry e : allList){
                            if (e instanceof Event ||
                                    e instanceof Chat ||
                                    e instanceof Photo||
                                    e instanceof Comment ||
                                    e instanceof Like ||
                                    e instanceof Quiz ) {
                                entries.add(e);
                            }
                        }

                        if (forSpeech) {
                            SearchActivity.speech(getActivity(), getResources().getString(R.string.search),
                                    event.getTransferInfo("itext"), id_2, entries);
                        } else {
                            SearchActivity.search(getActivity(), getResources().getString(R.string.search),
                                    event.getTransferInfo("itext"), id_2, entries);
                        }
                    }

                    // Typing and text changes are ignored. Only a click starts a search.
                    @Override
                    public void textCallback(String text) {

                    }

                    @Override
                    public void changedCallback(String text) {

                    }
                });
                searchContainer.addView(view1);
            }else {
                searchContainer.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Forwards the low-memory signal to the map, which needs these lifecycle calls passed on by
     * the fragment.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if(mMapController != null) {
            mMapController.onLowMemory();
        }
    }

    /**
     * Lets the map save its own state into the same bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(mMapController != null) {
            mMapController.onSaveInstanceState(bundle);
        }
    }

    /**
     * Map resume and pause follow pager visibility rather than onResume. The remembered flag lets
     * onInitComplete resume a map that became ready while the fragment was visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        isUserVisible = isVisibleToUser;
        if(mMapController != null) {
            if(isVisibleToUser) {
                mMapController.onResume();
            } else {
                mMapController.onPause();
            }
        }
    }

    /**
     * The map is destroyed and the bus listener removed before the fragment itself is destroyed.
     */
    @Override
    public void onDestroy() {
        if(mMapController != null) {
            mMapController.onDestroy();
        }
        EventBus.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Acts only inside MainActivity. It recenters through refreshPoint, then reloads with flag 0
     * whatever the isLoadData flag says.
     */
    @Subscribe
    public void whenLocationCurrectly(LocationInitialEvent ev) {
        if(getActivity() != null && getActivity() instanceof MainActivity) {
            CLog.i(TAG, "Receive a location : " + AppConfiguration.get().lat + " , " + AppConfiguration.get().lng);
            refreshPoint();

            loadData(lat, lng, radius,0);
        }
    }

    @Override
    public void setAdsVisible(boolean isVisible) {
        isADSVisible = isVisible;
    }

    /**
     * Created lazily in onInitComplete and passed to the controller as the marker popup.
     */
    private PopupViewHolder mHolder;

    /**
     * The map is not resumed here. Resuming is handled through setUserVisibleHint and
     * onInitComplete.
     */
    @Override
    public void onResume() {
        super.onResume();

    }

}
