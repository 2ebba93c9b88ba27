package com.garmeren.module.market;

import android.view.View;

import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.view.timeline.ChatNormalHolder;

/**
 * Market item (chat_market_place): the picture, title, price, place and seller. A tap opens the
 * item.
 */
public class MarketPlaceHolder extends ChatNormalHolder {

    public MarketPlaceHolder(View itemView) {
        super(itemView);
        coverRatio = 1f;
    }

    @Override
    public void onSingleClicked() {
        ItemActivity.goActivity(mActivity, chat.ID);
    }
}
