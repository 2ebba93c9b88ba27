package com.garmeren.module.fund.holder;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.timeline.EventViewHolder;

/**
 * Fund tile (style 28, event_tile_fund): the fund's cover, category (transfer info "category"),
 * name and description. A tap opens the fund.
 */
public class FundViewHolder extends EventViewHolder {
    private TextView categoryView;

    public FundViewHolder(View itemView) {
        super(itemView, 28);
        categoryView = (TextView) itemView.findViewById(R.id.category_view);
    }

    @Override
    public void bindData(Event data) {
        super.bindData(data);
        show(categoryView, event.getTransferInfo("category"));
    }
}
