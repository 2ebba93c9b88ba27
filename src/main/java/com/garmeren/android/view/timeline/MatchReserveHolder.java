/*
 * Adds a second side and a start time to the chat row's binding, and replaces its tap with opening
 * the match item by id.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.DateUtil;

/**
 * Coming match (style 33, match_tile_view): the two sides, the title and when it starts. A tap
 * opens the match page.
 */
public class MatchReserveHolder extends ChatNormalHolder {
    protected TextView name2View;
    protected TextView stateView;

    public MatchReserveHolder(View itemView) {
        super(itemView);
        name2View = (TextView) itemView.findViewById(R.id.name2_view);
        stateView = (TextView) itemView.findViewById(R.id.state_view);
    }

    @Override
    public void bindData(Chat data) {
        super.bindData(data);
        // The second side's view is hidden when there is no second name.
        show(name2View, chat.getAccountName2());
        // The start time comes from TakenTime, formatted with the pattern yyyy-MM-dd HH:mm into
        // the starts string.
        stateView.setText(mActivity.getString(R.string.holders_match_starts, DateUtil.formatTime(chat.TakenTime, "yyyy-MM-dd HH:mm")));
    }

    @Override
    public void onSingleClicked() {
        // Opens the item page by chat id instead of running the base row's tap action.
        ItemActivity.goActivity(mActivity, chat.ID);
    }
}
