package com.garmeren.android.common.location;

/**
 * Answer of GeocoderProxy.searchAddressByGeo, given on a background thread. ok is false when no
 * address was found; location is never null.
 */
public interface SearchAddressCallback {
    void callback(boolean ok, GpsLocation location);
}
