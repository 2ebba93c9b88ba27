package com.garmeren.android.common.location;

/**
 * A place found by GeocoderProxy; address is null when none was found.
 */
public class GpsLocation {
    public String address;
}
