/*
 * Hosts one content child and a progress spinner. Dragging across the content from its start edge
 * pulls the spinner in along the chosen axis; releasing past a threshold parks the spinner and
 * calls the refresh listener. init adds the spinner, and the first layout picks the first
 * non-ProgressBar child as the target and the first ProgressBar as the spinner.
 * onInterceptTouchEvent decides when a drag belongs to this layout, and onTouchEvent moves the
 * spinner and settles it on release. While isRefreshing is set, both touch methods defer to the
 * superclass until the spinner is sent back.
 */
package com.garmeren.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garmeren.android.R;
import com.garmeren.android.utils.Util;

/**
 * horizontal or vertical pull-to-refresh layout, similar to android.support.v4.widget.SwipeRefreshLayout
 */
public class HVRefreshLayout extends RelativeLayout {
    private static final String TAG = "RefreshLayout";

    public enum Orient {
        VERTICAL, HORIZONTAL
    }

    //you can set your view orientation use setOrient(Orient orient)
    private Orient orient = Orient.HORIZONTAL;//horizontal by default
    /**
     * Minimum movement in pixels, from the system configuration, before a move counts as a drag.
     */
    private int touchSlop;

    /**
     * Raw screen coordinates of the last down seen by onInterceptTouchEvent. They are reset to 0
     * on up or cancel, and the move checks treat 0 as no gesture in progress.
     */
    private float startX;
    private float startY;
    /**
     * Spinner translation along the active axis; it is compared with standardPosition on release.
     */
    private float mTargetTranslation;

    /**
     * Spinner translation at touch down, added as an offset while the target is disabled.
     */
    private float downTranslate;

    private View mTargetView;
    private OnRefreshListener mListener;
    private ProgressBar mProgressView;

    /**
     * standardPosition is both the release threshold for a refresh and the offset the spinner
     * parks at; maxPosition caps how far a drag can move it.
     */
    private int standardPosition;
    private int maxPosition;

    /**
     * Child index of the spinner used for drawing order; -1 until onMeasure finds one.
     */
    private int progressIndex = -1;

    private boolean isRefreshing = false;

    private int measureWidth;
    private int measureHeight;

    public HVRefreshLayout(Context context) {
        super(context);
        init(context, null);
    }

    public HVRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HVRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * @param orient custom your orientation in code
     * @see {@link Orient} #VERTICAL or #HORIZONTAL
     */
    public void setOrient(Orient orient) {
        // Swaps the centering rule so the spinner is centered across the pull axis, clearing the
        // other rule with 0, and moves the spinner just outside the start edge by its measured
        // size. Before the first layout only the orientation is stored, and ensureProgress applies
        // it later.
        this.orient = orient;
        if (mProgressView != null) {
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) mProgressView.getLayoutParams();
            if (orient == Orient.HORIZONTAL) {
                layoutParams.addRule(CENTER_HORIZONTAL, 0);
                layoutParams.addRule(CENTER_VERTICAL);
                mProgressView.setLeft(-mProgressView.getMeasuredWidth());
            } else {
                layoutParams.addRule(CENTER_VERTICAL, 0);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                mProgressView.setTop(-mProgressView.getMeasuredHeight());
            }
        }
    }

    /**
     * @param mListener a listener to trigger whe refresh
     */
    public void setOnRefreshListener(OnRefreshListener mListener) {
        this.mListener = mListener;
    }

    private void init(Context context, AttributeSet attrs) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();

        standardPosition = Util.dip2px(getContext(), 80);
        maxPosition = Util.dip2px(getContext(), 150);

        // Enables getChildDrawingOrder so the spinner can be drawn above the content.
        ViewCompat.setChildrenDrawingOrderEnabled(this, true);

        ProgressBar mpv = new ProgressBar(context);
        mpv.setBackgroundResource(R.mipmap.oval_white_btn_bg);
        int padding = Util.dip2px(context, 13);
        int size = Util.dip2px(context, 50);
        mpv.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams layoutParams = new LayoutParams(size, size);
        // Added during construction, before any inflated children, so the spinner is child 0. It
        // only becomes mProgressView once ensureProgress finds it during layout.
        addView(mpv, layoutParams);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        measureHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Records the first ProgressBar's index on every measure; if none exists, the previous
        // value is kept.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ProgressBar) {
                progressIndex = i;
                break;
            }
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if (progressIndex < 0) {
            return i;
        } else if (i == childCount - 1) {
            return progressIndex;
        } else if (i >= progressIndex) {
            return i + 1;
        }
        return i;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Target and spinner are looked up lazily, because children are only known once inflation
        // is done; after they are found they are kept.
        super.onLayout(changed, l, t, r, b);
        if (getChildCount() == 0) {
            return;
        }
        if (mTargetView == null) {
            ensureTarget();
        }
        if (mProgressView == null) {
            ensureProgress();
        }
    }

    private void ensureProgress() {
        if (mProgressView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof ProgressBar) {
                    mProgressView = (ProgressBar) child;
                    // Hidden and shifted by its own measured size, so it sits just outside the
                    // start edge until a pull shows it.
                    mProgressView.setVisibility(INVISIBLE);
                    LayoutParams layoutParams = (LayoutParams) mProgressView.getLayoutParams();
                    if (orient == Orient.HORIZONTAL) {
                        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        mProgressView.setLeft(-mProgressView.getMeasuredWidth());
                    } else {
                        layoutParams.addRule(CENTER_HORIZONTAL);
                        mProgressView.setTop(-mProgressView.getMeasuredHeight());
                    }
                    break;
                }
            }
        }
    }

    private void ensureTarget() {
        if (mTargetView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // The first child that is not a ProgressBar becomes the target whose scroll state
                // gates pulls.
                if (!(child instanceof ProgressBar)) {
                    mTargetView = child;
                    break;
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //mProgressView may not get ready at first tile
        if (mTargetView == null || isRefreshing) {
            // Children get every touch until a target exists, and again while a refresh is
            // showing.
            return super.onInterceptTouchEvent(ev);
        }

        int action = MotionEventCompat.getActionMasked(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getRawX();
                startY = ev.getRawY();
                if (orient == Orient.HORIZONTAL) {
                    // Remembers the spinner's offset at touch down, so a drag while the target is
                    // disabled continues from there.
                    downTranslate = mProgressView.getTranslationX();
                } else {
                    downTranslate = mProgressView.getTranslationY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startX = 0;
                startY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                //canChildScroll?既要检测列表是否在最左或顶右，还要检测x或y小于零获取startX或startY有效
                if (orient == Orient.HORIZONTAL) {
                    // Takes the gesture only when the target sits at its start edge, a down was
                    // recorded, the finger moved more than touchSlop toward the far side, and
                    // cross-axis drift stayed under half the slop. Example with slop 16: a 20px
                    // rightward move with 5px vertical drift is intercepted, but 10px drift is
                    // not.
                    if (!canChildScrollLeft() && startX != 0 && startX - ev.getRawX() < -touchSlop && startY != 0 && Math.abs(startY - ev.getRawY()) < (touchSlop / 2)) {
                        //这里控制不给list child响应y轴滑动
                        return true;
                    }
                } else {
                    // Same test on the vertical axis: a downward pull while the target cannot
                    // scroll back toward its top.
                    if (!canChildScrollDown() && startY != 0 && startY - ev.getRawY() < -touchSlop && startX != 0 && Math.abs(startX - ev.getRawX()) < (touchSlop / 2)) {
                        return true;
                    }
                }

                /** 防止拦截childview的点击事件*/
                if (!mTargetView.isEnabled()) {
                    // A disabled target hands every move to this layout.
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTargetView == null || isRefreshing) {
            return super.onTouchEvent(event);
        }
        // There is no down case here: startX and startY come from onInterceptTouchEvent, which
        // sees the down first.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release short of standardPosition sends the spinner back; at or past it, the
                // spinner parks and the listener fires once. Returning false leaves the event
                // unconsumed.
                if (mTargetTranslation < standardPosition) {
                    //回到初始位置
                    if (orient == Orient.HORIZONTAL) {
                        smoothToZeroX();
                    } else {
                        smoothToZeroY();
                    }
                } else {
                    //回到刷新位置
                    if (orient == Orient.HORIZONTAL) {
                        smoothToMarginX();
                    } else {
                        smoothToMarginY();
                    }
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                // The spinner becomes visible on the first move of a drag.
                if (mProgressView.getVisibility() != VISIBLE) {
                    mProgressView.setVisibility(VISIBLE);
                }
                if (orient == Orient.HORIZONTAL) {
                    if (mTargetView.isEnabled()) {
                        //当前没有子view滑动时进行x轴拖动
                        if ((event.getRawX() - startX) < maxPosition) {
                            setTargetTranslationX(event.getRawX() - startX);
                            return true;
                        }
                    } else if ((event.getRawX() - startX) < maxPosition) {
                        //当前有子view滑动，那么拖动偏差downTranslate最终拉回到 (event.getRawX() - startX) 为 0 的位置
                        setTargetTranslationX(downTranslate + (event.getRawX() - startX));
                        return true;
                    }
                } else {
                    if (mTargetView.isEnabled()) {
                        if ((event.getRawY() - startY) < maxPosition) {
                            setTargetTranslationY(event.getRawY() - startY);
                            return true;
                        }
                    } else if ((event.getRawY() - startY) < maxPosition) {
                        setTargetTranslationY(downTranslate + (event.getRawY() - startY));
                        return true;
                    }
                }
                return false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 回到初始位置
     */
    private void smoothToZeroX() {
        //重置标识
        isRefreshing = false;
        //回到初始位置
        mProgressView.animate().translationX(-mProgressView.getMeasuredWidth()).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(INVISIBLE);
                // Syncs mTargetTranslation with the hidden offset, so the next release compares
                // against where the spinner really is.
                setTargetTranslationX(mProgressView.getTranslationX());
                mTargetView.setEnabled(true);
            }
        }).start();
    }

    /**
     * 回到初始位置
     */
    private void smoothToZeroY() {
        //重置标识
        isRefreshing = false;
        //回到初始位置
        mProgressView.animate().translationY(-mProgressView.getMeasuredHeight()).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(INVISIBLE);
                // Same sync as the horizontal case, using the vertical offset.
                setTargetTranslationY(mProgressView.getTranslationY());
                mTargetView.setEnabled(true);
            }
        }).start();
    }

    /**
     * 动画到达刷新位置
     */
    private void smoothToMarginX() {
        //标识处于刷新状态
        isRefreshing = true;
        // isRefreshing is set before the 200 ms animation starts, so touches are ignored from the
        // moment the spinner begins moving to its parked offset.
        mProgressView.animate()
                .translationX(standardPosition)
                .setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After the animation, mTargetTranslation equals standardPosition.
                setTargetTranslationX(mProgressView.getTranslationX());
                mTargetView.setEnabled(true);
            }
        }).start();
    }

    /**
     * 动画到达刷新位置
     */
    private void smoothToMarginY() {
        //标识处于刷新状态
        isRefreshing = true;
        mProgressView.animate()
                .translationY(standardPosition)
                .setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setTargetTranslationY(mProgressView.getTranslationY());
                mTargetView.setEnabled(true);
            }
        }).start();
    }

    /**
     * Stores the offset and applies it to the spinner only; in this class the target view is never
     * translated.
     */
    private void setTargetTranslationX(float translation) {
        mTargetTranslation = translation;
        mProgressView.setTranslationX(mTargetTranslation);
    }

    private void setTargetTranslationY(float translation) {
        mTargetTranslation = translation;
        mProgressView.setTranslationY(mTargetTranslation);
    }

    public boolean canChildScrollLeft() {
        // Negative direction: true while the target can still scroll back toward its left edge,
        // which blocks horizontal pulls.
        return ViewCompat.canScrollHorizontally(mTargetView, -1);
    }

    public boolean canChildScrollDown() {
        // Also uses the negative direction, which is scrolling back toward the top; while that is
        // possible, vertical pulls are not intercepted.
        return ViewCompat.canScrollVertically(mTargetView, -1);
    }


    public boolean isRefreshing() {
        return isRefreshing;
    }

    /**
     * Looks up the target and spinner first, since this can run before any layout. A call that
     * matches the current state does nothing, and starting a refresh this way never calls the
     * listener.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            if (!isRefreshing) {
                ensureTarget();
                ensureProgress();
                mProgressView.setVisibility(VISIBLE);
                if (orient == Orient.HORIZONTAL) {
                    smoothToMarginX();
                } else {
                    smoothToMarginY();
                }
            }
        } else {
            if (isRefreshing) {
                if (orient == Orient.HORIZONTAL) {
                    smoothToZeroX();
                } else {
                    smoothToZeroY();
                }
            }
        }
    }

    /**
     * Called once for each release that reaches the threshold, not when setRefreshing(true) is
     * used.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }
}
