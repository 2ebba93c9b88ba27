package com.garmeren.module.cupid.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.transfer.TransferMgr;
import com.garmeren.android.widget.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Tile of one story (Type 70 chat) in a profile's story grid: its picture, and a play mark when it
 * has a video. A tap plays the stories from this one to the last of the list it was given.
 */
public class ItemStoryViewHolder extends BaseViewHolder<Chat> {
    private final List<Chat> mStories;
    private final ImageView storyImage;
    private final View playView;
    private Chat mItem;

    public ItemStoryViewHolder(View itemView, List<Chat> stories) {
        super(itemView);
        mStories = stories;
        storyImage = (ImageView) itemView.findViewById(R.id.iv_story_image);
        playView = itemView.findViewById(R.id.iv_story_play);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int from = Math.max(0, mStories.indexOf(mItem));
                long[] ids = new long[mStories.size() - from];
                for (int i = from; i < mStories.size(); i++) {
                    ids[i - from] = mStories.get(i).ID;
                }
                AutoPlayActivity.goPlay(mActivity, ids);
            }
        });
    }

    /**
     * The grid decides the tile's width.
     */
    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void bindData(Chat data) {
        mItem = data;
        playView.setVisibility(TextUtils.isEmpty(data.PageUrl) ? View.GONE : View.VISIBLE);
        storyImage.setImageDrawable(null);
        if (!TextUtils.isEmpty(data.FileUrl)) {
            Picasso.with(mActivity).load(TransferMgr.signUrl(data.FileUrl)).fit().centerCrop().into(storyImage);
        }
    }
}
