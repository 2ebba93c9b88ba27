package com.garmeren.android.upnp;

import java.util.ArrayList;
import java.util.List;

/**
 * The router's current port redirects.
 */
public class UpnpInfo {
    public List<UpnpEntry> entries = new ArrayList<>();
}
