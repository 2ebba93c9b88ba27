/*
 * Plain data holder for one map point: an id, coordinates with a radius, display text, links and
 * three integer codes.
 */
package com.garmeren.android.common.map;

public class MapPoint {

    public Long id;
    public Double lat;
    public Double lng;
    public Double radius;
    public String title;
    public String url;
    public String markerId;
    public String fileUrl;
    public String descripteion;
    public int type;
    public int ectryType;
    public int style;

}
