package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.module.ama.AmaActivity;

/**
 * Expert tile (event_tile_expert): the expert's face, name and description with the price of a
 * question and the number answered. A tap opens the expert's ask-me-anything page.
 */
public class EventExpertHolder extends EventPeopleHolder {
    private TextView priceView;

    public EventExpertHolder(View itemView, int style) {
        super(itemView, style);
        priceView = (TextView) itemView.findViewById(R.id.price_view);
    }

    @Override
    public void bindData(Event data) {
        super.bindData(data);
        priceView.setText(mActivity.getString(R.string.holders_price, event.m_CashPointsAMA));
        show(countView, mActivity.getString(R.string.holders_answers, event.m_TotalAMA));
    }

    @Override
    public void onSingleClicked() {
        AmaActivity.goActivity(mActivity, 16L, event.AccountID);
    }
}
