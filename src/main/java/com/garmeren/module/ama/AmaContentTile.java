package com.garmeren.module.ama;

import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.view.timeline.ChatNormalHolder;

/**
 * Ask-me-anything question (chat Type 16, ama_tile): the asker's face and name, the question, what
 * it pays and how many answers it has. A tap opens the question with its answers.
 */
public class AmaContentTile extends ChatNormalHolder {

    public AmaContentTile(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(Chat data) {
        super.bindData(data);
        show(countView, mActivity.getString(R.string.holders_answers, chat.CommentCount));
    }

    @Override
    public void onSingleClicked() {
        ItemActivity.goActivity(mActivity, chat.ID);
    }
}
