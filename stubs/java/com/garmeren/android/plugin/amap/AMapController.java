// Stand-in for the map plugin; a renderer: a plain view that shows the points it is given as markers, placed by
// their distance from the centre it looks at, and hands a tap on one to the MapEventCallback and the popup holder.
package com.garmeren.android.plugin.amap;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapPopupViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AMapController implements MapController {
    private final List<MapPoint> points = new ArrayList<>();
    private MapEventCallback callback;
    private MapPopupViewHolder holder;
    private FrameLayout mapView;
    private boolean ready;
    private double lat, lng, radius;
    private int zoom = 15;

    public void setMapEventCallback(MapEventCallback callback) {
        this.callback = callback;
    }

    public View getMapView(Context context, Bundle savedInstanceState) {
        mapView = new FrameLayout(context) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                place();
            }
        };
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                callback.onInitComplete();
            }
        });
        return mapView;
    }

    public boolean isMapReady() {
        return ready;
    }

    public void lookAt(double lat, double lng, double radius) {
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        mapView.requestLayout();
    }

    public void setInitialRange(int zoom) {
        this.zoom = zoom;
        radius = 0;
        mapView.requestLayout();
    }

    /**
     * The type argument is not used: every point becomes the same red text label, which place then
     * positions by its coordinates.
     */
    public void setPoints(int type, List<MapPoint> points) {
        this.points.clear();
        this.points.addAll(points);
        mapView.removeAllViews();
        for (final MapPoint point : points) {
            final TextView marker = new TextView(mapView.getContext());
            marker.setText(point.title);
            marker.setTextColor(Color.WHITE);
            marker.setBackgroundColor(Color.RED);
            marker.setPadding(8, 4, 8, 4);
            marker.setTag(point);
            marker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tap(point, marker);
                }
            });
            mapView.addView(marker);
        }
    }

    public void setPoint(MapPoint point) {
        setPoints(point.type, Collections.singletonList(point));
    }

    public List<MapPoint> getList() {
        return new ArrayList<>(points);
    }

    public MapPoint getPoint() {
        MapPoint centre = new MapPoint();
        centre.lat = lat;
        centre.lng = lng;
        centre.radius = radius;
        return centre;
    }

    public void setMarkPopupHolder(MapPopupViewHolder holder) {
        this.holder = holder;
    }

    private void tap(MapPoint point, View marker) {
        callback.callback(point);
        if (holder != null) {
            holder.bindData(point);
            View popup = holder.getView();
            if (popup.getParent() != null) ((ViewGroup) popup.getParent()).removeView(popup);
            mapView.addView(popup);
            popup.setTranslationX(marker.getTranslationX());
            popup.setTranslationY(marker.getTranslationY() + marker.getHeight());
        }
    }

    /** Metres per pixel: the radius looked at fills half the shorter side; without one, the zoom level's scale. */
    private void place() {
        int w = mapView.getWidth(), h = mapView.getHeight();
        double scale = radius > 0 ? radius / (Math.min(w, h) / 2.0) : 156543.03 / Math.pow(2, zoom);
        for (int i = 0; i < mapView.getChildCount(); i++) {
            View child = mapView.getChildAt(i);
            if (child.getTag() instanceof MapPoint) {
                MapPoint p = (MapPoint) child.getTag();
                child.setTranslationX((float) (w / 2 + (p.lng - lng) * 111320 * Math.cos(Math.toRadians(lat)) / scale));
                child.setTranslationY((float) (h / 2 - (p.lat - lat) * 111320 / scale));
            }
        }
    }

    public void onResume() { }
    public void onPause() { }
    public void onDestroy() { }
    public void onLowMemory() { }
    public void onSaveInstanceState(Bundle outState) { }
}
