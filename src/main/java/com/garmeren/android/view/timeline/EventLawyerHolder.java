package com.garmeren.android.view.timeline;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;

/**
 * Lawyer tile (event_tile_lawyer): the person's face, name and description with a phone button
 * that calls the number (PhoneStr when given, else Phone).
 */
public class EventLawyerHolder extends EventPeopleHolder {
    private TextView phoneView;
    private String phone;

    public EventLawyerHolder(View itemView, int style) {
        super(itemView, style);
        phoneView = (TextView) itemView.findViewById(R.id.phone_view);
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtil.callPhone(mActivity, phone);
            }
        });
    }

    @Override
    public void bindData(Event data) {
        super.bindData(data);
        phone = !TextUtils.isEmpty(event.PhoneStr) ? event.PhoneStr : event.Phone;
        show(phoneView, phone);
    }
}
