package com.garmeren.android.common.map;

import java.util.List;

/**
 * Events a MapController reports to its host.
 */
public interface MapEventCallback {

    /** The points now in view, after the camera moved. */
    void onLocationChanged(List<MapPoint> points);

    /** The camera moved to lat,lng showing about radius (metres) at zoom level. */
    void onLocationChanged(double lat, double lng, double radius, float level);

    /** One marker was tapped. */
    void callback(MapPoint point);

    /** A cluster of markers was tapped. */
    void callback(List<MapPoint> points);

    /** The map is ready; lookAt and the points can be set from now on. */
    void onInitComplete();
}
