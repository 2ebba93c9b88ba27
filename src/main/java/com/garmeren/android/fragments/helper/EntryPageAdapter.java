/*
 * Feeds a card pager with entries and plays them one after another. setData filters and stores the
 * entries, then rebuilds the pages. instantiateItem builds a holder per page and records it by
 * position in mHolders, and destroyItem releases it and clears that slot. start plays one holder
 * and schedules nextPage, which either moves the pager or reports the end; pause cancels that
 * schedule and pauses every built holder.
 */
package com.garmeren.android.fragments.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.BasePageHolder;
import com.garmeren.android.widget.CardAdapter;
import com.garmeren.android.widget.HVPagerAdapter;
import com.garmeren.android.widget.HVViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of entries, one card each from BasePageHolder.createHolder: a chat as a media card, a
 * fund event as a fund card, a wepro event as a profile card, any other event as an event card.
 * Other entries are left out. A started page plays for PAGE_TIME, then the pager moves on; after
 * the last page the OnPlayToEndListener hears toBeEnd().
 */
public class EntryPageAdapter extends HVPagerAdapter implements CardAdapter {
    public static final long PAGE_TIME = 10000;

    private final Activity mActivity;
    private final Long mChannelId;
    private final List<Entry> mDatas = new ArrayList<>();
    private final List<BasePageHolder> mHolders = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private float mBaseElevation;
    private HVViewPager mPager;
    private OnPlayToEndListener mEndListener;
    /**
     * Index of the page last started, or -1 before any start. nextPage counts from it.
     */
    private int playing = -1;

    public interface OnPlayToEndListener {
        void toBeEnd();
    }

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            // Example: with 3 entries and playing at 2, 3 < 3 fails, so the end listener is told
            // instead of moving on.
            if (playing + 1 < mDatas.size()) {
                if (mPager != null) {
                    // the pager's page listener starts the next page
                    mPager.setCurrentItem(playing + 1);
                } else {
                    // With no pager reference, the adapter starts the next page itself.
                    start(playing + 1);
                }
            } else if (mEndListener != null) {
                mEndListener.toBeEnd();
            }
        }
    };

    public EntryPageAdapter(Activity activity, Long channelId) {
        mActivity = activity;
        mChannelId = channelId;
    }

    public void setPagerRef(HVViewPager pager) {
        mPager = pager;
    }

    public void setTobeEndListener(OnPlayToEndListener listener) {
        mEndListener = listener;
    }

    public void setData(List<Entry> datas) {
        // Pausing first cancels any pending page move and stops the old holders before the list
        // changes.
        pause();
        mDatas.clear();
        for (Entry entry : datas) {
            // Entries that are neither chats nor events are dropped, so positions count only the
            // kept ones.
            if (entry instanceof Chat || entry instanceof Event) {
                mDatas.add(entry);
            }
        }
        notifyDataSetChanged();
    }

    private static int typeOf(Entry entry) {
        if (entry instanceof Chat) {
            return BasePageHolder.TYPE_CHAT_MEDIA;
        }
        // setData keeps only chats and events, so any entry that is not a chat is an event here.
        Event event = (Event) entry;
        if (event.isFund()) {
            return BasePageHolder.TYPE_EVENT_FUND;
        } else if (event.isWepro()) {
            return BasePageHolder.TYPE_WEPRO_ITEM;
        }
        return BasePageHolder.TYPE_EVENT_NORMAL;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object instantiateItem(ViewGroup container, int position) {
        Entry entry = mDatas.get(position);
        BasePageHolder holder = BasePageHolder.createHolder(typeOf(entry), mActivity, container, mChannelId);
        CardView cardView = holder.getView();
        container.addView(cardView);
        // Positions are passed 1-based together with the total; for example, the third of five
        // entries binds as 3 and 5.
        holder.bind(entry, position + 1, mDatas.size());
        // The first card's own elevation becomes the base for all cards, and each card's maximum
        // is eight times that base.
        if (mBaseElevation == 0) {
            mBaseElevation = cardView.getCardElevation();
        }
        cardView.setMaxCardElevation(mBaseElevation * 8);
        // Pads the holder list with nulls so a page built out of order can be stored at its own
        // index, for example position 4 before 2.
        while (mHolders.size() <= position) {
            mHolders.add(null);
        }
        mHolders.set(position, holder);
        return cardView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The holder is found by its view rather than by position, and released before the view is
        // removed.
        for (int i = 0; i < mHolders.size(); i++) {
            BasePageHolder holder = mHolders.get(i);
            if (holder != null && holder.getView() == object) {
                holder.release();
                mHolders.set(i, null);
            }
        }
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page reports as changed, so notifyDataSetChanged after setData rebuilds all pages.
        return POSITION_NONE;
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        // Returns null for pages that are not built yet or have already been destroyed.
        return position < mHolders.size() && mHolders.get(position) != null ? mHolders.get(position).getView() : null;
    }

    /**
     * Plays the page at position (pausing the others) and times the move to the next page.
     */
    public void start(int position) {
        pause();
        // An out-of-range position only pauses, and playing keeps its old value.
        if (position < 0 || position >= mDatas.size()) {
            return;
        }
        playing = position;
        // A page that is not built yet is not started, but the page timer still runs for it.
        if (position < mHolders.size() && mHolders.get(position) != null) {
            mHolders.get(position).start();
        }
        // Each page gets PAGE_TIME (10 s), whatever the length of its card's own media.
        mHandler.postDelayed(nextPage, PAGE_TIME);
    }

    public void pause() {
        mHandler.removeCallbacks(nextPage);
        for (BasePageHolder holder : mHolders) {
            if (holder != null) {
                holder.pause();
            }
        }
    }
}
