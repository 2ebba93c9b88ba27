package com.garmeren.android.view.timeline;

import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.model.Chat;

/**
 * Row of the verify channels: the applicant, the request and its state, which is given by the
 * channel the list shows (verifyId to check, verifyingId in progress, verifiedId done).
 */
public class ChatVerifyHolder extends ChatNormalHolder {
    private TextView stateView;

    public ChatVerifyHolder(View itemView) {
        super(itemView);
        stateView = (TextView) itemView.findViewById(R.id.state_view);
    }

    @Override
    public void bindData(Chat data) {
        super.bindData(data);
        long id = channel.ID;
        int state = R.string.holders_verify_waiting;
        if (id == AppConfiguration.get().verifyingId.longValue()) {
            state = R.string.holders_verifying;
        } else if (id == AppConfiguration.get().verifiedId.longValue()) {
            state = R.string.holders_verified;
        }
        stateView.setText(state);
    }
}
