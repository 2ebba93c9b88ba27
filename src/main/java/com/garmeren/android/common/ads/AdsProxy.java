package com.garmeren.android.common.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.garmeren.android.common.PluginManager;
import com.garmeren.android.utils.CLog;

/**
 * Front for the ads plugin (PluginManager.pluginAds()). One per screen: insertAds puts the
 * plugin's ads into a container and destroy releases them. When the plugin is not in the build
 * it shows nothing.
 */
public class AdsProxy {
    private static final String TAG = "AdsProxy";

    private AdsCore mAdsCore;

    public AdsProxy() {
        Object plugin = PluginManager.pluginAds();
        if (plugin instanceof AdsCore) {
            mAdsCore = (AdsCore) plugin;
        } else {
            CLog.i(TAG, "no ads plugin");
        }
    }

    public void insertAds(Activity activity, ViewGroup container, int type) {
        if (mAdsCore != null) {
            mAdsCore.insertAds(activity, container, type);
        }
    }

    public void destroy() {
        if (mAdsCore != null) {
            mAdsCore.destroy();
        }
    }

    /**
     * What the ads plugin class implements.
     */
    public interface AdsCore {
        void insertAds(Activity activity, ViewGroup container, int type);

        void destroy();
    }
}
