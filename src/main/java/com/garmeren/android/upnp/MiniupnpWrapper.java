// Stand-in for the native miniupnpc binding: no UPnP router is reachable here, so the redirects are kept in a table of this process, as the router would keep them.
package com.garmeren.android.upnp;

import com.garmeren.android.utils.CLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens and closes TCP/UDP port redirects. getInfo() lists the redirects; addRedirect returns 0
 * when the port is now redirected, -1 when another address already holds it.
 */
public class MiniupnpWrapper {
    private static final String TAG = "MiniupnpWrapper";
    private static final Map<String, UpnpEntry> REDIRECTS = new LinkedHashMap<>();

    public UpnpInfo getInfo() {
        UpnpInfo info = new UpnpInfo();
        synchronized (REDIRECTS) {
            info.entries.addAll(REDIRECTS.values());
        }
        return info;
    }

    public int addRedirect(String ip, String inPort, String exPort, String protocol, String desc) {
        String key = exPort + "/" + protocol;
        synchronized (REDIRECTS) {
            UpnpEntry held = REDIRECTS.get(key);
            if (held != null && !held.address.equals(ip)) {
                return -1;
            }
            UpnpEntry entry = new UpnpEntry();
            entry.address = ip;
            entry.export = exPort;
            entry.desc = desc;
            REDIRECTS.put(key, entry);
        }
        CLog.i(TAG, "redirect " + protocol + " " + exPort + " -> " + ip + ":" + inPort);
        return 0;
    }

    public int removeRedirect(String exPort, String protocol) {
        synchronized (REDIRECTS) {
            return REDIRECTS.remove(exPort + "/" + protocol) != null ? 0 : -1;
        }
    }
}
