package com.garmeren.android.common.map;

import android.view.View;

/**
 * The view a map shows over a tapped marker. The host subclasses it and fills the view in
 * bindData; the map plugin shows getView() after binding the marker's point.
 */
public abstract class MapPopupViewHolder {
    private final View mView;

    public MapPopupViewHolder(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    public abstract void bindData(MapPoint mapPoint);
}
