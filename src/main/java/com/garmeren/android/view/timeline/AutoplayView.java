package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;

/**
 * The "play all" row of a feed. Its host sets what the button plays; the row's label is the
 * text the section gives in iPlay or nagList, or "Play all" when that is a flag or a number.
 */
public class AutoplayView {
    private final Activity mActivity;
    private View contentView;
    private View autoplayButton;
    private TextView titleView;

    public AutoplayView(Activity activity) {
        mActivity = activity;
    }

    public View getContentView() {
        if (contentView == null) {
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.view_feed_autoplay, new FrameLayout(mActivity), false);
            autoplayButton = contentView.findViewById(R.id.autoplay_btn);
            titleView = (TextView) contentView.findViewById(R.id.autoplay_title);
        }
        return contentView;
    }

    public View getAutoplayButton() {
        getContentView();
        return autoplayButton;
    }

    public void setData(Event event) {
        getContentView();
        String title = event.getTransferInfo("iPlay");
        if (TextUtils.isEmpty(title) || "1".equals(title)) {
            title = event.getTransferInfo("nagList");
        }
        if (TextUtils.isEmpty(title) || Character.isDigit(title.charAt(0))) {
            titleView.setText(R.string.feed_play_all);
        } else {
            titleView.setText(title);
        }
    }

    /**
     * The row plays nothing itself (its button opens the player), so there is nothing to resume.
     */
    public void onResume() {
    }
}
