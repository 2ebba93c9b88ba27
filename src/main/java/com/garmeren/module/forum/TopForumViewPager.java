/*
 * Builds, on first use, a square picture pager with a row of page dots laid over its bottom edge,
 * and refills both whenever a new list of URLs arrives. The pager's adapter reads the shared URL
 * list, and a page-change listener keeps the dots on the shown page. setData may be called before
 * or after getContentView, because it builds the views itself when they are missing.
 */
package com.garmeren.module.forum;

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

import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.PagerFlipperBar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture header of an item: the given picture URLs (already signed) in a square pager of the
 * given size, with a dot per page.
 */
public class TopForumViewPager {
    private final Activity mActivity;
    private final int mSize;
    /**
     * The one URL list read by both setData and the adapter; it is emptied and refilled in place,
     * so the adapter keeps the same list object.
     */
    private final List<String> mData = new ArrayList<>();
    private FrameLayout contentView;
    private ViewPager pager;
    private PagerFlipperBar flipperBar;

    public TopForumViewPager(Activity activity, int size) {
        mActivity = activity;
        mSize = size;
    }

    /**
     * Builds the views only once and returns the same FrameLayout on every later call, so pager
     * and flipperBar are non-null after the first call.
     */
    public View getContentView() {
        if (contentView == null) {
            contentView = new FrameLayout(mActivity);
            pager = new ViewPager(mActivity);
            // Gives the pager a unique id, since Android saves and restores a view's state by its
            // id.
            pager.setId(View.generateViewId());
            pager.setAdapter(new PictureAdapter());
            // The pager is mSize by mSize pixels and centred horizontally, so the pictures show in
            // a square whatever the width of the parent.
            contentView.addView(pager, new FrameLayout.LayoutParams(mSize, mSize, Gravity.CENTER_HORIZONTAL));
            flipperBar = new PagerFlipperBar(mActivity);
            flipperBar.setOrientation(LinearLayout.HORIZONTAL);
            FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // Lifts the dots 8dp above the pager's bottom edge, converted to pixels for this
            // screen.
            barParams.bottomMargin = Util.dip2px(mActivity, 8);
            contentView.addView(flipperBar, barParams);
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Moves the highlighted dot to the page just selected, so a swipe from page 0
                    // to page 1 lights dot 1.
                    flipperBar.setIndex(position);
                }
            });
        }
        return contentView;
    }

    public void setData(List<String> urls) {
        // Builds the views first if needed, so the pager and flipperBar used below are never null.
        getContentView();
        mData.clear();
        mData.addAll(urls);
        // With getItemPosition returning POSITION_NONE, this rebuilds every page from the new list
        // instead of keeping old pictures; after it, the dots are reset to the new count and the
        // current page.
        pager.getAdapter().notifyDataSetChanged();
        // A single picture needs no dots.
        flipperBar.reset(mData.size() > 1 ? mData.size() : 0, pager.getCurrentItem());
    }

    private class PictureAdapter extends PagerAdapter {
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
            // An empty URL still takes a page but leaves its ImageView blank instead of asking
            // Picasso to load it.
            if (!TextUtils.isEmpty(mData.get(position))) {
                Picasso.with(mActivity).load(mData.get(position)).into(imageView);
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every existing page as gone on each data change, so the pager drops and
            // re-creates all pages.
            return POSITION_NONE;
        }
    }
}
