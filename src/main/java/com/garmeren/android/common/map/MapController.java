package com.garmeren.android.common.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.List;

/**
 * What a map plugin implements (plugin.gmap.GoogleMapController, plugin.amap.AMapController),
 * created by class name through MapProxy.generateController. The host adds getMapView's view to
 * its layout and forwards its own lifecycle calls.
 */
public interface MapController {

    void setMapEventCallback(MapEventCallback callback);

    View getMapView(Context context, Bundle savedInstanceState);

    boolean isMapReady();

    /** Moves the camera to lat,lng so that about radius (metres) is in view. */
    void lookAt(double lat, double lng, double radius);

    /** The zoom level used when the map first shows points. */
    void setInitialRange(int zoom);

    /** Replaces the markers with these points; type is the kind of point shown. */
    void setPoints(int type, List<MapPoint> points);

    /** Shows a single marker. */
    void setPoint(MapPoint point);

    /** The points currently on the map. */
    List<MapPoint> getList();

    /** The point the user picked or the map centres on. */
    MapPoint getPoint();

    /** The holder whose view pops up over a tapped marker; bindData gets that marker's point. */
    void setMarkPopupHolder(MapPopupViewHolder holder);

    void onResume();

    void onPause();

    void onDestroy();

    void onLowMemory();

    void onSaveInstanceState(Bundle outState);
}
