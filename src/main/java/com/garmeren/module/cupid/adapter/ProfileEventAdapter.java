package com.garmeren.module.cupid.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.PagerFlipperBar;
import com.garmeren.module.cupid.holder.CupidInfoViewHolder;
import com.garmeren.module.cupid.view.RecyclerViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The deck of people cards. mData holds the cards still in the deck (position 0 on top), pageData
 * every profile loaded so far, which gives the paging of the next request. Both lists belong to
 * the fragment, which notifies after changing them.
 */
public class ProfileEventAdapter extends RecyclerView.Adapter<CupidInfoViewHolder> {
    private final List<Event> mData;
    private final List<Event> pageData;
    private final Activity mActivity;
    private final List<RecyclerViewPager> mItemListViews = new ArrayList<>();
    private final List<PagerFlipperBar> mPagerFlipperBars = new ArrayList<>();
    /**
     * Landscape: the cards show the detail panel (location, about).
     */
    private boolean mType;

    public ProfileEventAdapter(List<Event> mData, List<Event> pageData, Activity activity) {
        this.mData = mData;
        this.pageData = pageData;
        this.mActivity = activity;
    }

    public void setType(boolean type) {
        mType = type;
    }

    /**
     * Takes the top card off the deck: which 1 = passed (left), 0 = liked (right). isOver tells
     * that the deck is now empty.
     */
    public void popItem(int which, PopItemRemoveCallBack callBack) {
        if (mData.isEmpty()) {
            return;
        }
        Event event = mData.remove(0);
        notifyItemRemoved(0);
        callBack.popItemRemoved(event, mData.isEmpty());
    }

    /**
     * The time of the last loaded profile that has one, 0 when none.
     */
    public Long getLastItemTime() {
        for (int i = pageData.size() - 1; i >= 0; i--) {
            Long time = pageData.get(i).getTime();
            if (time != null && time > 0) {
                return time;
            }
        }
        return 0L;
    }

    /**
     * The number of loaded profiles plus one (the offset + 1 of the next page), 0 when none.
     */
    public int getNextDataPage() {
        return pageData.isEmpty() ? 0 : pageData.size() + 1;
    }

    public List<Event> getData() {
        return mData;
    }

    @Override
    public int getItemViewType(int position) {
        return mType ? 1 : 0;
    }

    @Override
    public CupidInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_cupid_info, parent, false);
        view.findViewById(R.id.detail_layout).setVisibility(viewType == 1 ? View.VISIBLE : View.GONE);
        return new CupidInfoViewHolder(view, mActivity, mItemListViews, mPagerFlipperBars, viewType == 1);
    }

    @Override
    public void onBindViewHolder(CupidInfoViewHolder holder, int position) {
        holder.ivLikeLeft.setAlpha(0f);
        holder.ivDislikeRight.setAlpha(0f);
        holder.bindData(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public interface PopItemRemoveCallBack {
        void popItemRemoved(Event event, boolean isOver);
    }
}
