package com.garmeren.android.common.player;

import android.content.Context;

import com.garmeren.android.R;

/**
 * The plain player controls: title, play/pause, seek bar and full screen.
 */
public class DefaultPlayerUI extends PlayerUI {

    public DefaultPlayerUI(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.player_ui_default;
    }
}
