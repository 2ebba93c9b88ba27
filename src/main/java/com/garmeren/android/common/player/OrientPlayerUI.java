package com.garmeren.android.common.player;

import android.content.Context;
import android.view.View;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.utils.SystemUtil;

/**
 * The controls for the poollive layout, built for the orientation current at init: besides the
 * default controls, a "more" button and, in landscape (where the comments cover the video), a
 * button that hides or shows the comments. Both are told to the broadcast UI over the bus.
 */
public class OrientPlayerUI extends PlayerUI {

    private boolean commentShown = true;

    public OrientPlayerUI(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.player_ui_orient;
    }

    @Override
    public void init(String title) {
        super.init(title);
        contentView.findViewById(R.id.player_more_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getBus().post(new ClickMoreEventFromPlayerUI());
            }
        });
        View commentBtn = contentView.findViewById(R.id.player_comment_btn);
        commentBtn.setVisibility(SystemUtil.isLandscape(context) ? View.VISIBLE : View.GONE);
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentShown = !commentShown;
                SwitchCommentEventFromPlayerUI ev = new SwitchCommentEventFromPlayerUI();
                ev.switchFlag = commentShown;
                EventBus.getBus().post(ev);
            }
        });
    }
}
