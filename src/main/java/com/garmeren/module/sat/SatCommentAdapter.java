package com.garmeren.module.sat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.model.Comment;

import java.util.List;

/**
 * Rows of past answers on the study-status screen, one SatCommentHolder per comment. The list is
 * the caller's; it notifies after changing it.
 */
public class SatCommentAdapter extends RecyclerView.Adapter<SatCommentHolder> {
    private final List<Comment> mData;
    private final Context mContext;

    public SatCommentAdapter(List<Comment> data, Context context) {
        mData = data;
        mContext = context;
    }

    @Override
    public SatCommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SatCommentHolder(LayoutInflater.from(mContext).inflate(R.layout.item_sat_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(SatCommentHolder holder, int position) {
        holder.bindData(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
