package com.garmeren.android.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Vertical RecyclerView for a live comment stream: it stacks from the bottom and, while the
 * newest row is in view, follows rows as they are added.
 */
public class AdvanceRecyclerView extends RecyclerView {
    private final LinearLayoutManager layoutManager;
    private final AdapterDataObserver followObserver = new AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            int last = getAdapter().getItemCount() - 1;
            // Follows only when the row before the new ones was the last one visible.
            if (layoutManager.findLastVisibleItemPosition() >= positionStart - 1) {
                scrollToPosition(last);
            }
        }
    };

    public AdvanceRecyclerView(Context context) {
        this(context, null);
    }

    public AdvanceRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdvanceRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setStackFromEnd(true);
        setLayoutManager(layoutManager);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(followObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(followObserver);
        }
    }
}
