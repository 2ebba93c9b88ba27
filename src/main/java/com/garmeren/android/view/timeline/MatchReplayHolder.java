package com.garmeren.android.view.timeline;

import android.view.View;

import com.garmeren.android.R;
import com.garmeren.android.model.Chat;

/**
 * Played match (style 34, match_tile_view): the two sides and the title; a tap plays the replay.
 */
public class MatchReplayHolder extends MatchReserveHolder {

    public MatchReplayHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(Chat data) {
        super.bindData(data);
        stateView.setText(R.string.holders_match_replay);
    }

    @Override
    public void onSingleClicked() {
        forChat(chat);
    }
}
