package com.garmeren.android.view.impl;

import android.app.Activity;
import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

/**
 * The comment bar of a fund event (StartUp 33): the normal bar with a donate button in place of
 * the gift button.
 */
public class DonateCommentActionBar extends NormalCommentActionBar {

    public DonateCommentActionBar(Activity context, Event event, Chat chat, ActionCallback callback) {
        super(context, event, chat, callback);
    }

    @Override
    public void initView() {
        super.initView();
        contentView.findViewById(R.id.comment_gift_btn).setVisibility(View.GONE);
        contentView.findViewById(R.id.comment_donate_btn).setVisibility(View.VISIBLE);
        bindAction(R.id.comment_donate_btn, ACTION_DONATE);
    }
}
