/*
 * Shows a list of Entry items, events or chats, as a strip or grid of tiles in a RecyclerView,
 * with a visual style chosen through setStyle. The caller sets style and count before
 * getContentView first runs, because that call builds the view once and picks the layout manager,
 * margins and tile sizing from them. setData copies entries into the shared items list that the
 * anonymous adapter reads, and setCount, setHOrientation and setData all use listView, so they
 * need getContentView to have run. Each CategoryItemHolder binds an Event with bindData or a Chat
 * with bindData2, or under the "poollive" app configuration with bindData1, which fetches data
 * asynchronously and updates the tile on the UI thread.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.fragments.helper.DateHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.KMenuView;
import com.garmeren.module.cupid.util.DataUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Style, column count, the entry list and the offer flags live on this outer view, so the adapter
 * and every holder read the same values.
 */
public class CategoryView extends KMenuView {
    private RecyclerView listView;
    GridLayoutManager mLayoutManager;
    private TextView titleView;
    private View titleLayout;
    private View unmissableView;

    /**
     * Read when getContentView builds the view, and again each time the adapter creates a holder
     * or padding is recomputed.
     */
    private int style = STYLE_DEFAULT;
    /**
     * Set to true by the comment lookups in bindData1; as fields of the outer view they are shared
     * by every tile's holder.
     */
    private boolean hasOffer = false;
    private boolean hasYearOffer = false;
    /**
     * Style codes passed in through setStyle; any other value falls back to the default card
     * layout and the default tile width.
     */
    private static final int STYLE_DEFAULT = 0;
    private static final int STYLE_SQUARE = 1;
    private static final int STYLE_CIRCLE = 2;
    private static final int STYLE_SLIM = 3;
    private static final int STYLE_ORDER = 4;
    private static final int STYLE_BUTTON = 9;
    private static final int STYLE_BOTTOM = 26;
    /**
     * Span count for the grid styles, and the divisor for tile width in the button and order
     * styles, so it must not be zero for those styles.
     */
    private int count = 2;

    public CategoryView(Activity act) {
        super(act);
    }

    @Override
    public void setStyle(int st) {
        this.style = st;
    }

    @Override
    public void setCount(int st) {
        this.count = st;
        // On a tablet the grid is always one horizontal row; on a phone, count above 1 gives a
        // vertical grid with count columns (count 3 gives three columns) and count 1 gives a
        // single horizontal row.
        boolean isPad = DataUtils.isPad(mActivity);
        // mLayoutManager is only assigned for the bottom, square and circle styles; the other
        // styles use a local LinearLayoutManager, so here only the count changes for them.
        if (mLayoutManager != null) {
            if (isPad)
                mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
            else if (count > 1)
                mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
            else
                mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
            mLayoutManager.setSpanCount(isPad ? 1 : count);
        }
        // listView is null until getContentView has run, so this call needs it first.
        listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Uses mLayoutManager directly, which getContentView only creates for the bottom, square and
     * circle styles, so this is only callable for those styles.
     */
    public void setHOrientation(boolean flage) {
        if (flage) {
            mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        } else {
            mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        }
        listView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public View getContentView() {
        // Built once; later calls return the cached view, so a style change after the first call
        // does not change the layout manager or margins.
        if (contentView == null) {
            // The bottom style is a bare RecyclerView without the title row, so titleView stays
            // null and setTitle has no effect for it.
            if (style == STYLE_BOTTOM) {
                listView = new RecyclerView(mActivity);
                contentView = listView;
            } else {
                contentView = LayoutInflater.from(mActivity).inflate(R.layout.category_scroll_view, null, false);
                titleLayout = contentView.findViewById(R.id.layout_unmissable);
                // Under the "poollive" configuration the title row is shown before any title is
                // set.
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    titleLayout.setVisibility(View.VISIBLE);
                }
                titleView = (TextView) contentView.findViewById(R.id.category_tag_view);
                unmissableView = contentView.findViewById(R.id.iv_unmissable);
                listView = (RecyclerView) contentView.findViewById(R.id.line_view);
            }
            // The top margin cast needs the inflated list's parent to be a LinearLayout; the
            // button style fixes the strip height at 70dp instead.
            if (style == STYLE_BUTTON) {
                listView.getLayoutParams().height = Util.dip2px(listView.getContext(), 70);
            } else if (style == STYLE_SQUARE || style == STYLE_DEFAULT) {
                ((LinearLayout.LayoutParams) listView.getLayoutParams()).topMargin = Util.dip2px(mActivity, 5.0f);
            } else if (style == STYLE_ORDER) {
                if (!"poollive".equals(AppConfiguration.get().APP)) {
                    listView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
            // Grid styles follow the same orientation rule as setCount, so both paths give the
            // same layout for a given count and device.
            if (style == STYLE_BOTTOM || style == STYLE_SQUARE || style == STYLE_CIRCLE) {
                boolean isPad = DataUtils.isPad(mActivity);
                if (isPad) {
                    mLayoutManager = new GridLayoutManager(mActivity, 1);
                    mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
                } else {
                    mLayoutManager = new GridLayoutManager(mActivity, count);
                    if (count > 1)
                        mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
                    else
                        mLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
                }
                listView.setLayoutManager(mLayoutManager);
            } else {
                // Declares a local variable, not the field, so mLayoutManager remains null for
                // these styles.
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity);
                mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                listView.setLayoutManager(mLayoutManager);
            }
            RecyclerView.Adapter adapter = new RecyclerView.Adapter<CategoryItemHolder>() {
                @Override
                public CategoryItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    // Chooses the card layout from the style; STYLE_DEFAULT and unknown styles use
                    // the default card.
                    int resId = R.layout.category_card_default;
                    if (style == STYLE_CIRCLE)
                        resId = R.layout.category_card_circle;
                    else if (style == STYLE_SLIM)
                        resId = R.layout.category_card_slim;
                    else if (style == STYLE_SQUARE)
                        resId = R.layout.category_card_square;
                    else if (style == STYLE_BUTTON)
                        resId = R.layout.category_card_button;
                    else if (style == STYLE_BOTTOM)
                        resId = R.layout.category_card_bottom;
                    else if (style == STYLE_ORDER) {
                        // For the order style, "poollive" always uses the vs card; otherwise view
                        // type 0 (an Event) gets the slim card and any other entry gets the chat
                        // card.
                        if ("poollive".equals(AppConfiguration.get().APP)) {
                            resId = R.layout.category_card_vs;
                        } else {
                            if (viewType == 0) {
                                resId = R.layout.category_card_slim;
                            } else {
                                resId = R.layout.category_card_chat_4;
                            }
                        }
                    }
                    View view = LayoutInflater.from(mActivity).inflate(resId, parent, false);
                    CategoryItemHolder holder = new CategoryItemHolder(view) {
                    };
                    return holder;
                }

                @Override
                public void onBindViewHolder(final CategoryItemHolder holder, int position) {
                    // Under "poollive" every entry is cast to Chat, so the list must hold only
                    // chats there; otherwise Events go to bindData, Chats go to bindData2, and
                    // entries of other types are not bound.
                    if ("poollive".equals(AppConfiguration.get().APP)) {
                        Chat chat = (Chat) items.get(position);
                        if (chat != null) {
                            holder.bindData1(chat);
                        }
                    } else {
                        if (items.get(position) instanceof Event) {
                            Event event = (Event) items.get(position);
                            holder.bindData(event);

                        } else if (items.get(position) instanceof Chat) {
                            Chat chat = (Chat) items.get(position);
                            holder.bindData2(chat);
                        }
                    }
                }

                @Override
                public int getItemViewType(int position) {
                    // Only the order style outside "poollive" uses this to choose a layout; the
                    // other layout choices ignore it.
                    if (items.get(position) instanceof Event) {
                        return 0;
                    } else {
                        return 1;
                    }
                }

                @Override
                public int getItemCount() {
                    // The order style under "poollive" shows at most two tiles: five entries give
                    // 2, a single entry gives 1; every other case shows all entries.
                    return style == STYLE_ORDER && "poollive".equals(AppConfiguration.get().APP) ? items.size() <= 2 ? items.size() : 2 : items.size();
                }
            };
            listView.setAdapter(adapter);
        }
        return contentView;
    }

    /**
     * Owned by this view; setData copies into it, so later changes to the caller's list do not
     * reach the adapter.
     */
    List<Entry> items = new ArrayList<>();

    @Override
    public void setData(List<Entry> items) {
        // An empty list skips the padding step, which would otherwise divide the screen width by
        // zero in the button and order styles; items must not be null.
        if (items.size() > 0)
            adjustPaddingLeft(items.size());
        this.items.clear();
        this.items.addAll(items);
        listView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void setTitle(String title) {
        // Titles arrive URL-encoded and are decoded as UTF-8, so "Top%20Picks" shows as "Top
        // Picks"; an empty title or a missing title view hides the title.
        if (!TextUtils.isEmpty(title) && titleView != null) {
            try {
                title = URLDecoder.decode(title, "utf-8");
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    unmissableView.setVisibility(View.VISIBLE);
                } else {
                    unmissableView.setVisibility(View.GONE);
                }
            } catch (UnsupportedEncodingException e) {
                // Falls back to hiding the title and badge when decoding throws.
                e.printStackTrace();
                titleView.setVisibility(View.GONE);
                unmissableView.setVisibility(View.GONE);
            }
        } else if (titleView != null) {
            titleView.setVisibility(View.GONE);
            unmissableView.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the left padding from the current screen width with the entries already held,
     * without rebinding them.
     */
    @Override
    public void redraw() {
        if (items != null && items.size() > 0)
            adjustPaddingLeft(items.size());
    }

    // Indents the list so that tiles narrower than the screen end up centered.
    private void adjustPaddingLeft(int count) {
        // Worked example, square style with 10dp as 30px and 100dp as 300px on a 1080px screen:
        // item_width is 330, three tiles take 990, 1080 exceeds 990 + 30, so left is (1080 - 990 +
        // 30) / 2 = 60.
        int width = SystemUtil.getScreenWidth(mActivity);
        int item_width = Util.dip2px(mActivity, 10);
        // Circle tiles are a fifth of the screen and button and order tiles a count-th of it,
        // matching the widths the holder constructor gives them; the others add a fixed tile width
        // to 10dp.
        if (style == STYLE_CIRCLE) {
            item_width = SystemUtil.getScreenWidth(mActivity)/5;
        } else if (style == STYLE_BUTTON) {
            item_width = SystemUtil.getScreenWidth(mActivity)/count;
        } else if (style == STYLE_SLIM) {
            item_width += Util.dip2px(mActivity,70);
        } else if (style == STYLE_SQUARE) {
            item_width += Util.dip2px(mActivity,100);
        } else if (style == STYLE_ORDER) {
            item_width = SystemUtil.getScreenWidth(mActivity) / count;
        } else {
            item_width += mActivity.getResources().getDimensionPixelSize(R.dimen.category_tile_width);
        }
        int left = 0;
        // If the tiles do not fit, the list gets a plain 10dp left indent; the order style always
        // has zero padding either way.
        if (width > item_width * count + Util.dip2px(mActivity, 10)) {
            left = (width - item_width * count + Util.dip2px(mActivity, 10)) / 2;
            if (style == STYLE_ORDER)
                listView.setPadding(0, 0, 0, 0);
            else
                listView.setPadding(left, 0, 0, 0);
        } else {
            if (style == STYLE_ORDER)
                listView.setPadding(0, 0, 0, 0);
            else
                listView.setPadding(Util.dip2px(mActivity, 10), 0, 0, 0);
        }
    }

    /**
     * One holder per tile. Its views are looked up by id and are null when a card layout lacks
     * that id; hv, mv1, mv2 and btn are null-checked, but iv and tv are used directly, so every
     * card layout needs image_view and text_view.
     */
    private class CategoryItemHolder extends RecyclerView.ViewHolder {
        private ImageView hv;
        private ImageView iv;
        private TextView tv;
        private TextView mv1, mv2;
        private TextView btn;
        private CardView cardView;
        /**
         * The last bound entry, read by the click listeners to decide where a tap leads.
         */
        private Event mEvent;
        private Chat mChat;

        CategoryItemHolder(View itemView) {
            super(itemView);
            hv = (ImageView) itemView.findViewById(R.id.user_icon_view);
            iv = (ImageView) itemView.findViewById(R.id.image_view);
            mv1 = (TextView) itemView.findViewById(R.id.more1_view);
            mv2 = (TextView) itemView.findViewById(R.id.more2_view);
            tv = (TextView) itemView.findViewById(R.id.text_view);
            btn = (TextView) itemView.findViewById(R.id.btn_state_vs);
            cardView = (CardView) itemView.findViewById(R.id.card);
            // The default and circle styles override the card's text color with the fore color.
            if (style == STYLE_DEFAULT || style == STYLE_CIRCLE)
                tv.setTextColor(mActivity.getResources().getColor(R.color.fore));
            // Reads mEvent, which only bindData sets, or mChat for chat tiles.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mEvent == null) {
                        if (mChat != null)
                            ItemActivity.goActivity(mActivity, mChat.getFollowingId(), mChat.ID, mChat.ID);
                        return;
                    }
                    // An event whose Address passes validateUrl opens in the browser, titled with
                    // DeviceName; any other event goes to ActivityHelper.goEvent.
                    if (Util.validateUrl(mEvent.Address)) {
                        BrowserActivity.goActivity(mActivity, mEvent.DeviceName, mEvent.Address);
                    } else {
                        ActivityHelper.goEvent(mActivity, mEvent);
                    }
                }
            };
            // Order-style listener: it prefers the chat that bindData1 fetched, passing that
            // chat's ids along with mChat.ID; it then falls back to mChat and finally to mEvent.
            View.OnClickListener listener1 = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (nChat != null) {
                        ItemActivity.goActivity(mActivity, nChat.getFollowingId(), nChat.ID, mChat.ID);
                    } else if (mChat != null) {
                        ItemActivity.goActivity(mActivity, mChat.getFollowingId(), mChat.ID, mChat.ID);
                    } else if (mEvent != null) {
                        if (Util.validateUrl(mEvent.Address)) {
                            BrowserActivity.goActivity(mActivity, mEvent.DeviceName, mEvent.Address);
                        } else {
                            ActivityHelper.goEvent(mActivity, mEvent);
                        }
                    }
                }
            };
            // Order-style tiles react to taps anywhere on the card and on the button; the other
            // styles react only to taps on the image and text.
            if (style == STYLE_ORDER) {
                itemView.setOnClickListener(listener1);
                if (btn != null)
                    btn.setOnClickListener(listener1);
            } else {
                iv.setOnClickListener(listener);
                tv.setOnClickListener(listener);
            }
            // Circle tiles are a fifth of the screen less 10dp: on a 1080px screen with 10dp as
            // 30px, 216 - 30 = 186px.
            if (style == STYLE_CIRCLE) {
                int item_width = SystemUtil.getScreenWidth(mActivity)/5 - Util.dip2px(mActivity, 10);
                itemView.getLayoutParams().width = item_width;
                tv.getLayoutParams().width = item_width;
            } else if (style == STYLE_BUTTON) {
                // Button tiles split the screen into count equal widths less 10dp, so count must
                // be nonzero here.
                int item_width = SystemUtil.getScreenWidth(mActivity)/count - Util.dip2px(mActivity, 10);
                itemView.getLayoutParams().width = item_width;
            } else if (style == STYLE_ORDER) {
                if ("poollive".equals(AppConfiguration.get().APP)) {
                    int item_width = SystemUtil.getScreenWidth(mActivity)/2 - Util.dip2px(mActivity, 0);
                    itemView.getLayoutParams().width = item_width;
                } else if (hv != null) {
                    int item_width = SystemUtil.getScreenWidth(mActivity)/count - Util.dip2px(mActivity, 5);
                    itemView.getLayoutParams().width = item_width;
                    itemView.getLayoutParams().height = item_width;
                    iv.getLayoutParams().width = item_width;
                    iv.getLayoutParams().height = item_width;
                } else {
                    int item_width = SystemUtil.getScreenWidth(mActivity)/count - Util.dip2px(mActivity, 5);
                    itemView.getLayoutParams().width = item_width;
                    itemView.getLayoutParams().height = item_width*4/3;
                    iv.getLayoutParams().width = item_width;
                    iv.getLayoutParams().height = item_width*4/3;
                }
            }
        }

        /**
         * Sets mEvent but leaves mChat as it was; the bottom style sizes the tile from the screen,
         * e.g. portrait 1080px gives 360 wide and 360 - 154 = 206 tall.
         */
        public void bindData(Event event) {
            mEvent = event;
            if (style == STYLE_BOTTOM) {
                int height = SystemUtil.getScreenHeight(mActivity);
                int width = SystemUtil.getScreenWidth(mActivity);
                if (DataUtils.isPad(mActivity)) {
                    // In landscape the size comes from the height: 1080px high gives 270 + 135 =
                    // 405 wide and 270 tall; tablets and phones use the same numbers.
                    if (width > height) {
                        itemView.getLayoutParams().width = height / 4 + height / 8;
                        itemView.getLayoutParams().height = height / 4;
                    } else {
                        itemView.getLayoutParams().width = width / 3;
                        itemView.getLayoutParams().height = width / 3 - width / 7;
                    }
                } else {
                    if (width > height) {
                        itemView.getLayoutParams().width = height / 4 + height / 8;
                        itemView.getLayoutParams().height = height / 4;
                    } else {
                        itemView.getLayoutParams().width = width / 3;
                        itemView.getLayoutParams().height = width / 3 - width / 7;
                    }
                }
            }
            String photoUrl;
            // The host photo wins over the cover; if both are empty no load starts and iv is left
            // unchanged.
            if (!TextUtils.isEmpty(mEvent.HostPhotoUrl)) {
                photoUrl = mEvent.HostPhotoUrl;
            } else {
                photoUrl = mEvent.CoverUrl;
            }

            if (!TextUtils.isEmpty(photoUrl)) {
                // URLs are signed through TransferMgr before Picasso loads them; the callback is
                // empty, so a load failure leaves the image as it was.
                String fileUrl = TransferMgr.signUrl(photoUrl);
                Picasso.with(mActivity).load(fileUrl).into(iv, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }
                });
            }
            tv.setText(event.DeviceName);
        }

        /**
         * The chat fetched by bindData1, null until its callback has matched the current chat.
         */
        private Chat nChat;

        /**
         * Clears mEvent so the click listeners treat this tile as a chat.
         */
        public void bindData2(final Chat chat) {

            mChat = chat;
            mEvent = null;
            if (!TextUtils.isEmpty(chat.FileUrl)) {
                // Resizes to iv's layout size, which the constructor sets for order-style tiles,
                // then center-crops.
                Picasso.with(mActivity).load(TransferMgr.signUrl(chat.FileUrl)).centerCrop().resize(iv.getLayoutParams().width, iv.getLayoutParams().height).into(iv);
            }
            if (hv != null) {
                // Avatar loaded by account id, with the short name, background color and the
                // avatar view's width passed along.
                FaceLoader.load(mActivity, chat.AccountID, Util.getShortName(chat.m_FirstName, chat.m_LastName),
                        Util.getBackgroundColor(chat.AccountID), hv.getLayoutParams().width, hv);
            }

            tv.setText(chat.getAccountName());

            if (mv1 != null) {
                mv1.setText(chat.Title);
            }
            if (mv2 != null) {
                // Distance runs from the configured lat/lng to the chat's Lat and Log; an invalid
                // location shows the unknow_planet text instead.
                if (Util.validateLocation(chat.Lat, chat.Log)) {
                    Double distance = Util.distance(AppConfiguration.get().lat, AppConfiguration.get().lng, chat.Lat, chat.Log);
                    mv2.setText(Util.convertDistance(mActivity, distance));
                } else {
                    mv2.setText(R.string.unknow_planet);
                }
            }
        }

        /**
         * Resets nChat and fetches the chat by ReferenceID; the result is applied on the UI
         * thread.
         */
        public void bindData1(final Chat chat1) {
            mChat = chat1;
            nChat = null;
            ChatProxy.getInstance().getChat(mChat.ReferenceID, new ChatCallback() {
                @Override
                public void callback(final Chat chat, List<Comment> list) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checking mChat == chat1 drops a result that arrives after the holder
                            // was rebound to another chat.
                            if (chat != null && mChat == chat1) {
                                nChat = chat;
                                DateHelper dataHelper;
                                if (chat != null && chat.FileUrl != null && chat.FileUrl.length() > 0) {
                                    Picasso.with(mActivity).load(chat.FileUrl).into(iv);
                                }
                                if (chat.getExtraInfo("time") != null && System.currentTimeMillis() >= Long.parseLong(chat.getExtraInfo("time")) && chat.PageUrl.startsWith("rtmp://")) {
                                    btn.setText(R.string.lives);
                                    btn.setTextColor(Color.WHITE);
                                    btn.setBackgroundResource(R.drawable.rounder_light_red_1);
                                } else if (chat.PageUrl.endsWith(".m3u8")) {
                                    btn.setText(R.string.poollive_finished);
                                    btn.setTextColor(Color.WHITE);
                                    btn.setBackgroundResource(R.drawable.rounder_light_grey);
                                } else {
                                    // First lookup: it looks for a comment of type 34 whose
                                    // absolute account id equals ACCOUNT_ID, so either sign
                                    // matches. A match sets hasYearOffer and the button shows
                                    // ordered.
                                    CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getFollowingId(), Integer.valueOf(1), null, true, null, null, new CommentListCallback() {
                                        @Override
                                        public void callback(List<Comment> comments) {
                                            if (ret == 1) {
                                                for (int bi = 0; bi < comments.size(); bi++) {
                                                    if (comments.get(bi).CommentType.intValue() == 34 && Math.abs(comments.get(bi).getAccountId()) == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                                                        hasYearOffer = true;
                                                        break;
                                                    }
                                                }
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (hasYearOffer) {
                                                            btn.setText(R.string.ordered);
                                                            btn.setTextColor(Color.WHITE);
                                                            btn.setBackgroundResource(R.drawable.rounder_light_grey);
                                                        } else {
                                                            // Second lookup, by chat id; its search runs on the
                                                            // UI thread. A match sets hasOffer and the button
                                                            // shows ordered, otherwise it shows order in red.
                                                            CommentProxy.getInstance().getList(chat.getFollowingId(), chat.getId(), Integer.valueOf(6), null, true, null, null, new CommentListCallback() {
                                                                @Override
                                                                public void callback(final List<Comment> comments) {
                                                                    if (ret == 1) {
                                                                        mActivity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                for (int bi = 0; bi < comments.size(); bi++) {
                                                                                    if (comments.get(bi).CommentType.intValue() == 34 && Math.abs(comments.get(bi).getAccountId()) == AppConfiguration.get().ACCOUNT_ID.longValue()) {
                                                                                        hasOffer = true;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                if (hasOffer) {
                                                                                    btn.setText(R.string.ordered);
                                                                                    btn.setTextColor(Color.WHITE);
                                                                                    btn.setBackgroundResource(R.drawable.rounder_light_grey);
                                                                                } else {
                                                                                    btn.setText(R.string.order);
                                                                                    btn.setTextColor(Color.RED);
                                                                                    btn.setBackgroundResource(R.drawable.rounder_light_red);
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
                                        }
                                    });
                                }
                                // Runs at once, without waiting for the comment lookups: a
                                // non-empty time shows as a date formatted by DateHelper,
                                // otherwise the coming_soon text shows.
                                if (chat.getExtraInfo("time") != null && chat.getExtraInfo("time").length() > 0) {
                                    dataHelper = new DateHelper();
                                    tv.setText(dataHelper.dateFormat(chat.getExtraInfo("time"), mActivity));
                                } else if (tv != null) {
                                    tv.setText(R.string.coming_soon);
                                }
                            }
                        }
                    });
                }
            });
        }
    }
}
