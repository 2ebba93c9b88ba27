package com.garmeren.android.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.events.LocationInitialEvent;
import com.garmeren.android.utils.CLog;

import java.util.List;

/**
 * Finds where the device is. Started by the splash once a host user exists: it takes the newest
 * last known location of the enabled providers (when a location permission is granted), stores
 * it in AppConfiguration's lat and lng, and posts LocationInitialEvent on the bus, on the main
 * thread as the bus expects. Then it stops itself.
 */
public class LocationService extends Service {
    private static final String TAG = "LocationService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Location location = getLastKnownLocation(this);
        if (location != null) {
            AppConfiguration.get().lat = location.getLatitude();
            AppConfiguration.get().lng = location.getLongitude();
            CLog.i(TAG, "location " + location.getLatitude() + " , " + location.getLongitude());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    EventBus.getBus().post(new LocationInitialEvent());
                }
            });
        } else {
            CLog.i(TAG, "no location known");
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * The most recent last known location over the enabled providers, or null without a
     * permission or a fix.
     */
    static Location getLastKnownLocation(Context context) {
        boolean fine = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            List<String> providers = manager.getProviders(true);
            for (String provider : providers) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            CLog.e(TAG, "location not permitted", e);
            return null;
        }
        return best;
    }
}
