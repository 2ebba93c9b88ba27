/*
 * Reserves a gap under each list row and paints the theme's list divider into it, except for the
 * row at the adapter's last position. getItemOffsets and onDraw both size the band with
 * dividerHeight, so the space reserved and the line drawn always match. If the theme gives no
 * divider drawable, the gap is zero and nothing is painted.
 */
package com.garmeren.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Divider line (the theme's listDivider) under every row of a vertical list but the last.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable mDivider;

    public DividerDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    private int dividerHeight() {
        // A divider without an intrinsic height still gets a 1 px band. For example, a color
        // drawable reports -1, and Math.max(1, -1) gives 1.
        return mDivider == null ? 0 : Math.max(1, mDivider.getIntrinsicHeight());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Compares against the state's item count, so only the row at the adapter's final position
        // goes without a gap.
        boolean last = position == state.getItemCount() - 1;
        outRect.set(0, 0, 0, last ? 0 : dividerHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The last row got no gap in getItemOffsets, so it gets no line here either.
            if (parent.getChildAdapterPosition(child) == state.getItemCount() - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line starts below the child's bottom margin and adds translationY, so it moves
            // with a row while item animations shift it.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            mDivider.setBounds(left, top, right, top + dividerHeight());
            mDivider.draw(c);
        }
    }
}
