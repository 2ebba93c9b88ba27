package com.garmeren.module.job;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.view.timeline.ChatNormalHolder;

/**
 * Job post (chat_job_board): the title, description, pay, place, poster and time; a finished job
 * (SubType 3) says so. A tap opens the post.
 */
public class JobBoardHolder extends ChatNormalHolder {
    private TextView stateView;

    public JobBoardHolder(View itemView) {
        super(itemView);
        stateView = (TextView) itemView.findViewById(R.id.state_view);
    }

    @Override
    public void bindData(Chat data) {
        super.bindData(data);
        show(stateView, chat.SubType == Chat.SUBTYPE_JOB_FINISH ? mActivity.getString(R.string.holders_job_finished) : null);
    }

    @Override
    public void onSingleClicked() {
        ItemActivity.goActivity(mActivity, chat.ID);
    }
}
