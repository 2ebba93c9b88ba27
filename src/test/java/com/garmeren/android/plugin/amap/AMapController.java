package com.garmeren.android.plugin.amap;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapPopupViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the map plugin (PluginManager.pluginMap loads this name when Play services are
 * absent): keeps the markers it is given and lets a test play the map's events.
 */
public class AMapController implements MapController {
    public static AMapController last;
    /** Set, no map plugin is installed: the loader gets an InstantiationException and no map. */
    public static boolean absent;
    public MapEventCallback callback;
    public final List<MapPoint> points = new ArrayList<>();

    public AMapController() throws InstantiationException {
        if (absent) throw new InstantiationException("no map plugin");
        last = this;
    }

    public void setMapEventCallback(MapEventCallback callback) {
        this.callback = callback;
    }

    public View getMapView(Context context, Bundle savedInstanceState) {
        return new View(context);
    }

    public boolean isMapReady() {
        return true;
    }

    public void setPoints(int type, List<MapPoint> points) {
        this.points.clear();
        this.points.addAll(points);
    }

    public void setPoint(MapPoint point) {
        points.add(point);
    }

    public List<MapPoint> getList() {
        return new ArrayList<>(points);
    }

    public MapPoint getPoint() {
        return null;
    }

    public void lookAt(double lat, double lng, double radius) { }
    public void setInitialRange(int zoom) { }
    public void setMarkPopupHolder(MapPopupViewHolder holder) { }
    public void onResume() { }
    public void onPause() { }
    public void onDestroy() { }
    public void onLowMemory() { }
    public void onSaveInstanceState(Bundle outState) { }
}
