package com.garmeren.module.sat;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.garmeren.android.R;

/**
 * Bottom sheet of the study-status screen for the section: each row's tag ("All", "Reading",
 * "Writing and Language", "Math with Calculator", "Math without Calculator") goes to the
 * listener. A touch outside closes it.
 */
public class SatStsatusTypePopupWindow extends PopupWindow {
    private OnItemClickListener mListener;

    public SatStsatusTypePopupWindow(Activity activity) {
        super(LayoutInflater.from(activity).inflate(R.layout.popup_sat_type, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(0xffffffff));
        setOutsideTouchable(true);
        ViewGroup items = (ViewGroup) getContentView().findViewById(R.id.popup_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            final View item = items.getChildAt(i);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && item.getTag() != null) {
                        mListener.setOnItemClick(item.getTag().toString());
                    }
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public interface OnItemClickListener {
        void setOnItemClick(String tag);
    }
}
