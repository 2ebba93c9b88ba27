/*
 * Shows an add button that opens StoryActivity with the following ID of the Chat last passed to
 * bindData, using the inherited mActivity; the tile width is ignored.
 */
package com.garmeren.module.cupid.holder;

import android.view.View;
import android.widget.ImageView;

import com.garmeren.android.R;
import com.garmeren.android.activities.StoryActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.widget.BaseViewHolder;

public class ItemAddStoryViewHolder extends BaseViewHolder<Chat> {

    private final ImageView ivAdd;
    private Chat mItem;

    public ItemAddStoryViewHolder(View itemView) {
        super(itemView);
        ivAdd = (ImageView) itemView.findViewById(R.id.iv_add);
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mItem is read at tap time, so it reflects the most recent bindData.
                StoryActivity.go(mActivity, mItem.getFollowingId());
            }
        });
    }

    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void bindData(Chat data) {
        this.mItem = data;
    }
}
