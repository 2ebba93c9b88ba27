/*
 * Labels one filter in the bar with its config's current value. It shows selection by switching
 * between a solid and a bordered background, each with a matching text color. setData must come
 * first: it stores the config, shows the first value and tags the button with the config, which
 * the bar later reads back.
 */
package com.garmeren.android.widget.optionfilter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garmeren.android.R;
import com.garmeren.android.utils.Util;
import com.garmeren.android.widget.FontTextView;

public class OptionFilterButton extends FontTextView {

    private OptionFilterConfig mConfig;
    private int index = 0;
    public OptionFilterButton(Context context) {
        super(context);
        init();
    }

    public OptionFilterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OptionFilterButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The font is loaded from assets on every construction; init then applies the unselected
        // look.
        Typeface face = Typeface.createFromAsset(getContext().getAssets(),"MuseoSans-700.otf");
        setTypeface(face);
        setSelected(false);
        setTextSize(13);
        int padding = Util.dip2px(getContext(),5);
        // Gives 15 dp on the sides and 5 dp at top and bottom.
        setPadding(padding*3, padding, padding*3, padding);
    }

    public void setData(OptionFilterConfig config) {
        this.mConfig = config;
        setText(mConfig.values[0]);
        setTag(mConfig);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            setBackgroundResource(R.drawable.rounder_accent_solid_15);
            setTextColor(getContext().getResources().getColor(R.color.barFore));
        }else {
            setBackgroundResource(R.drawable.rounder_accent_grey_border_15);
            setTextColor(getContext().getResources().getColor(R.color.barTint));
        }

    }

    public void setSelectValue(int index) {
        this.index = index;
        // index must lie within the config's values. The button shows that value and returns to
        // the unselected look.
        setText(mConfig.values[index]);
        setSelected(false);
    }

    public int getSelectedIndex() {
        // Stays 0 until setSelectValue is called.
        return index;
    }

}
