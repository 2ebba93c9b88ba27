/*
 * Wraps a map header in a FrameLayout of the given height, built lazily by getContentView. When
 * MapProxy supplies a controller, the header holds its live map, and showEvent places a marker
 * once the map reports ready. Otherwise the header holds an ImageView that gets a static map
 * image. setData stores the event and builds the view first. The host activity must forward
 * onResume, onPause, onLowMemory, onDestroy and onSaveInstanceState, which reach the controller
 * only when it exists.
 */
package com.garmeren.android.view.timeline;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.SystemUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The map header of a section that has a place (Lat/Lng and a Radius): the map plugin's view
 * looking at the place with a marker on it, or, without a map plugin, a static map picture.
 */
public class MapTopView {
    private final Activity mActivity;
    /**
     * Kept only to hand to the map controller when its view is created.
     */
    private final Bundle savedInstanceState;
    /**
     * Null when MapProxy supplies no controller. Every use checks for null, and the static image
     * is used instead.
     */
    private final MapController mMapController;
    private FrameLayout contentView;
    private ImageView staticMapView;
    private int mHeight;
    private Event mEvent;

    public MapTopView(Activity activity, int height, Bundle savedInstanceState) {
        mActivity = activity;
        mHeight = height;
        this.savedInstanceState = savedInstanceState;
        mMapController = MapProxy.generateController(activity);
    }

    public View getContentView() {
        if (contentView == null) {
            contentView = new FrameLayout(mActivity);
            // Sets the header height here; setHeight changes it later.
            contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight));
            if (mMapController != null) {
                // Only init completion is acted on; the point and location callbacks are left
                // empty.
                mMapController.setMapEventCallback(new MapEventCallback() {
                    @Override
                    public void onLocationChanged(List<MapPoint> points) {
                    }

                    @Override
                    public void onLocationChanged(double lat, double lng, double radius, float level) {
                    }

                    @Override
                    public void callback(MapPoint point) {
                    }

                    @Override
                    public void callback(List<MapPoint> points) {
                    }

                    @Override
                    public void onInitComplete() {
                        // Covers the case where setData ran before the map was ready: the event is
                        // shown as soon as init completes.
                        showEvent();
                    }
                });
                // The controller receives the saved state when its map view is created.
                contentView.addView(mMapController.getMapView(mActivity, savedInstanceState),
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                staticMapView = new ImageView(mActivity);
                staticMapView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                contentView.addView(staticMapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        return contentView;
    }

    public void setHeight(int height) {
        mHeight = height;
        if (contentView != null) {
            ViewGroup.LayoutParams params = contentView.getLayoutParams();
            // Resizes the existing view. The new height also sizes the static image requested at
            // the next showEvent.
            params.height = height;
            contentView.setLayoutParams(params);
        }
    }

    public void setData(Event event) {
        mEvent = event;
        // Builds the view first, so staticMapView or the controller's map view exists before
        // showEvent uses it.
        getContentView();
        showEvent();
    }

    private void showEvent() {
        // Nothing to show before setData, since onInitComplete can arrive first.
        if (mEvent == null) {
            return;
        }
        if (mMapController != null) {
            // Skipped until the map is ready; onInitComplete calls showEvent again at that point.
            if (mMapController.isMapReady()) {
                MapPoint point = new MapPoint();
                point.id = mEvent.ID;
                point.lat = mEvent.getLat();
                point.lng = mEvent.getLng();
                point.radius = mEvent.Radius;
                point.title = mEvent.DeviceName;
                point.type = mEvent.getItemType();
                mMapController.setPoint(point);
                // Places a single marker for the event, then moves the view to its position using
                // its Radius.
                mMapController.lookAt(mEvent.getLat(), mEvent.getLng(), mEvent.Radius);
            }
        } else {
            int width = SystemUtil.getScreenWidth(mActivity);
            // Requests an image at half the screen width and half the header height. For example,
            // a 1080-wide screen and a 400 px header ask for 540 by 200.
            Picasso.with(mActivity).load(MapProxy.parseMapUrl(mEvent.getLat(), mEvent.getLng(), "red", width / 2, mHeight / 2)).into(staticMapView);
        }
    }

    /**
     * Lifecycle calls are forwarded only when a live map exists; the static image needs none.
     */
    public void onResume() {
        if (mMapController != null) {
            mMapController.onResume();
        }
    }

    public void onPause() {
        if (mMapController != null) {
            mMapController.onPause();
        }
    }

    public void onLowMemory() {
        if (mMapController != null) {
            mMapController.onLowMemory();
        }
    }

    public void onDestroy() {
        if (mMapController != null) {
            mMapController.onDestroy();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mMapController != null) {
            mMapController.onSaveInstanceState(outState);
        }
    }
}
