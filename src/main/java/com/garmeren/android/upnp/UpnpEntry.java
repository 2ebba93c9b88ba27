package com.garmeren.android.upnp;

/**
 * One port redirect on the router: the external port, its description and the LAN address it
 * points to.
 */
public class UpnpEntry {
    public String export;
    public String desc;
    public String address;
}
