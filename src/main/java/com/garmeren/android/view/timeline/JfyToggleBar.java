/*
 * A horizontal bar holding a LinearLayout of tag views built from a pipe-separated string. setData
 * rebuilds the tags from scratch each time. The shared selected field makes the tags act as
 * single-choice toggles, and each tap is reported to the callback set by setCallback.
 */
package com.garmeren.android.view.timeline;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.model.Event;

/**
 * A row of tags to narrow a feed, from the channel's JFY transfer info ("a|b|c"). Tapping a tag
 * selects it and reports it; tapping the selected tag again clears the choice and reports null
 * (the whole feed). Hidden when the channel has no tags.
 */
public class JfyToggleBar extends HorizontalScrollView {
    private LinearLayout tagLayout;
    private Callback mCallback;
    /**
     * The tag view that is currently selected, or null when none is. It is reset on every setData.
     */
    private TextView selected;

    public interface Callback {
        void callback(String tag);
    }

    public JfyToggleBar(Context context) {
        super(context);
    }

    public JfyToggleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JfyToggleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initView() {
        if (tagLayout == null) {
            setHorizontalScrollBarEnabled(false);
            tagLayout = new LinearLayout(getContext());
            tagLayout.setOrientation(LinearLayout.HORIZONTAL);
            addView(tagLayout);
        }
        // Hides the bar on every call; setData shows it again only once tags are added.
        setVisibility(View.GONE);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setData(Event event) {
        initView();
        tagLayout.removeAllViews();
        selected = null;
        // A null event is handled the same as a channel with no tags.
        String tags = event != null ? event.getTransferInfo("JFY") : null;
        if (TextUtils.isEmpty(tags)) {
            return;
        }
        // split takes a regex, so the pipe is escaped. For example, a| |b gives a, a blank piece
        // and b, and the blank piece is skipped below.
        for (String tag : tags.split("\\|")) {
            if (TextUtils.isEmpty(tag.trim())) {
                continue;
            }
            final TextView tagView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.view_feed_tag, tagLayout, false);
            tagView.setText(tag.trim());
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The old selection is always cleared first. The check below decides whether
                    // the tapped tag becomes selected.
                    if (selected != null) {
                        selected.setSelected(false);
                    }
                    String picked = null;
                    // Compares view identity. Tapping a different tag selects it and reports its
                    // text. Tapping the selected tag leaves it unselected and reports null.
                    if (selected != tagView) {
                        tagView.setSelected(true);
                        selected = tagView;
                        picked = tagView.getText().toString();
                    } else {
                        selected = null;
                    }
                    if (mCallback != null) {
                        mCallback.callback(picked);
                    }
                }
            });
            tagLayout.addView(tagView);
        }
        // Visible only when at least one non-blank tag was added. For example, a lone | yields no
        // tags, so the bar stays hidden.
        setVisibility(tagLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }
}
