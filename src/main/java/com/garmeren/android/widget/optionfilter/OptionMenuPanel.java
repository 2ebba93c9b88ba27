/*
 * Shows a config's values as a vertical list of tappable rows inside a card, and hides itself when
 * cleared. show rebuilds the rows and makes the card visible. A tap writes the row's position into
 * the config, hands the config to the filter bar and clears the list. setFilterBar must be called
 * before any row is tapped.
 */
package com.garmeren.android.widget.optionfilter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garmeren.android.R;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;

public class OptionMenuPanel extends CardView implements View.OnClickListener {
    private LinearLayout mContainer;
    private OptionFilterBar filterBar;
    public OptionMenuPanel(Context context) {
        super(context);
        init(context);
    }

    public OptionMenuPanel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OptionMenuPanel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        mContainer = new LinearLayout(context);
        // -1 is MATCH_PARENT.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, LayoutParams.WRAP_CONTENT);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        // This grey shows through the 1 dp top margins between rows as divider lines.
        mContainer.setBackgroundColor(context.getResources().getColor(R.color.grey));
        addView(mContainer, layoutParams);
    }

    public void setFilterBar(OptionFilterBar filterBar){
        this.filterBar = filterBar;
    }

    public void show(OptionFilterConfig config){
        // Clears rows left from any earlier config, so only this config's values are listed.
        release();
        int i = 0;
        int padding = Util.dip2px(getContext(), 12);
        int margin = Util.dip2px(getContext(), 1);
        for (String value: config.values){
            FontTextView itemView = new FontTextView(getContext());
            itemView.setText(value);
            itemView.setGravity(Gravity.CENTER);
            itemView.setFontTypeFace("MuseoSans-500.otf");
            itemView.setBackgroundColor(getContext().getResources().getColor(R.color.backLight));
            itemView.setTextColor(getContext().getResources().getColor(R.color.fore));
            itemView.setTextSize(13);
            itemView.setPadding(0, padding, 0, padding);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i>0) {
                layoutParams.topMargin = margin;
            }
            mContainer.addView(itemView, layoutParams);
            // The id is the value's position, which onClick writes into config.selected.
            itemView.setId(i++);
            // Every row shares the same config object the bar passed in, so a tap's write is also
            // seen through the bar's list.
            itemView.setTag(config);
            itemView.setOnClickListener(this);
        }
        setVisibility(VISIBLE);
    }

    public void release(){
        mContainer.removeAllViews();
        // GONE means the hidden panel takes no layout space.
        setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        OptionFilterConfig config = (OptionFilterConfig) v.getTag();
        // Changes the shared config before the bar reads it; the bar then relabels the button
        // whose config index matches.
        config.selected = v.getId();
        filterBar.setFilterSelected(config);
        release();
    }
}
