package com.garmeren.android.fragments.helper;

import android.view.View;

import com.garmeren.android.model.Entry;
import com.garmeren.android.widget.BaseViewHolder;

/**
 * Holder of a ready-made row: the header and footer objects' own contentView. It binds nothing;
 * in a staggered grid it spans the whole row.
 */
public class JustViewHolder extends BaseViewHolder<Entry> {

    public JustViewHolder(View contentView) {
        super(contentView);
    }

    @Override
    public void bindData(Entry entry) {
    }

    @Override
    public void setTileWidth(int width) {
    }
}
