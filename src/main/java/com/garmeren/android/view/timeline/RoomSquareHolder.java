package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Like;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.RoundLayout;

/**
 * Square room tile (style 44) on the channel square's layout (room_tile_square, a RoundLayout): the
 * room's title, unread count and last message. A tap opens the room; the selected tile (state -1)
 * gets a border in the room's colour.
 */
public class RoomSquareHolder extends BaseViewHolder<Like> {
    private Like like;
    private TextView nameView;
    private TextView viewerView;
    private TextView descView;

    public RoomSquareHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
        viewerView = (TextView) itemView.findViewById(R.id.viewer_view);
        descView = (TextView) itemView.findViewById(R.id.desc_view);
        setOnMultiClick(itemView);
    }

    @Override
    public void setTileWidth(int width) {
    }

    @Override
    public void bindData(Like data) {
        like = data;
        nameView.setText(like.getTitle());
        viewerView.setText(like.m_Unread > 0 ? String.valueOf(like.m_Unread) : "");
        descView.setText(like.Message);
        switchSelectStyle();
    }

    @Override
    public void onSingleClicked() {
        RoomActivity.goActivity(mActivity, like.ID);
    }

    @Override
    public void switchSelectStyle() {
        RoundLayout roundLayout = (RoundLayout) itemView;
        if (like.state == Entry.STATE_SPECIAL) {
            roundLayout.setRoundBorderColor(Util.getBackgroundColor(like.ID));
        } else {
            roundLayout.setRoundBorderColor(mActivity.getResources().getColor(R.color.backLight));
        }
    }
}
