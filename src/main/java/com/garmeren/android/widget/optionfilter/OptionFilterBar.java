/*
 * Builds a row of filter buttons from a list of configs and pairs it with a shared OptionMenuPanel
 * that lists the tapped filter's values. Tapping a button selects only that button and opens the
 * panel; tapping it again closes the panel. A choice made in the panel comes back through
 * setFilterSelected, which records it, tells the listener and relabels the button. setMenuPanel
 * must be called, and the panel given this bar, before any tap.
 */
package com.garmeren.android.widget.optionfilter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OptionFilterBar extends LinearLayout implements View.OnClickListener{
    private List<OptionFilterButton> buttons = new ArrayList<>();
    private OptionMenuPanel menuPanel;
    private List<OptionFilterConfig> mConfigs = new ArrayList<>();
    private OnFilterListener mListener;
    /**
     * Maps filter index to chosen value position, and holds only filters whose choice is not the
     * first value.
     */
    private Map<Integer, Integer> params = new HashMap<>();
    public OptionFilterBar(Context context) {
        super(context);
        init(context);
    }

    public OptionFilterBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OptionFilterBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

    }

    public void setListener(OnFilterListener listener){this.mListener = listener;}

    public void setMenuPanel(OptionMenuPanel menuPanel){
        this.menuPanel = menuPanel;
    }

    public void setData(List<OptionFilterConfig> configs ){
        // Buttons are built only while the bar is empty, so later calls change neither the buttons
        // nor the configs.
        if (getChildCount() == 0) {
            this.mConfigs = configs;
            int marginh = Util.dip2px(getContext(), 8);
            int marginv = Util.dip2px(getContext(), 4);
            int i = 0;
            for (OptionFilterConfig config : configs) {
                OptionFilterButton button = new OptionFilterButton(getContext());
                button.setData(config);
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = marginh;
                layoutParams.rightMargin = marginh;
                layoutParams.topMargin = marginv;
                layoutParams.bottomMargin = marginv;
                addView(button, layoutParams);
                buttons.add(button);
                // The id equals the config's position in the list, which onClick uses to look the
                // config up.
                button.setId(i++);
                button.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        for (OptionFilterButton button:buttons) {
            if (button == v) {
                // Every other button is deselected in the same pass, so at most one stays
                // selected. A second tap on the same button deselects it and hides the panel.
                button.setSelected(!button.isSelected());
                if (button.isSelected()) {
                    menuPanel.show(mConfigs.get(v.getId()));
                } else {
                    menuPanel.release();
                }
            }else {
                button.setSelected(false);
            }
        }
    }

    public void setFilterSelected(OptionFilterConfig config){
        // Position 0, which is the first value and the button's initial label, counts as no filter
        // and drops the entry.
        if (config.selected == 0){
            params.remove(config.index);
        }else {
            params.put(config.index, config.selected);
        }
        if (mListener != null){
            mListener.onFilter(config.index, config.selected);
        }
        for (OptionFilterButton button : buttons){
            OptionFilterConfig temp = (OptionFilterConfig) button.getTag();
            // intValue avoids comparing the Integer objects by reference.
            if (temp.index.intValue() == config.index.intValue()){
                button.setSelectValue(config.selected);
            }
            // Every button ends up deselected, matching the panel closing after a choice.
            button.setSelected(false);
        }
    }

    public Map<Integer, Integer> getParameters() {
        // Returns the live map, so changes made by the caller alter the bar's state.
        return params;
    }

    public interface OnFilterListener{
        /**
         * index is the config's index field; value is the chosen position in its values.
         */
        void onFilter(int index, int value);
    }

}
