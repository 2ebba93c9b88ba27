package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;

/**
 * The "poollive" chat tile: the two sides of the chat (account and second account) face to face,
 * with the title, cover and time.
 */
public class ChatVSHolder extends ChatNormalHolder {
    private TextView name2View;

    public ChatVSHolder(View itemView) {
        super(itemView);
        name2View = (TextView) itemView.findViewById(R.id.name2_view);
        coverRatio = 9f / 16f;
    }

    @Override
    public void bindData(Chat data) {
        super.bindData(data);
        show(name2View, chat.getAccountName2());
    }
}
