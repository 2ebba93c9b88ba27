/*
 * Shows a single shop item: the Event passed to newInstance is turned into JSON in the arguments,
 * and its comments are loaded through CommentProxy into a RecyclerView that holds one
 * ItemShopUsViewHolder. Order matters: loadMore fills mData before appendData puts the event into
 * datas, so the holder, which is created only once datas has an entry, copies comments that are
 * already loaded. The fragment is on the EventBus from onCreateView until onDestroy and records
 * quantity changes posted by the holder's buttons. The add-to-cart button sends that quantity and
 * the item's prices through ChatProxy. The chat button asks EventProxy for a room with the seller
 * and opens RoomActivity. The bottom bar holding both buttons is hidden when the item belongs to
 * the current account.
 */
package com.garmeren.module.shop;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.events.ChangedQuantityEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.view.DividerDecoration;
import com.garmeren.android.widget.BaseViewHolder;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShopUsItemFragment extends Fragment {
    private static final String TAG = "MarketPlaceItemFragment";

    private RecyclerView listView;
    private TextView addCartButton;
    private TextView chatButton;
    private LinearLayout actionBottomBar;
    private CommentAdapter listAdapter;
    private Event mItem;
    private int tileWidth;
    /**
     * Holds at most one entry, because appendData clears the list before adding.
     */
    List<Entry> datas = new ArrayList<>();
    /**
     * Comments sorted newest first; the holder copies this list when it is created.
     */
    private List<Comment> mData = new ArrayList<>();
    private FragmentActivity mActivity;
    /**
     * Starts at 1 and is replaced by each ChangedQuantityEvent, so it mirrors the holder's plus
     * and minus buttons.
     */
    private int quantity = 1;

    /**
     * The event is kept in the arguments bundle as JSON, so it survives recreation; onCreate reads
     * it back into mItem.
     */
    public static ShopUsItemFragment newInstance(Event event) {
        ShopUsItemFragment fragment = new ShopUsItemFragment();
        Bundle args = new Bundle();
        args.putString("event", new Gson().toJson(event));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have been built through newInstance; otherwise getArguments has
        // no bundle to read.
        mItem = new Gson().fromJson(getArguments().getString("event"), Event.class);
        tileWidth = SystemUtil.getScreenWidth(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shop_item, container, false);
        // Pairs with the unregister in onDestroy; while registered, quantityChanged receives the
        // holder's quantity updates.
        EventBus.getBus().register(this);
        mActivity = getActivity();
        listView = rootView.findViewById(R.id.list_view);
        addCartButton = rootView.findViewById(R.id.add_cart_button);
        chatButton = rootView.findViewById(R.id.chat_button);
        actionBottomBar = rootView.findViewById(R.id.action_bottom_bar);
        listAdapter = new CommentAdapter();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.addItemDecoration(new DividerDecoration(getActivity()));
        listView.setAdapter(listAdapter);

        addCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<NameValue> params = NameValue.list();
                params.add(new NameValue("title", mItem.getTitle()));
                params.add(new NameValue("message", mItem.getContent()));
                params.add(new NameValue("type", 64));
                params.add(new NameValue("referenceid", mItem.getId()));
                // Sends at least 1 even if the recorded quantity were lower.
                params.add(new NameValue("timecount", quantity > 1 ? quantity : 1));
                params.add(new NameValue("cashpoints", mItem.CashPoints));
                params.add(new NameValue("points", mItem.Points));
                // Uses the cart id from AppConfiguration when it is set, and a fixed fallback id
                // otherwise.
                ChatProxy.getInstance().chatApi(AppConfiguration.get().cartId != null ? AppConfiguration.get().cartId : 1841142L, null, params, new ChatCallback() {
                    @Override
                    public void callback(Chat chat) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A ret of 1 counts as success, the same test the other callbacks
                                // here apply.
                                if (ret == 1)
                                    Toast.makeText(mActivity, mActivity.getString(R.string.add_success), Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(mActivity, mActivity.getString(R.string.add_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends an EVENT_CHAT command whose target string includes the seller's account
                // id; on success the first returned Like gives the room id.
                EventProxy.getInstance().command(Event.EVENT_CHAT, ":?@" + mItem.getAccountId(), null, null, new CommandCallback() {
                    @Override
                    public void callback() {
                        final FragmentActivity activity = getActivity();
                        // getActivity is read again because the fragment may have been detached by
                        // the time the reply arrives; without ret 1 and at least one like, nothing
                        // happens.
                        if (activity != null && ret == 1 && likes != null && likes.size() > 0) {
                            final Like room = likes.get(0);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomActivity.goActivity(activity, room.ID);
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
    public void onViewCreated(View view, Bundle bundle) {
        // Comments load only for a positive id; since datas is filled only in loadMore's callback,
        // an item with id 0 or less shows an empty list.
        if (mItem.getId() > 0)
            loadMore(null, true);
        // Compares absolute values, matching the absolute id used to open profiles in the holder.
        if (Math.abs(mItem.getAccountId()) == AppConfiguration.get().ACCOUNT_ID) {
            actionBottomBar.setVisibility(View.GONE);
        } else {
            actionBottomBar.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getBus().unregister(this);
    }

    private class CommentAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        /**
         * Events map to the SHOP type and any other Entry maps to ACTION_BAR; onCreateViewHolder
         * builds a holder only for SHOP.
         */
        private static final int ITEMVIEWTYPE_TYPE_SHOP = 0;
        private static final int ITEMVIEWTYPE_ACTION_BAR = 1;

        /**
         * Despite its name, this replaces the contents: the list is cleared, then the one entry is
         * added and the whole list is redrawn.
         */
        public void appendData(Entry en) {
            if (datas.size() > 0)
                datas.clear();
            datas.add(en);
            notifyDataSetChanged();
        }

        public Long getLastItemTime() {
            return null;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder holder = null;
            switch (viewType) {
                case ITEMVIEWTYPE_TYPE_SHOP:
                    // mData is passed in and copied by the holder, so it must already be filled
                    // when the holder is created.
                    holder = new ItemShopUsViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_shop_us_holder, parent, false), mData);
                    break;
                default:
                    break;
            }
            // Gives the holder the activity it uses in bindData for strings, screen size and the
            // UI thread.
            holder.setActivity(getActivity());
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            Entry entry = datas.get(position);
            holder.bindData(entry);
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        @Override
        public int getItemViewType(int position) {
            Entry entry = datas.get(position);

            return (entry instanceof Event ? ITEMVIEWTYPE_TYPE_SHOP : ITEMVIEWTYPE_ACTION_BAR);
        }

    }


    private void loadMore(Long lastitemtime, boolean fromServer) {
        // Requests the item's comments using the given time cursor and fromServer flag; the result
        // is handled only when the fragment is still attached and ret is 1.
        CommentProxy.getInstance().getList(mItem.getId(), mItem.getId(), 6, lastitemtime, fromServer, null, null, new CommentListCallback() {
            @Override
            public void callback(final List<Comment> comments) {
                // A detached fragment has no activity to post to, so the result is dropped.
                if (getActivity() == null)
                    return;
                if (ret == 1) {
                    // newest first
                    Collections.sort(comments, new Comparator<Comment>() {
                        @Override
                        public int compare(Comment lhs, Comment rhs) {
                            // Comparing rhs before lhs sorts by descending CreateTime, e.g. times
                            // 100 and 200 come out as 200, then 100.
                            return Long.compare(rhs.CreateTime, lhs.CreateTime);
                        }
                    });
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Refilled on the UI thread before appendData, so the holder created
                            // by the following redraw sees the full, sorted list.
                            mData.clear();
                            mData.addAll(comments);
                            listAdapter.appendData(mItem);
                        }
                    });

                }
            }
        });
    }

    @Subscribe
    public void quantityChanged(ChangedQuantityEvent ev) {
        // Called through the Otto @Subscribe bus each time the holder posts a new quantity; the
        // cart request reads this value.
        quantity = ev.quantity;
    }

}
