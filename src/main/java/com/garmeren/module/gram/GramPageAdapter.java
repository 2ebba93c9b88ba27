/*
 * Pages Chat cards through a pager. A factory builds a holder for each position, and the adapter
 * tracks the resulting CardViews by position. mViews is kept parallel to page positions, with null
 * holes for positions never created or already destroyed. start and pause walk it and get each
 * holder from the CardView tag. The holder field keeps the last holder created or touched, and
 * setRotatingScreenItemSize uses it.
 */
package com.garmeren.module.gram;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.garmeren.android.utils.factory.CardHolderFactory;
import com.garmeren.android.view.timeline.CardDeforeHolder;
import com.garmeren.android.widget.CardAdapter;
import com.garmeren.android.widget.HVPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class GramPageAdapter extends HVPagerAdapter implements CardAdapter {
    private List<CardView> mViews;
    private List<Chat> mDatas;
    /**
     * Captured from the first created card's elevation. It stays 0 until then.
     */
    private float mBaseElevation;
    private Activity mActivity;
    private Long mChannelId;
    private CardDeforeHolder holder;
    private Event mEvent;

    public GramPageAdapter(Activity act, Long eventId) {
        mViews = new ArrayList<>();
        mDatas = new ArrayList<>();
        mActivity = act;
        mChannelId = eventId;
        // The native player libraries load here, on supported CPUs, before any card starts video.
        if (SystemUtil.checkCpuArchInfo()) {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        }
    }

    public GramPageAdapter(Activity act, Long eventId, Event event) {
        mViews = new ArrayList<>();
        mDatas = new ArrayList<>();
        mActivity = act;
        mChannelId = eventId;
        mEvent = event;
        if (SystemUtil.checkCpuArchInfo()) {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        }
    }

    public void setEvent(Event event) {
        mEvent = event;
    }

    public void appendData(List<Chat> ds) {
        // The old list is cleared, so the call replaces the data instead of adding to it.
        mDatas.clear();
        mDatas.addAll(ds);
        notifyDataSetChanged();
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public CardView getCardViewAt(int position) {
        // An empty list gives null. Otherwise position must be below mViews.size().
        return mViews.size() > 0 ? mViews.get(position) : null;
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
    public Object instantiateItem(ViewGroup container, final int position) {
        CardHolderFactory factory = new CardHolderFactory();
        holder = factory.getHolder(mDatas.get(position), mActivity, container, mChannelId, mEvent);
        if (holder != null && holder.getView() != null) {
            container.addView(holder.getView());
            holder.bindData(mDatas.get(position));
            // Only the first card whose elevation is non-zero sets the base. Every card may then
            // rise to 8 times that value.
            if (mBaseElevation == 0) {
                mBaseElevation = holder.getView().getCardElevation();
            }
            holder.getView().setMaxCardElevation(mBaseElevation * 8);

            if (mViews.size() > position) {//如果该位置元素存在
                mViews.set(position, holder.getView());//替换掉该位置原有的元素
            } else {
                // Pads with nulls so each view sits at its page index. For example, with a size of
                // 1 and position 3, nulls go to indexes 1 and 2 and the view goes to index 3.
                while (mViews.size() < position) {
                    mViews.add(null);
                }
                mViews.add(holder.getView());//若当前不存在才添加
            }
        }
        return holder.getView();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        CardView cardView = (CardView) object;
        holder = (CardDeforeHolder) cardView.getTag();
        // The player is released before the view is removed. The slot is nulled so that start and
        // pause skip it.
        holder.release();
        container.removeView(cardView);
        mViews.set(position, null);
    }

    public void start(int position) {
        // Every card is paused first, so at most the chosen card plays afterwards.
        pause();
        if (mDatas.size() > 0 && mViews.size() > 0) {
            CardView cardView = mViews.get(position);
            if (cardView != null) {
                holder = (CardDeforeHolder) cardView.getTag();
                holder.start();
            }
        }
    }

    /**
     * 停止所有卡片的播放
     */
    public void pause() {
        for (CardView view : mViews) {
            if (view != null) {
                holder = (CardDeforeHolder) view.getTag();
                holder.pause();
            }
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged rebuild every page, so appendData
        // shows the new list.
        return POSITION_NONE;
    }

    /**
     * 设置旋转屏幕改变字体大小
     */
    public void setRotatingScreenItemSize() {
        // Only the last holder stored in the field gets the new text size.
        if (holder != null) {
            holder.setTextSize();
        }
    }
}
