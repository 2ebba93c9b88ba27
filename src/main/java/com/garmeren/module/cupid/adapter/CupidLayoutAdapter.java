package com.garmeren.module.cupid.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of one profile card: the cover (a Type 2 chat whose PageUrl is the cover picture) and
 * then the profile's stories (Type 70 chats, shown by their FileUrl picture).
 */
public class CupidLayoutAdapter extends RecyclerView.Adapter<CupidLayoutAdapter.PageHolder> {
    public final List<Chat> mItems = new ArrayList<>();
    private final Activity mActivity;
    /**
     * True in the detail (landscape) card, where the whole picture is shown instead of a crop.
     */
    private boolean mType;

    public CupidLayoutAdapter(Activity activity) {
        mActivity = activity;
    }

    public void setType(boolean type) {
        mType = type;
    }

    public void setData(List<Chat> chats) {
        mItems.clear();
        mItems.addAll(chats);
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PageHolder(LayoutInflater.from(mActivity).inflate(R.layout.cupid_page_item, parent, false));
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        Chat chat = mItems.get(position);
        String url = chat.Type != null && chat.Type == 2 ? chat.PageUrl : chat.FileUrl;
        holder.image.setImageDrawable(null);
        if (!TextUtils.isEmpty(url)) {
            RequestCreator request = Picasso.with(mActivity).load(TransferMgr.signUrl(url)).fit();
            (mType ? request.centerInside() : request.centerCrop()).into(holder.image);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        PageHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_page_image);
        }
    }
}
