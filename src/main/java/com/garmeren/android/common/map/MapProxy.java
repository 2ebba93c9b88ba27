/*
 * Builds static map image URLs and hands out the map controller supplied by the plugin manager.
 * parseMapUrl picks the AMap REST endpoint only when the transfer config says the app is in China
 * and the AMap 2D class can be loaded. In every other case it builds a Google Static Maps URL, and
 * it logs whichever URL it chose. Both builders fix zoom at 16 and add a marker at the center only
 * when a marker color is given. Google takes the pair as lat,log while AMap takes it as log,lat.
 */
package com.garmeren.android.common.map;

import android.content.Context;
import android.text.TextUtils;

import com.garmeren.android.common.PluginManager;
import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.CLog;

public class MapProxy {

    public static String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
    public static String GOOGLE_STATIC_MAP_SECRET = "googlemapsecret";
    public static String AMAP_STATIC_KEY = "amapstatickey";

    /**
     * Returns null when the plugin manager has no map plugin; a non-null object that is not a
     * MapController makes the cast throw ClassCastException.
     */
    public static MapController generateController(Context context) {
        Object obj = PluginManager.pluginMap(context);

        return obj != null ? (MapController) obj : null;
    }

    public static String parseMapUrl(Double lat, Double log, String makerColor, int width, int height){
        String url;
        try {
            if (TransferConfig.get().isInChina) {
                // 需要判断高德sdk是否依赖
                Class.forName("com.amap.api.maps2d.AMap");
                url = parseAMapUrl(lat, log, makerColor, width, height);
            } else {
                url =  parseGMapUrl(lat, log, makerColor, width, height);
            }
        }catch (ClassNotFoundException e){
            url = parseGMapUrl(lat, log, makerColor, width, height);
        }
        CLog.i("StaticMapUrl", url);
        return url;
    }


    private static String parseGMapUrl(Double lat, Double log, String makerColor, int width, int height) {
        String mapUrl = "https://maps.googleapis.com/maps/api/staticmap?center=";
        if (TextUtils.isEmpty(makerColor)){
            // Example: lat 1.5, log 2.5, width 300, height 200 and an empty color give
            // center=1.5,2.5&zoom=16&size=300x200&key= followed by the key; a null Double is
            // printed as "null".
            mapUrl += lat + "," + log + "&zoom=16&size=" + width +"x"+height+"&key="+GOOGLE_API_KEY;
        }else {
            // %7C is the URL-encoded "|" that separates the marker's color, its label U and its
            // location.
            mapUrl += lat + "," + log + "&zoom=16&size=" + width +"x"+height+"&markers=color:"+makerColor+"%7Clabel:U%7C"+lat + "," + log+"&key="+GOOGLE_API_KEY;
        }
        return mapUrl;
    }

    private static String parseAMapUrl(Double lat, Double log, String makerColor, int width, int height){
        String mapUrl = "http://restapi.amap.com/v3/staticmap?location=";
        // Only the name "red" is turned into hex here; any other color string goes into the URL
        // unchanged.
        if ("red".equals(makerColor)) {
            makerColor = "0xFF0000";
        }
        if (TextUtils.isEmpty(makerColor)) {
            // AMap writes the size as width*height, and the coordinate order is the reverse of the
            // Google URL.
            mapUrl += log + "," + lat + "&zoom=16&size=" + width + "*" + height + "&key=" + AMAP_STATIC_KEY;
        } else {
            // The marker is written as small,color,A:log,lat and uses the same point as the map
            // center.
            mapUrl += log + "," + lat + "&zoom=16&size=" + width + "*" + height + "&markers=small,"+makerColor+",A:"+log+","+lat+"&key=" + AMAP_STATIC_KEY;
        }
        return mapUrl;
    }
}
