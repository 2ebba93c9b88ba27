/*
 * Looks up the address of a coordinate on a new background thread per call and hands the result to
 * the callback on that same thread. The lines of the first address found are joined with commas.
 * The callback's flag is true only when that gives a non-empty text.
 */
package com.garmeren.android.common.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.garmeren.android.utils.CLog;

import java.io.IOException;
import java.util.List;

/**
 * Turns a coordinate into a street address with the platform Geocoder, off the UI thread.
 */
public class GeocoderProxy {
    private static final String TAG = "GeocoderProxy";

    private final Context mContext;

    public GeocoderProxy(Context context) {
        // The application context, so the running thread keeps no activity alive.
        mContext = context.getApplicationContext();
    }

    public void searchAddressByGeo(final double lat, final double lng, final SearchAddressCallback callback) {
        new Thread() {
            @Override
            public void run() {
                GpsLocation location = new GpsLocation();
                try {
                    // Asks for at most one address.
                    List<Address> addresses = new Geocoder(mContext).getFromLocation(lat, lng, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        StringBuilder text = new StringBuilder();
                        // Lines run from 0 to getMaxAddressLineIndex inclusive: the lines "1 Main
                        // St" and "Springfield" give "1 Main St, Springfield". With no lines the
                        // index is -1, the loop is skipped and address stays null.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            if (i > 0) {
                                text.append(", ");
                            }
                            text.append(address.getAddressLine(i));
                        }
                        location.address = text.length() > 0 ? text.toString() : null;
                    }
                } catch (IOException | IllegalArgumentException e) {
                    // Lookup failures and out-of-range coordinates are only logged; the callback
                    // still runs, with a null address.
                    CLog.e(TAG, "no address for " + lat + "," + lng, e);
                }
                // Called once per lookup, on this background thread, so callers that touch views
                // must post to the UI thread themselves.
                callback.callback(location.address != null, location);
            }
        }.start();
    }
}
