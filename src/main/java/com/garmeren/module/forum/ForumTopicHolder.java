package com.garmeren.module.forum;

import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.model.Chat;
import com.garmeren.android.view.timeline.ChatNormalHolder;

/**
 * Forum topic (chat_forum_topic): the title, opening post, author, time and number of replies.
 * A tap opens the topic.
 */
public class ForumTopicHolder extends ChatNormalHolder {

    public ForumTopicHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(Chat data) {
        super.bindData(data);
        show(countView, chat.CommentCount > 0 ? mActivity.getString(R.string.holders_comments, chat.CommentCount) : null);
    }

    @Override
    public void onSingleClicked() {
        ItemActivity.goActivity(mActivity, chat.ID);
    }
}
