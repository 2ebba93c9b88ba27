package com.garmeren.module.team;

import android.view.View;

import com.garmeren.android.model.Chat;
import com.garmeren.android.view.timeline.ChatNormalHolder;

/**
 * A member's post in a team channel (room_tile): the member's face and name, the message and its
 * time. The face opens the member; a tap opens the post.
 */
public class ChatMemberHolder extends ChatNormalHolder {

    public ChatMemberHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(Chat data) {
        super.bindData(data);
        show(titleView, chat.getAccountName());
        show(descView, chat.Message != null ? chat.Message : chat.Title);
        show(countView, null);
    }
}
