package com.garmeren.module.cupid.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.PagerFlipperBar;
import com.garmeren.module.cupid.holder.CollegeInfoViewHolder;
import com.garmeren.module.cupid.view.RecyclerViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The deck of college cards. mData holds the cards still in the deck (position 0 on top), pageData
 * every college loaded so far, which gives the paging of the next request. Both lists belong to
 * the fragment, which notifies after changing them.
 */
public class CollegeEventAdapter extends RecyclerView.Adapter<CollegeInfoViewHolder> {
    private final List<Event> mData;
    private final List<Event> pageData;
    private final Activity mActivity;
    private final Bundle savedInstanceState;
    private final List<RecyclerViewPager> mItemListViews = new ArrayList<>();
    private final List<PagerFlipperBar> mPagerFlipperBars = new ArrayList<>();
    /**
     * Landscape: the cards show the about panel (owner, SAT).
     */
    private boolean mType;

    public CollegeEventAdapter(List<Event> mData, List<Event> pageData, Activity activity, Bundle savedInstanceState) {
        this.mData = mData;
        this.pageData = pageData;
        this.mActivity = activity;
        this.savedInstanceState = savedInstanceState;
    }

    public void setType(boolean type) {
        mType = type;
    }

    /**
     * Hands over the college on top of the deck, null when the deck is empty; the card stays.
     */
    public void popItem(PopCurrentItemCallBack callBack) {
        callBack.popCurrentItem(mData.isEmpty() ? null : mData.get(0));
    }

    /**
     * The time of the last loaded college that has one, 0 when none.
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
     * The number of loaded colleges plus one (the offset + 1 of the next page), 0 when none.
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
    public CollegeInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_college_info, parent, false);
        view.findViewById(R.id.about_content).setVisibility(viewType == 1 ? View.VISIBLE : View.GONE);
        return new CollegeInfoViewHolder(view, mActivity, mItemListViews, mPagerFlipperBars, viewType == 1, savedInstanceState);
    }

    @Override
    public void onBindViewHolder(CollegeInfoViewHolder holder, int position) {
        holder.bindData(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public interface PopCurrentItemCallBack {
        void popCurrentItem(Event event);
    }
}
