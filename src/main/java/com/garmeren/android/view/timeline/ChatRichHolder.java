package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;

import com.garmeren.android.model.Chat;
import com.garmeren.android.utils.Util;

/**
 * Chat tile whose message is shown as rich text (links and markup), with author, title and cover.
 */
public class ChatRichHolder extends ChatNormalHolder {

    public ChatRichHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(Chat data) {
        super.bindData(data);
        if (descView != null && !TextUtils.isEmpty(chat.Message)) {
            Util.setRichText(descView, chat.Message);
        }
    }
}
