/*
 * Creates optional plugin objects by loading a class by its fully qualified name and calling its
 * no-argument constructor, so features such as login, sharing, payment, ads, push, maps and
 * location work only if their class is packaged in the app. Login, share and pay plugins are
 * picked by an integer constant that indexes a name array. Map, location and geocoder classes are
 * chosen from a China-region flag and, for maps and location, from Google Play services
 * availability. Every accessor returns an untyped Object that callers must cast, and null when the
 * class cannot be loaded or instantiated.
 */
package com.garmeren.android.common;

import android.content.Context;

import com.garmeren.android.transfer.TransferConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PluginManager {

    /**
     * Indexes into PLUGINS_LOGIN and PLUGINS_SHARE, so the order of entries in those arrays must
     * match these values.
     */
    public static final int PLUGIN_WECHAT   = 0;
    public static final int PLUGIN_WEIBO    = 1;
    public static final int PLUGIN_FACEBOOK = 2;
    public static final int PLUGIN_TWITTER  = 3;
    public static final int PLUGIN_TIMELINE = 4;
    public static final int PLUGIN_SYSTEM   = 5;
    public static final int PLUGIN_SMS      = 6;
    public static final int PLUGIN_EMAIL    = 7;
    public static final int PLUGIN_INSTAGRAM= 8;
    public static final int PLUGIN_GOOGLEPLUS= 9;
    public static final int PLUGIN_LINKEDIN  = 10;
    public static final int PLUGIN_TOOLLOTS = 11;

    /**
     * Indexes into PLUGINS_PAY, a numbering separate from the constants above.
     */
    public static final int PLUGIN_PAY_PAYPAL 	= 0;
    public static final int PLUGIN_PAY_WECHAT 	= 1;
    public static final int PLUGIN_PAY_ALIPAY 	= 2;
    public static final int PLUGIN_PAY_STRIPE 	= 3;
    public static final int PLUGIN_PAY_GOOGLE 	= 4;


    /**
     * Twelve entries, one per constant from 0 to 11; positions 4 and 5 hold empty names.
     */
    private static final String[] PLUGINS_LOGIN = {
            "com.garmeren.android.plugin.wechat.LoginSDKCore",
            "com.garmeren.android.plugin.weibo.LoginSDKCore",
            "com.garmeren.android.plugin.facebook.LoginSDKCore",
            "com.garmeren.android.plugin.twitter.LoginSDKCore",
            "",
            "",
            "com.garmeren.android.plugin.sms.LoginSDKCore",
            "com.garmeren.android.plugin.email.LoginSDKCore",
            "com.garmeren.android.plugin.instagram.LoginSDKCore",
            "com.garmeren.android.plugin.googleplus.LoginSDKCore",
            "com.garmeren.android.plugin.linkedin.LoginSDKCore",
            "com.garmeren.android.utils.Oauth.LoginSDKCore",
    };

    /**
     * Only five entries, so constants above 4 throw ArrayIndexOutOfBoundsException here; position
     * 4 (PLUGIN_TIMELINE) loads the same class as position 0.
     */
    public static final String[] PLUGINS_SHARE = {
            "com.garmeren.android.plugin.wechat.ShareSDKCore",
            "com.garmeren.android.plugin.weibo.ShareSDKCore",
            "com.garmeren.android.plugin.facebook.ShareSDKCore",
            "com.garmeren.android.plugin.twitter.ShareSDKCore",
            "com.garmeren.android.plugin.wechat.ShareSDKCore",
    };

    public static final String[] PLUGINS_PAY = {
            "com.garmeren.android.plugin.paypal.PaySDKCore",
            "com.garmeren.android.plugin.wechat.PaySDKCore",
            "com.garmeren.android.plugin.alipay.PaySDKCore",
            "com.garmeren.android.plugin.stripe.PaySDKCore",
            "com.garmeren.android.plugin.googlepay.PaySDKCore",
    };

    public static final String PLUGIN_ADS    = "com.garmeren.android.plugin.ads.AdsSDKCore";

    /**
     * No bounds check is made: an index outside the array throws instead of returning null.
     */
    public static Object pluginLogin(int type) {
        return getPlugin(PLUGINS_LOGIN[type]);
    }

    public static Object pluginShare(int type) {
        return getPlugin(PLUGINS_SHARE[type]);
    }

    public static Object pluginPay(int type) { return getPlugin(PLUGINS_PAY[type]);}

    public static Object pluginAds() {
        return getPlugin(PLUGIN_ADS);
    }

    public static Object pluginPush() {
        String className = "com.garmeren.android.plugin.getui.PushSDKCore";
        return getPlugin(className);
    }

    /**
     * The region flag is checked first; outside China the Google map is used only when Play
     * services report SUCCESS, so a device without them falls back to the AMap controller.
     */
    public static Object pluginMap(Context context) {
        String className;
        if (TransferConfig.get().isInChina) {
            className = "com.garmeren.android.plugin.amap.AMapController";
        } else {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                className = "com.garmeren.android.plugin.gmap.GoogleMapController";
            } else {
                className = "com.garmeren.android.plugin.amap.AMapController";
            }

        }
        return getPlugin(className);
    }

    public static Object pluginLocation(Context context) {
        String className;
        if (TransferConfig.get().isInChina) {
            className = "com.garmeren.android.plugin.alocation.LocationSDKCore";
        } else {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                className = "com.garmeren.android.plugin.glocation.LocationSDKCore";
            } else {
                className = "com.garmeren.android.plugin.alocation.LocationSDKCore";
            }
        }
        return getPlugin(className);
    }

    /**
     * Unlike map and location, no Play services check is made here; only the region flag decides.
     */
    public static Object pluginGeocoder() {
        String className;
        if (TransferConfig.get().isInChina) {
            className = "com.garmeren.android.plugin.alocation.GeocoderSDKCore";
        } else {
            className = "com.garmeren.android.plugin.glocation.GeocoderSDKCore";
        }
        return getPlugin(className);
    }

    /**
     * Requires an accessible no-argument constructor; the three caught exceptions are printed and
     * yield null, while exceptions thrown by the constructor itself are not caught here.
     */
    public static Object getPlugin(String name) {
        Object plugin = null;
        try {
            Class<?> pluginClass = Class.forName(name);
            plugin = pluginClass.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return plugin;
    }

}
