/*
 * Builds the header lazily on the first getContentView call. The header is a FrameLayout holding a
 * ViewPager, sized to 9/16 of the given width, and a PagerFlipperBar pinned to the bottom centre.
 * setData copies entries into mData, which CoverAdapter reads whenever it creates a page, and then
 * resets the dots. A page-change listener keeps the bar's index in step with swipes, and redraw
 * reapplies the height and rebuilds the pages.
 */
package com.garmeren.android.view;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PagerFlipperBar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Header of a section: the cover pictures of its top entries (an Event's CoverUrl, a Chat's
 * FileUrl, a room's AudioUrl) in a 16:9 pager as wide as the given width, with a dot per page.
 */
public class TopViewPager {
    private final Activity mActivity;
    private final int mWidth;
    /**
     * The adapter's only data source. It is filled only by setData.
     */
    private final List<Entry> mData = new ArrayList<>();
    private FrameLayout contentView;
    private ViewPager pager;
    private PagerFlipperBar flipperBar;

    public TopViewPager(Activity activity, int width) {
        mActivity = activity;
        mWidth = width;
    }

    public View getContentView() {
        if (contentView == null) {
            contentView = new FrameLayout(mActivity);
            pager = new ViewPager(mActivity);
            // generateViewId gives the pager an id that is unique at run time, which ViewPager
            // needs to save and restore its state.
            pager.setId(View.generateViewId());
            pager.setAdapter(new CoverAdapter());
            // The pager's height is fixed in pixels from the width, while the frame wraps around
            // it.
            contentView.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height()));
            flipperBar = new PagerFlipperBar(mActivity);
            flipperBar.setOrientation(LinearLayout.HORIZONTAL);
            FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            barParams.bottomMargin = Util.dip2px(mActivity, 8);
            contentView.addView(flipperBar, barParams);
            // Swipes move the highlighted dot. setData sets the starting dot itself through reset.
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    flipperBar.setIndex(position);
                }
            });
        }
        return contentView;
    }

    private int height() {
        // Integer math rounds down, so a width of 1080 gives 9720 / 16 = 607.
        return mWidth * 9 / 16;
    }

    public void setData(List<Entry> data) {
        // Builds the views first, so pager and flipperBar exist even when setData is called before
        // getContentView.
        getContentView();
        // Copies the entries, so later adds or removes on the caller's list do not reach the pager
        // until setData runs again.
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        // Together with POSITION_NONE in getItemPosition, this makes the pager drop every page and
        // build them again from mData.
        pager.getAdapter().notifyDataSetChanged();
        // A single cover needs no dots.
        flipperBar.reset(mData.size() > 1 ? mData.size() : 0, pager.getCurrentItem());
    }

    /**
     * Lays the header out again, e.g. after the screen turned.
     */
    public void redraw() {
        if (contentView == null) {
            return;
        }
        ViewGroup.LayoutParams params = pager.getLayoutParams();
        params.height = height();
        pager.setLayoutParams(params);
        // Rebuilds every page, since getItemPosition reports all pages as stale.
        pager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Other Entry types give null, so their page stays an empty ImageView.
     */
    private static String coverOf(Entry entry) {
        if (entry instanceof Event) {
            return ((Event) entry).CoverUrl;
        } else if (entry instanceof Chat) {
            return ((Chat) entry).FileUrl;
        } else if (entry instanceof Like) {
            return ((Like) entry).AudioUrl;
        }
        return null;
    }

    private class CoverAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(mActivity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String url = coverOf(mData.get(position));
            if (!TextUtils.isEmpty(url)) {
                // Each URL is signed through TransferMgr before Picasso loads it into the page.
                Picasso.with(mActivity).load(TransferMgr.signUrl(url)).into(imageView);
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the ImageView itself, which is why isViewFromObject compares
            // identity and this removes the object directly.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Every existing page is reported as gone, so each notifyDataSetChanged destroys and
            // re-instantiates them from mData.
            return POSITION_NONE;
        }
    }
}
