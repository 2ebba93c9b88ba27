package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.common.map.MapProxy;

import java.util.List;

/**
 * Lets the user pin a place and hands it back as the double extras "lat" and "lng" (request 4
 * through pinMap). The pin starts at the app's current location and follows the map's centre or
 * the tapped marker; without a map plugin the current location is what can be confirmed.
 */
public class PinMapActivity extends AppCompatActivity {
    private MapController mMapController;
    private TextView locationView;
    private double lat;
    private double lng;

    public static void pinMap(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PinMapActivity.class), 4);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_map);
        locationView = (TextView) findViewById(R.id.location_view);
        setPin(AppConfiguration.get().lat, AppConfiguration.get().lng);

        mMapController = MapProxy.generateController(this);
        if (mMapController != null) {
            mMapController.setMapEventCallback(new MapEventCallback() {
                @Override
                public void onLocationChanged(List<MapPoint> points) {
                }

                @Override
                public void onLocationChanged(final double lat, final double lng, double radius, float level) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setPin(lat, lng);
                        }
                    });
                }

                @Override
                public void callback(final MapPoint point) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setPin(point.lat, point.lng);
                        }
                    });
                }

                @Override
                public void callback(List<MapPoint> points) {
                }

                @Override
                public void onInitComplete() {
                    mMapController.lookAt(lat, lng, 500);
                }
            });
            ((ViewGroup) findViewById(R.id.map_container)).addView(mMapController.getMapView(this, savedInstanceState),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void setPin(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
        locationView.setText(lat + "," + lng);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            Intent data = new Intent();
            data.putExtra("lat", lat);
            data.putExtra("lng", lng);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapController != null) {
            mMapController.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mMapController != null) {
            mMapController.onPause();
        }
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapController != null) {
            mMapController.onLowMemory();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapController != null) {
            mMapController.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        if (mMapController != null) {
            mMapController.onDestroy();
        }
        super.onDestroy();
    }
}
