package com.garmeren.module.fund.holder;

import android.view.View;

import com.garmeren.android.view.timeline.ChatNormalHolder;

/**
 * Fund item (chat Type 33, fund_item_chat): the picture, title, description, amount and author.
 * A tap opens it through forChat.
 */
public class FundItemChatViewHolder extends ChatNormalHolder {

    public FundItemChatViewHolder(View itemView) {
        super(itemView);
        coverRatio = 9f / 16f;
    }
}
