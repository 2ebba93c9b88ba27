/*
 * Feeds a RecyclerView timeline: entries arrive through setData, insertData and appendData, are
 * merged with optional header objects into list, and the subset passing the text filter is copied
 * into shows, which every adapter callback indexes. getItemViewType picks a view-type constant
 * from the entry's class, the configured style, the main event mEvent and the app configuration.
 * onCreateViewHolder turns that constant into either a wrapper around a prebuilt header view or a
 * freshly inflated tile holder. A separate sticky-header adapter groups Like and Event rows by the
 * first letter of their t_Spell. setMainEvent must be called before chat, event or some like
 * entries are shown, because view-type selection dereferences mEvent for them unless style is
 * above 100.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.model.Geo;
import com.garmeren.android.model.Like;
import com.garmeren.android.model.Photo;
import com.garmeren.android.model.Quiz;
import com.garmeren.android.utils.CustomizeFactory;
import com.garmeren.android.view.timeline.APPSHolder;
import com.garmeren.android.view.timeline.CcdnNodeHolder;
import com.garmeren.android.view.timeline.CcdnPointHolder;
import com.garmeren.android.view.timeline.ChannelSATSquareHolder;
import com.garmeren.android.view.timeline.ChannelSquareHolder;
import com.garmeren.android.view.timeline.ChatBriefHolder;
import com.garmeren.android.view.timeline.ChatFullHolder;
import com.garmeren.android.view.timeline.ChatNormalHolder;
import com.garmeren.android.view.timeline.ChatPeriscopeHolder;
import com.garmeren.android.view.timeline.ChatRedHolder;
import com.garmeren.android.view.timeline.ChatRichHolder;
import com.garmeren.android.view.timeline.ChatSimpleHolder;
import com.garmeren.android.view.timeline.ChatSimpleNormalHolder;
import com.garmeren.android.view.timeline.ChatSquareHolder;
import com.garmeren.android.view.timeline.ChatTrashHolder;
import com.garmeren.android.view.timeline.ChatVSHolder;
import com.garmeren.android.view.timeline.ChatVerifyHolder;
import com.garmeren.android.view.timeline.ChatYkItem2Holder;
import com.garmeren.android.view.timeline.ChatYkItem3Holder;
import com.garmeren.android.view.timeline.ChatYkItem4Holder;
import com.garmeren.android.view.timeline.ChatYkItem5Holder;
import com.garmeren.android.view.timeline.CommentViewHolder;
import com.garmeren.android.view.timeline.EventAdminHolder;
import com.garmeren.android.view.timeline.EventExpertHolder;
import com.garmeren.android.view.timeline.EventGroupHolder;
import com.garmeren.android.view.timeline.EventLawyerHolder;
import com.garmeren.android.view.timeline.EventPeopleHolder;
import com.garmeren.android.view.timeline.EventTopHolder;
import com.garmeren.android.view.timeline.EventViewHolder;
import com.garmeren.android.view.timeline.MapEventViewHolder;
import com.garmeren.android.view.timeline.MatchReplayHolder;
import com.garmeren.android.view.timeline.MatchReserveHolder;
import com.garmeren.android.view.timeline.NewsFileHolder;
import com.garmeren.android.view.timeline.PhotoViewHolder;
import com.garmeren.android.view.timeline.RoomHorizotalHolder;
import com.garmeren.android.view.timeline.RoomSquareHolder;
import com.garmeren.android.view.timeline.RoomViewHolder;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.module.ama.AmaContentTile;
import com.garmeren.module.forum.EventSubjectHolder;
import com.garmeren.module.forum.ForumTopicHolder;
import com.garmeren.module.fund.holder.FundItemChatViewHolder;
import com.garmeren.module.fund.holder.FundViewHolder;
import com.garmeren.module.job.JobBoardHolder;
import com.garmeren.module.market.MarketPlaceHolder;
import com.garmeren.module.poker.RoomPlayerHolder;
import com.garmeren.module.poker.RoomTrainHolder;
import com.garmeren.module.poker.RoomWatchHolder;
import com.garmeren.module.sat.SatExpertHolder;
import com.garmeren.module.team.ChatMemberHolder;
import com.garmeren.module.team.EventMemberHolder;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private static final String TAG = MainListAdapter.class.getSimpleName();

    /**
     * View types 0 to 9 belong to the header and footer objects, whose views are built outside the
     * adapter and only wrapped here. Types 11 to 66 are inflated tiles for content entries. Any
     * value above 100 is a custom style that falls through to the default branch of
     * onCreateViewHolder.
     */
    private static final int VIEWTYPE_TOP = 0;
    private static final int VIEWTYPE_CATEGORY = 1;
    private static final int VIEWTYPE_CATEGORY2 = 2;
    private static final int VIEWTYPE_FOOTER = 3;
    private static final int VIEWTYPE_FORM_60 = 4;
    private static final int VIEWTYPE_EVENT_GROUP = 5;
    private static final int VIEWTYPE_DESCRIPTION = 6;
    private static final int VIEWTYPE_MAP = 7;
    private static final int VIEWTYPE_AUTOPLAY = 8;
    private static final int VIEWTYPE_SEARCH = 9;

    /**
     * Content tile types. Several of them share a layout or a holder class, so a type constant
     * identifies a holder choice, not a distinct layout.
     */
    private static final int VIEWTYPE_CHAT_NORMAL = 11;
    private static final int VIEWTYPE_CHAT_SQUARE = 12;
    private static final int VIEWTYPE_CHAT_FULL = 13;
    private static final int VIEWTYPE_LIKE = 14;
    private static final int VIEWTYPE_COMMENT = 15;
    private static final int VIEWTYPE_EVENT_HORIZOTAL = 16;
    private static final int VIEWTYPE_EVENT_SQUARE = 17;
    private static final int VIEWTYPE_EVENT_OVAL = 18;
    private static final int VIEWTYPE_EVENT_DEFAULT = 19;
    private static final int VIEWTYPE_CHAT_AMA = 20;
    private static final int VIEWTYPE_OTHER = 21;
    private static final int VIEWTYPE_CHAT_SIMPLE = 22;
    private static final int VIEWTYPE_EVENT_PEOPLE = 23;
    private static final int VIEWTYPE_CHAT_RICH = 24;
    private static final int VIEWTYPE_CHAT_YK_ITEM_2 = 25;
    private static final int VIEWTYPE_EVENT_ADMIN = 26;
    private static final int VIEWTYPE_CHAT_VERIFY = 27;
    private static final int VIEWTYPE_EVENT_EXPERT = 28;
    private static final int VIEWTYPE_EVENT_LAWYER = 29;
    private static final int VIEWTYPE_EVENT_SLIM = 30;
    private static final int VIEWTYPE_EVENT_TITLE = 31;
    private static final int VIEWTYPE_CHAT_RED = 32;
    private static final int VIEWTYPE_CHAT_BRIEF = 33;
    private static final int VIEWTYPE_CHAT_YK_ITEM_3 = 34;
    private static final int VIEWTYPE_CHAT_YK_ITEM_4 = 35;
    private static final int VIEWTYPE_CHAT_YK_ITEM_5 = 36;
    private static final int VIEWTYPE_CHAT_TRASH = 37;
    private static final int VIEWTYPE_CHAT_PERISCOPE = 38;
    private static final int VIEWTYPE_PHOTO = 39;
    private static final int VIEWTYPE_CHAT_AUTO_MOBILES = 40;
    private static final int VIEWTYPE_CHAT_JOB_BOARD = 41;
    private static final int VIEWTYPE_MARKET_ITEM = 42;
    private static final int VIEWTYPE_CHAT_APPS = 43;

    private static final int VIEWTYPE_CHAT_FILE = 44;
    private static final int VIEWTYPE_MAP_HORIZOTAL = 45;
    private static final int VIEWTYPE_EVENT_FUND = 46;
    private static final int VIEWTYPE_CHAT_FUND = 47;
    private static final int VIEWTYPE_MATCH_RESERVE = 48;
    private static final int VIEWTYPE_MATCH_REPLAY = 49;
    private static final int VIEWTYPE_EVENT_TOP = 50;
    private static final int VIEWTYPE_EVENT_MEMBER = 51;
    private static final int VIEWTYPE_LIKE_PLAY = 52;
    private static final int VIEWTYPE_LIKE_TRAIN = 53;
    private static final int VIEWTYPE_LIKE_WATCH = 54;
    private static final int VIEWTYPE_CHAT_MEMBER = 55;
    private static final int VIEWTYPE_CHAT_ZORRO = 56;
    private static final int VIEWTYPE_EVENT_HOR_2 = 57;
    private static final int VIEWTYPE_ROOM_SQUARE = 58;
    private static final int VIEWTYPE_ROOM_HORIZOTAL = 59;
    private static final int VIEWTYPE_CHANNEL_SQUARE = 60;
    private static final int VIEWTYPE_CHAT_AMA_EXPERT = 61;
    private static final int VIEWTYPE_CHAT_SIMPLE_NORMAL = 62;
    private static final int VIEWTYPE_COMMENT_CCDN_NODE = 63;
    private static final int VIEWTYPE_COMMENT_CCDN_POINT = 64;
    private static final int VIEWTYPE_CHAT_PRACTICE_TEXT = 65;
    private static final int VIEWTYPE_CHANNEL_SQUARE_SPECIAL = 66;

    /**
     * Main event whose ID, transfer info and flags such as isForum or isTeam steer
     * getItemViewType. It is also handed to every new holder through setChannel.
     */
    private Event mEvent;
    /**
     * Each of these optional header objects is placed into the list by joinInitData only when
     * non-null, and its contentView becomes the whole row.
     */
    public TopObject topObject;
    public KMenuObject kMenuObject;
    public KMenuObject2 kMenuObject2;
    /**
     * Created eagerly, so it is never null. It is appended to shows only when its contentView has
     * been set.
     */
    public FootObject footObject = new FootObject();
    public Form60Object form60Object;
    public MapObject mapObject;
    public DescriptionObject descriptionObject;
    public AutoplayObject autoplayobject;
    public SearchObject searchObject;
    /**
     * Entries supplied by insertData; joinInitData places them after the top and menu headers.
     */
    List<Entry> extList = new ArrayList<>();

    /**
     * Entries supplied by setData; joinInitData places them last, after the description and
     * autoplay rows.
     */
    List<Entry> norList = new ArrayList<>();
    /**
     * Every entry in display order before filtering, including headers and appended pages. shows
     * holds the filtered copy plus the footer, and positions used by RecyclerView refer to shows,
     * not list.
     */
    public List<Entry> list = new ArrayList<>();
    public List<Entry> shows = new ArrayList<>();
    /**
     * Every holder created by onCreateViewHolder is appended here.
     */
    private List<BaseViewHolder> allHolders = new ArrayList();
    private Activity mActivity;
    /**
     * Drives view-type selection and is passed to several holder constructors. Values above 100
     * replace the type of every non-header entry and name a custom tile class.
     */
    private int style;
    private int tileWidth;
    private String customizeStylePackage;

    /**
     * Substring filter applied by filtEntries; null or empty lets every entry through.
     */
    private String filterText;

    public MainListAdapter(Activity activity) {
        this.mActivity = activity;
    }

    public void setMainEvent(Event event) {
        this.mEvent = event;
    }

    /**
     * Rebuilds shows from the whole of list rather than from the previous shows, so widening or
     * clearing the filter brings back hidden entries, including pages added by appendData. The
     * footer is re-added at the end after filtering.
     */
    public void setTextFilter(String filter) {
        filterText = filter;
        shows.clear();
        filtEntries(list);
        if (footObject.contentView != null) {
            shows.add(footObject);
        }
        notifyDataSetChanged();
    }

    /**
     * Holds the most recently created holder, overwritten on each onCreateViewHolder call, and is
     * null after the default branch finds no custom tile.
     */
    BaseViewHolder holder = null;

    public BaseViewHolder getHolder() {
        return holder;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
    }

    public void setCustomizeStylePackage(String packageName) {
        this.customizeStylePackage = packageName;
    }

    public Entry getItem(int idx) {
        return shows.get(idx);
    }

    /**
     * Replaces the trailing data set and rebuilds everything. Because joinInitData clears list,
     * any pages added earlier through appendData are dropped.
     */
    public void setData(List<Entry> data) {
        norList.clear();
        norList.addAll(data);
        joinInitData();
    }

    /**
     * Counts only the two source lists set by setData and insertData. Entries added through
     * appendData live in list alone and are not counted here.
     */
    public boolean hasData() {
        return extList.size() > 0 || norList.size() > 0;
    }

    /**
     * Collects ids from Chat entries with a positive id. A chat with related items contributes
     * those ids instead of its own. Example: chat 5 with relationItems [7, 8] followed by chat 9
     * with none gives [7, 8, 9]. Non-chat entries are skipped, and the result is an empty array
     * when no chat qualifies.
     */
    public long[] getDataIds() {
        long[] items = null;
        if (list != null) {
            List<Long> tempList = new ArrayList<>();
            for (Entry temp : list) {
                if (temp instanceof Chat && temp.getId() != null && temp.getId() > 0) {
                    Chat tmp = (Chat) temp;
                    if (tmp.relationItems != null && tmp.relationItems.size() > 0) {
                        tempList.addAll(tmp.relationItems);
                    } else {
                        tempList.add(temp.getId());
                    }
                }
            }
            // Copies into a primitive array, unboxing each Long.
            items = new long[tempList.size()];
            for (int i = 0; i < tempList.size(); i++) {
                items[i] = tempList.get(i);
            }
        }
        return items;
    }

    /**
     * Replaces the entries that sit between the headers and the description row, then rebuilds
     * like setData does.
     */
    public void insertData(List<Entry> data) {
        extList.clear();
        extList.addAll(data);
        joinInitData();
    }

    /**
     * Rebuilds list and shows from scratch. The order is form60, search when position is 0, map,
     * top, both menus, extList, search when position is 1, description, autoplay, then norList.
     * Appended pages are not kept.
     */
    public void joinInitData() {
        list.clear();
        shows.clear();
        // Reports the emptied data before rebuilding; a second notify follows once shows is filled
        // again.
        notifyDataSetChanged();
        List<Entry> temps = new ArrayList<>();

        if (form60Object != null) {
            temps.add(form60Object);
        }
        // position selects one of two slots for the search row: 0 puts it ahead of the map and top
        // headers, 1 puts it after the inserted entries. Any other value leaves it out.
        if (searchObject != null && searchObject.position == 0) {
            temps.add(searchObject);
        }
        if (mapObject != null) {
            temps.add(mapObject);
        }
        if (topObject != null) {
            temps.add(topObject);
        }
        if (kMenuObject != null) {
            temps.add(kMenuObject);
        }
        if (kMenuObject2 != null) {
            temps.add(kMenuObject2);
        }

        temps.addAll(extList);
        if (searchObject != null && searchObject.position == 1) {
            temps.add(searchObject);
        }

        if (descriptionObject != null) {
            temps.add(descriptionObject);
        }
        // The autoplay row is added only when there is trailing data for it to precede.
        if (autoplayobject != null && norList.size() > 0) {
            temps.add(autoplayobject);
        }

        temps.addAll(norList);

        list.addAll(temps);
        // Only shows is filtered; list keeps every entry so setTextFilter can refilter later.
        filtEntries(temps);
        if (footObject.contentView != null) {
            shows.add(footObject);
        }
        notifyDataSetChanged();
    }

    /**
     * Adds a page at the end. The footer is removed first so the new entries land before it, then
     * it is put back as the last row.
     */
    public void appendData(List<Entry> data) {
        if (footObject.contentView != null) {
            shows.remove(footObject);
        }
        list.addAll(data);
        filtEntries(data);
        if (footObject.contentView != null) {
            shows.add(footObject);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends the entries of waitList that pass the filter to shows, without clearing it first.
     * Search rows always pass, and an empty filter passes everything.
     */
    private void filtEntries(List<Entry> waitList) {
        for (Entry entry : waitList) {
            if (entry instanceof SearchObject || TextUtils.isEmpty(filterText)) {
                shows.add(entry);
            } else {
                // Only the entry's title and content are lower-cased; filterText is compared as
                // given, so the match ignores case only when the filter is already lower-case.
                // Example: filter "goal" matches title "Big GOAL" because it becomes "big goal".
                if ((!TextUtils.isEmpty(entry.getTitle()) && entry.getTitle().toLowerCase().contains(filterText))
                        || (!TextUtils.isEmpty(entry.getContent()) && entry.getContent().toLowerCase().contains(filterText))) {
                    shows.add(entry);
                }
            }
        }
    }

    /**
     * Walks list from the end: i = 1 reads the last index size - 1, and i = size reads index 0. It
     * returns the first positive time found, or 0 when none has one or the list is empty. Headers
     * and appended pages count, since list holds them all.
     */
    public Long getLastItemTime() {
        Long time = 0L;
        for (int i = 1; i <= list.size(); i++) {
            Entry temp = list.get(list.size() - i);
            if (temp.getTime() != null && temp.getTime() > 0) {
                time = temp.getTime();
                break;
            }
        }
        return time;
    }

    /**
     * Counts content entries of the six listed model types in list and adds one when at least one
     * is found. Example: 20 chats plus a header and the footer give 21; a list of headers only
     * gives 0.
     */
    public int getNextDataPage() {
        int nt = 0;
        for (Entry entry : list) {
            if (entry instanceof Event || entry instanceof Chat || entry instanceof Geo || entry instanceof Comment
                    || entry instanceof Like || entry instanceof Quiz) {
                nt++;
            }
        }
        if (nt > 0) {
            nt++;
        }
        return nt;
    }

    /**
     * Header marker classes. Their concrete type alone selects the view type in getItemViewType,
     * and each supplies a prebuilt contentView that onCreateViewHolder wraps unchanged.
     */
    public static class TopObject extends ExtraObject {
        public int getItemType() {
            return 7;
        }
    }

    public static class DescriptionObject extends ExtraObject {

    }

    public static class KMenuObject extends ExtraObject {
    }

    public static class KMenuObject2 extends ExtraObject {
    }

    public static class Form60Object extends ExtraObject {

    }

    public static class MapObject extends ExtraObject {

    }

    public static class AutoplayObject extends ExtraObject {
    }

    /**
     * 0 or 1 choose where joinInitData inserts the search row.
     */
    public static class SearchObject extends ExtraObject {
        public int position = 0;
    }

    /**
     * Unlike the other markers, this is not placed by joinInitData. It arrives inside the data
     * lists and gets its own inflated group tile instead of a prebuilt view.
     */
    public static class EventGroup extends ExtraObject {
        public List<Event> events;
    }

    /**
     * Maps each view-type constant to a holder. Header types wrap the matching field's
     * contentView, so that field must still be non-null when RecyclerView asks for its type.
     * Content types inflate a layout into parent without attaching it.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEWTYPE_TOP:
                holder = new JustViewHolder(topObject.contentView);
                break;

            case VIEWTYPE_CATEGORY:
                holder = new JustViewHolder(kMenuObject.contentView);
                break;

            case VIEWTYPE_CATEGORY2:
                holder = new JustViewHolder(kMenuObject2.contentView);
                break;

            case VIEWTYPE_FOOTER:
                holder = new JustViewHolder(footObject.contentView);
                break;

            case VIEWTYPE_FORM_60:
                holder = new JustViewHolder(form60Object.contentView);
                break;

            case VIEWTYPE_EVENT_GROUP:
                holder = new EventGroupHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_group, parent, false));
                break;

            case VIEWTYPE_DESCRIPTION:
                holder = new JustViewHolder(descriptionObject.contentView);
                break;

            case VIEWTYPE_MAP:
                holder = new JustViewHolder(mapObject.contentView);
                break;

            case VIEWTYPE_MAP_HORIZOTAL:
                // Three branches set shouldFullSpan, and onViewAttachedToWindow reads it to
                // stretch the row across all staggered-grid columns.
                holder = new MapEventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_horizontal, parent, false), -2);
                holder.shouldFullSpan = true;
                break;

            case VIEWTYPE_AUTOPLAY:
                holder = new JustViewHolder(autoplayobject.contentView);
                break;

            case VIEWTYPE_SEARCH:
                holder = new JustViewHolder(searchObject.contentView);
                break;

            case VIEWTYPE_CHAT_NORMAL:
                // When the configured APP is "poollive", the normal, full and red chat types all
                // produce ChatVSHolder, so these three types then share one tile.
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    holder = new ChatVSHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_vs, parent, false));
                } else
                    holder = new ChatNormalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_normal, parent, false));
                break;
            case VIEWTYPE_CHAT_SQUARE:
                holder = new ChatSquareHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_square, parent, false));
                break;
            case VIEWTYPE_CHAT_TRASH:
                holder = new ChatTrashHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_trash, parent, false));
                break;
            case VIEWTYPE_CHAT_FULL:
                if ("poollive".equals(AppConfiguration.get().APP))
                    holder = new ChatVSHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_vs, parent, false));
                else
                    holder = new ChatFullHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_full, parent, false));
                break;
            case VIEWTYPE_LIKE:
                holder = new RoomViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile, parent, false));
                break;
            case VIEWTYPE_COMMENT:
                holder = new CommentViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.activities_list_tile, parent, false));
                break;
            case VIEWTYPE_COMMENT_CCDN_NODE:
                holder = new CcdnNodeHolder(LayoutInflater.from(mActivity).inflate(R.layout.ccdn_node_tile, parent, false));
                break;
            case VIEWTYPE_COMMENT_CCDN_POINT:
                holder = new CcdnPointHolder(LayoutInflater.from(mActivity).inflate(R.layout.ccdn_point_tile, parent, false));
                break;
            case VIEWTYPE_EVENT_HORIZOTAL:
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_poollive_lmenu, parent, false), -2);
                } else
                    holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_horizontal, parent, false), -2);
                holder.shouldFullSpan = true;
                break;
            case VIEWTYPE_EVENT_SQUARE:
                // style is passed through so one holder class can vary its content for the current
                // style, while the layout is fixed per view type.
                holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_square, parent, false), style);
                break;
            case VIEWTYPE_EVENT_OVAL:
                holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_oval, parent, false), style);
                break;
            case VIEWTYPE_EVENT_DEFAULT:
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    holder = new EventSubjectHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_subject_layout, parent, false), style);
                } else {
                    holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_default, parent, false), style);
                }
                break;
            case VIEWTYPE_CHAT_AMA:
                holder = new AmaContentTile(LayoutInflater.from(mActivity).inflate(R.layout.ama_tile, parent, false));
                break;
            case VIEWTYPE_CHAT_AMA_EXPERT:
                holder = new SatExpertHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_sat_expert_remark, parent, false), style);
                break;

            case VIEWTYPE_CHAT_SIMPLE:
                holder = new ChatSimpleHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_simple, parent, false));
                break;

            case VIEWTYPE_EVENT_PEOPLE:
                holder = new EventPeopleHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_people, parent, false), style);
                break;

            case VIEWTYPE_CHAT_RICH:
                holder = new ChatRichHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_rich, parent, false));
                break;

            case VIEWTYPE_CHAT_YK_ITEM_2:
                holder = new ChatYkItem2Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item2, parent, false));
                break;

            case VIEWTYPE_EVENT_ADMIN:
                holder = new EventAdminHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_admin, parent, false), style);
                break;
            case VIEWTYPE_EVENT_MEMBER:
                // The member, chat-member and plain like holders all inflate room_tile and differ
                // only in holder class.
                holder = new EventMemberHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile, parent, false));
                break;

            case VIEWTYPE_CHAT_MEMBER:
                holder = new ChatMemberHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile, parent, false));
                break;

            case VIEWTYPE_CHAT_VERIFY:
                holder = new ChatVerifyHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_verify, parent, false));
                break;

            case VIEWTYPE_CHAT_APPS:
                holder = new APPSHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_apps_list, parent, false));
                break;

            case VIEWTYPE_EVENT_EXPERT:
                holder = new EventExpertHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_expert, parent, false), style);
                break;

            case VIEWTYPE_EVENT_LAWYER:
                holder = new EventLawyerHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_lawyer, parent, false), style);
                break;

            case VIEWTYPE_EVENT_FUND:
                holder = new FundViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_fund, parent, false));
                break;
            case VIEWTYPE_CHAT_FUND:
                holder = new FundItemChatViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.fund_item_chat, parent, false));
                break;

            case VIEWTYPE_EVENT_SLIM:
                holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_slim, parent, false), style);
                break;

            case VIEWTYPE_EVENT_TITLE:
                holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_title, parent, false), style);
                break;
            case VIEWTYPE_CHAT_RED:
                if ("poollive".equals(AppConfiguration.get().APP))
                    holder = new ChatVSHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_vs, parent, false));
                else
                    holder = new ChatRedHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_red, parent, false));
                break;

            case VIEWTYPE_CHAT_BRIEF:
                holder = new ChatBriefHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_brief, parent, false));
                break;

            case VIEWTYPE_CHAT_YK_ITEM_3:
                holder = new ChatYkItem3Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item3, parent, false));
                break;

            case VIEWTYPE_CHAT_YK_ITEM_4:
                holder = new ChatYkItem4Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item4, parent, false));
                break;
            case VIEWTYPE_CHAT_YK_ITEM_5:
                holder = new ChatYkItem5Holder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_yk_item5, parent, false));
                break;

            case VIEWTYPE_CHAT_PERISCOPE:
                holder = new ChatPeriscopeHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_periscope, parent, false));
                break;

            case VIEWTYPE_PHOTO:
                holder = new PhotoViewHolder(LayoutInflater.from(this.mActivity).inflate(R.layout.photo_tile, parent, false));
                break;

            case VIEWTYPE_CHAT_AUTO_MOBILES:
                holder = new ForumTopicHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_forum_topic, parent, false));
                break;

            case VIEWTYPE_CHAT_JOB_BOARD:
                holder = new JobBoardHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_job_board, parent, false));
                break;

            case VIEWTYPE_MARKET_ITEM:
                holder = new MarketPlaceHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_market_place, parent, false));
                break;

            case VIEWTYPE_CHAT_FILE:
                holder = new NewsFileHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_news_file, parent, false));
                break;
            case VIEWTYPE_MATCH_RESERVE:
                // Reserve and replay share match_tile_view; the holder class makes the difference.
                holder = new MatchReserveHolder(LayoutInflater.from(mActivity).inflate(R.layout.match_tile_view, parent, false));
                break;

            case VIEWTYPE_MATCH_REPLAY:
                holder = new MatchReplayHolder(LayoutInflater.from(mActivity).inflate(R.layout.match_tile_view, parent, false));
                break;

            case VIEWTYPE_EVENT_TOP:
                holder = new EventTopHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_top_view, parent, false));
                break;

            case VIEWTYPE_LIKE_PLAY:
                holder = new RoomPlayerHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_play_tile, parent, false));
                break;
            case VIEWTYPE_LIKE_TRAIN:
                holder = new RoomTrainHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_train_tile, parent, false));
                break;
            case VIEWTYPE_LIKE_WATCH:
                holder = new RoomWatchHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_watch_tile, parent, false));
                break;

            case VIEWTYPE_EVENT_HOR_2:
                holder = new EventViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.event_tile_hor_2, parent, false), -2);
                holder.shouldFullSpan = true;
                break;

            case VIEWTYPE_ROOM_SQUARE:
                holder = new RoomSquareHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile_square, parent, false));
                break;

            case VIEWTYPE_ROOM_HORIZOTAL:
                holder = new RoomHorizotalHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile_horizotal, parent, false));
                break;
            case VIEWTYPE_CHANNEL_SQUARE:
                holder = new ChannelSquareHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile_square, parent, false));
                break;
            case VIEWTYPE_CHANNEL_SQUARE_SPECIAL:
                holder = new ChannelSATSquareHolder(LayoutInflater.from(mActivity).inflate(R.layout.room_tile_square_special, parent, false));
                break;
            case VIEWTYPE_CHAT_SIMPLE_NORMAL:
                holder = new ChatSimpleNormalHolder(LayoutInflater.from(mActivity).inflate(R.layout.chat_tile_simple_normal, parent, false));
                break;

            default:
                // never hand out the previously created holder again
                holder = null;
                // Custom tiles need both a style above 100 and a package. Example: package "com.x"
                // with style 105 asks CustomizeFactory for "com.x.tile.CustomizeTile105".
                // VIEWTYPE_OTHER (21) and any unmatched type also end up here.
                if (viewType > 100 && !TextUtils.isEmpty(customizeStylePackage)) {
                    holder = CustomizeFactory.createViewHolder(mActivity, customizeStylePackage + ".tile.CustomizeTile" + style, parent);
                }
                if (holder == null) {
                    // Fallback row: an empty TextView whose bind and width calls do nothing, so
                    // unknown entries take a blank row instead of a null holder.
                    holder = new BaseViewHolder(new TextView(mActivity)) {

                        @Override
                        public void bindData(Entry e) {

                        }

                        @Override
                        public void setTileWidth(int width) {
                        }
                    };
                }
                break;
        }
        // Every holder is given the main event, this adapter and the activity before it is
        // returned, so holders can reach shared state during binding.
        if (holder != null) {
            holder.setChannel(mEvent);
            holder.setAdapter(this);
            holder.setActivity(mActivity);
            allHolders.add(holder);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Width is pushed on each bind, not at creation, so a change through setTileWidth reaches
        // recycled holders the next time they bind.
        holder.setTileWidth(tileWidth);

        Entry entry = shows.get(position);
        holder.bindData(entry);
        // The holder also receives the whole filtered list, not just its own entry.
        holder.bindDates(shows);
    }

    @Override
    public int getItemCount() {
        return shows.size();
    }

    /**
     * Checks run in a fixed order and the first match wins. Header markers come first, then a
     * style above 100 overrides every other entry type, and only after that do the model classes
     * decide. An unknown class yields VIEWTYPE_OTHER.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        Entry item = shows.get(position);

        if (item instanceof TopObject) {
            viewType = VIEWTYPE_TOP;

        } else if (item instanceof DescriptionObject) {
            viewType = VIEWTYPE_DESCRIPTION;

        } else if (item instanceof KMenuObject) {
            viewType = VIEWTYPE_CATEGORY;

        } else if (item instanceof KMenuObject2) {
            viewType = VIEWTYPE_CATEGORY2;

        } else if (item instanceof MapObject) {
            viewType = VIEWTYPE_MAP;

        } else if (item instanceof FootObject) {
            viewType = VIEWTYPE_FOOTER;

        } else if (item instanceof SearchObject) {
            viewType = VIEWTYPE_SEARCH;

        } else if (item instanceof Form60Object) {
            viewType = VIEWTYPE_FORM_60;

        } else if (item instanceof AutoplayObject) {
            viewType = VIEWTYPE_AUTOPLAY;

        } else if (item instanceof EventGroup) {
            viewType = VIEWTYPE_EVENT_GROUP;

        } else if (style > 100) {
            viewType = style;
        } else if (item instanceof Comment) {
            Comment comment = (Comment) item;
            // A comment with CommentType 90 and Type 1 or 6 returns one of the two ccdn types at
            // once; any other combination falls back to the plain comment tile.
            if (comment.CommentType.intValue() == 90) {
                if (comment.Type.intValue() == 1) {
                    return VIEWTYPE_COMMENT_CCDN_NODE;
                } else if (comment.Type.intValue() == 6) {
                    return VIEWTYPE_COMMENT_CCDN_POINT;
                }
            }

            viewType = VIEWTYPE_COMMENT;
        } else if (item instanceof Like) {
            Like like = (Like) item;
            // Styles 40, 41, 42, 46 and 44 each have a dedicated like tile. Otherwise the main
            // event's transfer info decides: with "timeline" present and kMenuChannelMenuStyle
            // equal to "4" the row is horizontal, and in every other case it is the plain room
            // tile.
            if (style == 40) {
                viewType = VIEWTYPE_LIKE_PLAY;
            } else if (style == 41) {
                viewType = VIEWTYPE_LIKE_TRAIN;
            } else if (style == 42) {
                viewType = VIEWTYPE_LIKE_WATCH;
            } else if (style == 46) {
                viewType = VIEWTYPE_ROOM_HORIZOTAL;
            } else if (style == 44) {
                viewType = VIEWTYPE_ROOM_SQUARE;
            } else {
                if (mEvent.hasTransferInfo("timeline")) {
                    viewType = "4".equals(mEvent.getTransferInfo("kMenuChannelMenuStyle")) ? VIEWTYPE_ROOM_HORIZOTAL : VIEWTYPE_LIKE;
                } else
                    viewType = VIEWTYPE_LIKE;
            }
        } else if (item instanceof Photo) {
            viewType = VIEWTYPE_PHOTO;
        } else if (item instanceof Chat) {
            Chat chat = (Chat) item;
            // Event-level checks come before per-chat checks, and type checks come before style
            // checks. Example: a chat of Type 16 in a style-2 list gets the AMA tile, not the
            // simple one, while a Type 29 chat becomes a forum topic in any event.
            if (mEvent.ID.longValue() == 99L) {
                viewType = VIEWTYPE_CHAT_TRASH;
            } else if (AppConfiguration.get().verifyId != null && (mEvent.ID.longValue() == AppConfiguration.get().verifyId.longValue() || mEvent.ID.longValue() == AppConfiguration.get().verifyingId.longValue() || mEvent.ID.longValue() == AppConfiguration.get().verifiedId.longValue()))
                viewType = VIEWTYPE_CHAT_VERIFY;
            else if (mEvent.isForum() || chat.Type.intValue() == 29)
                viewType = VIEWTYPE_CHAT_AUTO_MOBILES;
            else if (mEvent.isJob() || chat.Type.intValue() == 28)
                viewType = VIEWTYPE_CHAT_JOB_BOARD;
            else if (mEvent.isMarket())
                viewType = VIEWTYPE_MARKET_ITEM;
            else if (mEvent.isTeam()) {
                viewType = VIEWTYPE_CHAT_MEMBER;
            } else if (chat.Type.intValue() == 16)
                viewType = VIEWTYPE_CHAT_AMA;
            else if (chat.Type.intValue() == 96) {
                viewType = VIEWTYPE_CHAT_AMA_EXPERT;
            } else if (chat.Type.intValue() == 40)
                viewType = VIEWTYPE_CHAT_APPS;
            else if (chat.Type.intValue() == 33) {
                viewType = VIEWTYPE_CHAT_FUND;
            } else if (style == 1 || style == 6) {
                viewType = VIEWTYPE_CHAT_SQUARE;
            } else if (style == 2) {
                viewType = VIEWTYPE_CHAT_SIMPLE;
            } else if (style == 3) {
                viewType = VIEWTYPE_CHAT_SIMPLE_NORMAL;
            } else if (style == 14) {
                viewType = VIEWTYPE_CHAT_RICH;
            } else if (style == 10) {
                viewType = VIEWTYPE_CHAT_RED;
            } else if (style == 11) {
                viewType = VIEWTYPE_CHAT_BRIEF;
            } else if (style == 15) {
                viewType = VIEWTYPE_CHAT_YK_ITEM_2;
            } else if (style == 17) {
                viewType = VIEWTYPE_CHAT_YK_ITEM_3;
            } else if (style == 18) {
                viewType = VIEWTYPE_CHAT_YK_ITEM_4;
            } else if (style == 19) {
                viewType = VIEWTYPE_CHAT_YK_ITEM_5;
            } else if (style == 21) {
                // Style 21 and Type 14 chats split on the "file" extra the same way: file tiles
                // when it is present, periscope tiles otherwise. For Type 14 that split happens
                // only when zorroDomain is set; without it the full tile is used.
                if (chat.hasExtraInfo("file"))
                    viewType = VIEWTYPE_CHAT_FILE;
                else
                    viewType = VIEWTYPE_CHAT_PERISCOPE;
            } else if (style == 33) {
                viewType = VIEWTYPE_MATCH_RESERVE;
            } else if (style == 34) {
                viewType = VIEWTYPE_MATCH_REPLAY;
            } else if (chat.Type.intValue() == 14) {
                if (TextUtils.isEmpty(AppConfiguration.get().zorroDomain)) {
                    viewType = VIEWTYPE_CHAT_FULL;
                } else {
                    if (chat.hasExtraInfo("file")) {
                        viewType = VIEWTYPE_CHAT_FILE;
                    } else {
                        viewType = VIEWTYPE_CHAT_PERISCOPE;
                    }
                }
            } else {
                viewType = VIEWTYPE_CHAT_NORMAL;
            }
        } else if (item instanceof Event) {
            Event e = (Event) item;
            // A main event whose menu style is "4" forces channel tiles for every child event,
            // with style 46 picking the special square. Example: style 34 with a child carrying
            // "t_lmenu" gives EVENT_TOP, and without it gives EVENT_HOR_2.
            if (mEvent.hasTransferInfo("kMenuChannelMenuStyle") && "4".equals(mEvent.getTransferInfo("kMenuChannelMenuStyle"))) {
                if (style == 46)
                    viewType = VIEWTYPE_CHANNEL_SQUARE_SPECIAL;
                else
                    viewType = VIEWTYPE_CHANNEL_SQUARE;
            } else if (e.hasTransferInfo("t_lmenu")) {
                if (style == 34 || style == 33) {
                    viewType = VIEWTYPE_EVENT_TOP;
                } else
                    viewType = VIEWTYPE_EVENT_HORIZOTAL;
            } else if (mEvent.isTeam()) {
                viewType = VIEWTYPE_EVENT_MEMBER;
            } else {
                // Fallback table from style to event tile; styles not listed get the default tile.
                if (style == 1 || style == 17 || style == 15) {
                    viewType = VIEWTYPE_EVENT_SQUARE;
                } else if (style == 2 || style == 20) {
                    viewType = VIEWTYPE_EVENT_OVAL;
                } else if (style == 4) {
                    viewType = VIEWTYPE_EVENT_SLIM;
                } else if (style == 6) {
                    viewType = VIEWTYPE_EVENT_PEOPLE;
                } else if (style == 12) {
                    viewType = VIEWTYPE_EVENT_LAWYER;
                } else if (style == 8) {
                    viewType = VIEWTYPE_EVENT_ADMIN;
                } else if (style == 13) {
                    viewType = VIEWTYPE_EVENT_EXPERT;
                } else if (style == 16) {
                    viewType = VIEWTYPE_EVENT_TITLE;
                } else if (style == 28) {
                    viewType = VIEWTYPE_EVENT_FUND;
                } else if (style == 31) {
                    viewType = VIEWTYPE_MAP_HORIZOTAL;
                } else if (style == 34) {
                    viewType = VIEWTYPE_EVENT_HOR_2;
                } else {
                    viewType = VIEWTYPE_EVENT_DEFAULT;
                }
            }
        } else {
            viewType = VIEWTYPE_OTHER;
        }

        return viewType;
    }

    /**
     * Marks the entry whose id equals entry's id with state -1 and resets every other entry that
     * has an id to 0. Rows with a null id are skipped. Only rows whose state actually changed are
     * redrawn. Example: moving the selection from row 2 to row 5 notifies just those two
     * positions.
     */
    public void selectCategory(Entry entry) {
        for (int index = 0; index < shows.size(); index++) {
            Entry item = shows.get(index);
            if (item.getId() != null) {
                int oldstate = item.state;
                if (item.getId().longValue() == entry.getId().longValue()) {
                    item.state = -1;
                } else {
                    item.state = 0;
                }
                if (oldstate != item.state)
                    notifyItemChanged(index);
            }
        }
    }

    /**
     * Header wrappers and holders flagged shouldFullSpan span every column, but only under a
     * StaggeredGridLayoutManager. With other layout managers nothing happens.
     */
    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        if ((holder instanceof JustViewHolder || holder.shouldFullSpan) && holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        }
    }


    /**
     * Header ids come from the first upper-cased character of t_Spell, widened to long. Example:
     * "beijing" gives 'B', which is 66. Rows with no letter get -1, and events also need a
     * positive id.
     */
    private StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> stickyHeaderAdapter = new StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>() {
        @Override
        public int getItemCount() {
            return shows.size();
        }

        @Override
        public long getHeaderId(int position) {
            long headerId = -1;
            Entry entry = shows.get(position);
            if (entry instanceof Like) {
                Like like = (Like) entry;
                if (!TextUtils.isEmpty(like.t_Spell)) {
                    headerId = like.t_Spell.toUpperCase().charAt(0);
                }
            } else if (entry instanceof Event && entry.getId() > 0) {
                Event event = (Event) entry;
                if (!TextUtils.isEmpty(event.t_Spell)) {
                    headerId = event.t_Spell.toUpperCase().charAt(0);
                }
            }
            return headerId;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            // Every header uses first_letter_header_view, and binding casts its root to TextView,
            // so that layout's root must be a TextView.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.first_letter_header_view, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView textView = (TextView) holder.itemView;
            // Redraws the same letter that getHeaderId used. The event branch here does not check
            // the id, and the text is set only when t_Spell is non-empty.
            Entry entry = shows.get(position);
            if (entry instanceof Like) {
                Like like = (Like) entry;
                if (!TextUtils.isEmpty(like.t_Spell)) {
                    textView.setText(String.valueOf(like.t_Spell.toUpperCase().charAt(0)));
                }
            } else if (entry instanceof Event) {
                Event event = (Event) entry;
                if (!TextUtils.isEmpty(event.t_Spell)) {
                    textView.setText(String.valueOf(event.t_Spell.toUpperCase().charAt(0)));
                }
            }

        }
    };

    public StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> getStickyHeaderAdapter() {
        return stickyHeaderAdapter;
    }


    /**
     * Acts only when remove is a Chat. It drops the first Chat with the same id from shows, then
     * from list, so a later refilter does not bring it back. A non-chat argument changes nothing.
     */
    public void deleteItem(Entry remove) {
        if (shows != null) {
            for (Iterator<Entry> iterator = shows.iterator(); iterator.hasNext(); ) {
                Entry entry = iterator.next();
                if (remove instanceof Chat && entry instanceof Chat && remove.getId().longValue() == entry.getId().longValue()) {
                    iterator.remove();
                    // notifyDataSetChanged runs only when shows actually lost an entry; removing
                    // from list alone needs no redraw.
                    notifyDataSetChanged();
                    break;
                }
            }

        }
        if (list != null) {
            for (Iterator<Entry> iterator = list.iterator(); iterator.hasNext(); ) {
                Entry entry = iterator.next();
                if (remove instanceof Chat && entry instanceof Chat && remove.getId().longValue() == entry.getId().longValue()) {
                    iterator.remove();
                    break;
                }
            }

        }
    }
}
