/*
 * Lazily inflates a footer with a spinner and a status text. getContentView builds it on the first
 * call and starts it in the loading state. setLoading switches the text and spinner to one of four
 * states, building the view first if needed.
 */
package com.garmeren.android.view.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmeren.android.R;

/**
 * The footer row of a feed: tells whether the next page is loading, failed, ended or can be had.
 */
public class FootView {
    public static final int STATE_LOADING = 0;
    public static final int STATE_FAILED = 1;
    public static final int STATE_END = 2;
    public static final int STATE_MORE = 3;

    private final Context mContext;
    private View contentView;
    private ProgressBar progressView;
    private TextView textView;

    public FootView(Context context) {
        mContext = context;
    }

    public View getContentView() {
        if (contentView == null) {
            // A throwaway FrameLayout is passed as parent so the root's layout params are
            // resolved. attachToRoot false leaves the view free to be added to the feed.
            contentView = LayoutInflater.from(mContext).inflate(R.layout.view_feed_foot, new FrameLayout(mContext), false);
            progressView = (ProgressBar) contentView.findViewById(R.id.foot_progress);
            textView = (TextView) contentView.findViewById(R.id.foot_text);
            setLoading(STATE_LOADING);
        }
        return contentView;
    }

    /**
     * 0 loading, 1 failed, 2 no more entries, 3 more entries to come.
     */
    public void setLoading(int state) {
        // Makes sure the views exist, so setLoading may be called before getContentView.
        getContentView();
        // Only the loading state shows the spinner; failed, end and more hide it.
        progressView.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        switch (state) {
            case STATE_LOADING:
                textView.setText(R.string.feed_foot_loading);
                break;
            case STATE_FAILED:
                textView.setText(R.string.feed_foot_failed);
                break;
            case STATE_END:
                textView.setText(R.string.feed_foot_end);
                break;
            // STATE_MORE and any unknown state show the more text. For example, setLoading(7)
            // behaves like setLoading(3).
            default:
                textView.setText(R.string.feed_foot_more);
                break;
        }
    }
}
