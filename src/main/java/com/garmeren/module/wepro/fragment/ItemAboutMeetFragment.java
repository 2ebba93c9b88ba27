/*
 * Replaces the text editor with one checkbox per entry of STYLES, built in onCreateView after the
 * base view and editText exist. showContent and getContent map between the checkbox states and the
 * stored string, so loading and saving run through the inherited code unchanged. load runs from
 * onViewCreated, after the boxes exist.
 */
package com.garmeren.module.wepro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.text.TextUtils;

import com.garmeren.android.R;
import com.garmeren.android.events.ItemChangedRefresh;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Section 4: favourite ways to meet, picked from the styles WeproPageHolder has icons for and
 * stored comma-separated ("Coffee, Lunch").
 */
public class ItemAboutMeetFragment extends ItemAboutFragment {

    /**
     * The box labels are also the stored values, so a label must stay equal to what stored strings
     * contain, or that choice is no longer recognised.
     */
    private static final String[] STYLES = {"After Work", "Breakfast", "Coffee", "Dinner", "Lunch", "On A Walk",
            "Video Call", "Voice Call", "Weekends"};

    private final List<CheckBox> boxes = new ArrayList<>();

    public static Fragment newInstance(long fId, long cid) {
        return withArgs(new ItemAboutMeetFragment(), fId, cid, 4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        editText.setVisibility(View.GONE);
        LinearLayout options = (LinearLayout) view.findViewById(R.id.item_about_options);
        // Cleared so that a recreated view does not keep the boxes of the old one.
        boxes.clear();
        for (String style : STYLES) {
            CheckBox box = new CheckBox(getActivity());
            box.setText(style);
            options.addView(box);
            boxes.add(box);
        }
        return view;
    }

    @Override
    protected String getHint() {
        return getString(R.string.wepro_hint_meet);
    }

    @Override
    protected void showContent(String content) {
        // For example, "Coffee, Lunch" splits and trims to Coffee and Lunch, and exactly those
        // boxes are checked. A stored value not in STYLES checks nothing and is dropped on the
        // next save.
        List<String> chosen = new ArrayList<>();
        for (String s : content.split(",")) {
            chosen.add(s.trim());
        }
        for (CheckBox box : boxes) {
            box.setChecked(chosen.contains(box.getText().toString()));
        }
    }

    @Override
    protected String getContent() {
        List<String> chosen = new ArrayList<>();
        for (CheckBox box : boxes) {
            if (box.isChecked()) {
                chosen.add(box.getText().toString());
            }
        }
        // Joined in STYLES order, not in the order picked; with no box checked an empty string is
        // stored.
        return TextUtils.join(", ", chosen);
    }

    /**
     * Back in ChangeItemActivity posts ItemChangedRefresh for this section: it saves and closes.
     */
    @Subscribe
    public void whenBack(ItemChangedRefresh ev) {
        save();
    }
}
