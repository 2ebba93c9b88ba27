/*
 * Declares the contract for a menu view bound to an activity: implementations supply the content
 * view, accept a count, style, title and entry list, then redraw.
 */
package com.garmeren.android.widget;

import android.app.Activity;
import android.view.View;

import com.garmeren.android.model.Entry;

import java.util.List;

public abstract class KMenuView {
    protected View contentView;
    protected Activity mActivity;

    public KMenuView(Activity act) {
        mActivity = act;
    }

    public abstract View getContentView();

    public abstract void setCount(int count);

    public abstract void setStyle(int style);

    public abstract void redraw();

    public abstract void setTitle(String title);

    public abstract void setData(List<Entry> data);
}
