package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FaceLoader;
import com.garmeren.android.utils.Util;

/**
 * Person tile (event_tile_people): the owner's face and name beside the event's name and
 * description. A tap opens the event, which for a profile is the person's page.
 */
public class EventPeopleHolder extends EventViewHolder {
    protected ImageView faceView;
    protected TextView nameView;

    public EventPeopleHolder(View itemView, int style) {
        super(itemView, style);
        faceView = (ImageView) itemView.findViewById(R.id.face_view);
        nameView = (TextView) itemView.findViewById(R.id.name_view);
    }

    @Override
    public void bindData(Event data) {
        super.bindData(data);
        show(nameView, event.getAccountName());
        FaceLoader.load(mActivity, Math.abs(event.AccountID), Util.getShortName(event.FirstName, event.LastName),
                Util.getBackgroundColor(event.AccountID), faceView.getLayoutParams().width, faceView);
    }
}
