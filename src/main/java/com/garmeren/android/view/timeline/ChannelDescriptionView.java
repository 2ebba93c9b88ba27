/*
 * Builds a feed's description row lazily: the first getContentView call inflates the layout and
 * finds its text view, and setData calls it first, so text can be set before the row is ever
 * shown.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmeren.android.R;

/**
 * The description row above a feed.
 */
public class ChannelDescriptionView {
    private final Activity mActivity;
    private View contentView;
    private TextView descView;

    public ChannelDescriptionView(Activity activity) {
        mActivity = activity;
    }

    public View getContentView() {
        if (contentView == null) {
            // The new FrameLayout only supplies layout params; with attachToRoot false the row is
            // not added to it.
            contentView = LayoutInflater.from(mActivity).inflate(R.layout.view_feed_description, new FrameLayout(mActivity), false);
            descView = (TextView) contentView.findViewById(R.id.description_text);
        }
        return contentView;
    }

    public void setData(String description) {
        getContentView();
        descView.setText(description);
    }
}
