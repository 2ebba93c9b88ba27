/*
 * Renders a channel event as a rounded text tile with the device name and description. A click
 * posts a SetListDataEvent carrying channel.ID and the bound event on the app EventBus. The border
 * colour follows the event's state and is reapplied on every bind.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.fragments.split.SetListDataEvent;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.BaseViewHolder;
import com.garmeren.android.widget.RoundLayout;

public class ChannelSquareHolder extends BaseViewHolder<Event> {
    public Event event;
    public TextView nameView;
    public TextView viewerView;
    private int width;
    public TextView descView;

    public ChannelSquareHolder(View contentView) {
        super(contentView);
        nameView = (TextView) contentView.findViewById(R.id.name_view);
        viewerView = (TextView) contentView.findViewById(R.id.viewer_view);
        descView = (TextView) contentView.findViewById(R.id.desc_view);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posts whatever event was bound last, so a reused holder reports its current
                // event.
                EventBus.getBus().post(new SetListDataEvent(channel.ID, event));
            }
        });
    }

    @Override
    public void setTileWidth(int width) {

    }

    @Override
    public void bindData(Event l) {
        event = l;
        nameView.setText(event.DeviceName);
        descView.setText(event.Description);
        // Reapplied here because a reused tile would otherwise keep the border colour of its
        // previous event.
        switchSelectStyle();
    }

    @Override
    public void onSingleClicked() {

    }

    @Override
    public void onDoubleClicked() {

    }

    @Override
    public void switchSelectStyle() {
        RoundLayout roundLayout = (RoundLayout) itemView;
        // For example, state -1 gets a colour derived from event.ID, while 0, 1 or any other state
        // gets backLight.
        if (event.state == -1) {
            roundLayout.setRoundBorderColor(Util.getBackgroundColor(event.ID));
        }
        else {
            roundLayout.setRoundBorderColor(mActivity.getResources().getColor(R.color.backLight));
        }
    }
}
