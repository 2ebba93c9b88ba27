package com.garmeren.android.model;

import android.view.View;

/**
 * A non-data row of a list (top, description, menu, map, footer...). Subclasses set contentView
 * and may override getItemType; every other Entry method has an empty default.
 */
public class ExtraObject extends Entry {
    public View contentView;

    @Override
    public int getItemType() {
        return -1;
    }

    @Override
    public Long getAccountId() {
        return 0L;
    }

    @Override
    public Long getTime() {
        return 0L;
    }

    @Override
    public Long getId() {
        return 0L;
    }

    @Override
    public Long getTakenTime() {
        return 0L;
    }

    @Override
    public Long getFollowingId() {
        return 0L;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public String getAccountName() {
        return null;
    }

    @Override
    public Double getLat() {
        return 0.0d;
    }

    @Override
    public Double getLng() {
        return 0.0d;
    }
}
