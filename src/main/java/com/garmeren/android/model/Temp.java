package com.garmeren.android.model;

import com.garmeren.android.httpproxy.NameValue;

import java.util.List;

/**
 * Parameters of a story post (GramPostFragment), turned into chat/save fields by getHttpParams.
 * Null fields are left out.
 */
public class Temp {
    public String title;
    public String message;
    public Long roomid;
    public Long eventid;
    public Integer type;
    public Integer subtype;
    public String address;
    public Double lat;
    public Double log;
    public Double radius;
    public String fileurl;
    public String pageurl;
    public Long referenceid;
    public Long points;
    public Long takentime;

    /**
     * roomid goes out as "room" and lat/log[/radius] as "geocode"; eventid is the target of the
     * call, not a field. For example, lat 1.5, log 2.0 and no radius give geocode "1.5,2.0".
     */
    public List<NameValue> getHttpParams() {
        List<NameValue> params = NameValue.list();
        add(params, "room", roomid);
        add(params, "type", type);
        add(params, "subtype", subtype);
        add(params, "title", title);
        add(params, "message", message);
        add(params, "address", address);
        if (lat != null && log != null) {
            add(params, "geocode", lat + "," + log + (radius != null ? "," + radius : ""));
        }
        add(params, "fileurl", fileurl);
        add(params, "pageurl", pageurl);
        add(params, "referenceid", referenceid);
        add(params, "points", points);
        add(params, "takentime", takentime);
        return params;
    }

    private static void add(List<NameValue> params, String name, Object value) {
        if (value != null) {
            params.add(new NameValue(name, value));
        }
    }
}
