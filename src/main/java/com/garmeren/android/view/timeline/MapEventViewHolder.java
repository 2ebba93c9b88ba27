/*
 * Extends the channel tile's binding with a distance line, computed after the base fields are
 * bound.
 */
package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.Util;

/**
 * Place row of a map channel (style 31, event_tile_horizontal): the channel tile with its distance
 * from the user's last known location.
 */
public class MapEventViewHolder extends EventViewHolder {
    private TextView distanceView;

    public MapEventViewHolder(View itemView, int style) {
        super(itemView, style);
        distanceView = (TextView) itemView.findViewById(R.id.distance_view);
    }

    @Override
    public void bindData(Event data) {
        super.bindData(data);
        AppConfiguration config = AppConfiguration.get();
        String distance = null;
        // Both the place's coordinates and the stored user location must pass validation;
        // otherwise distance stays null.
        if (Util.validateLocation(event.Lat, event.Log) && Util.validateLocation(config.lat, config.lng)) {
            distance = Util.convertDistance(mActivity, Util.distance(config.lat, config.lng, event.Lat, event.Log));
        }
        // A null distance hides the view through show.
        show(distanceView, distance);
    }
}
