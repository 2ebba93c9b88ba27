/*
 * Shows an ad page in the autoplay pager and times its end. The ads proxy is created with the view
 * and fills the container. start runs the base-class timer for AD_TIME, pause stops that timer,
 * and dispose stops it and destroys the proxy.
 */
package com.garmeren.android.fragments.autoplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.android.R;
import com.garmeren.android.common.ads.AdsProxy;

/**
 * An ad page: the ads plugin fills the page (without one it stays empty). With a state callback
 * the page finishes after AD_TIME.
 */
public class AutoplayADFragment extends AbstractAutoplayFragment {

    /**
     * With the base timer's 1-second ticks, 5000 ms reports progress 1000 through 5000 and
     * finishes on the fifth tick.
     */
    private static final int AD_TIME = 5000;

    private AdsProxy adsProxy;

    public static AutoplayADFragment newInstance() {
        AutoplayADFragment fragment = new AutoplayADFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_autoplay_ad, container, false);
        adsProxy = new AdsProxy();
        adsProxy.insertAds(getActivity(), (ViewGroup) contentView.findViewById(R.id.ads_container), 2);
        return contentView;
    }

    @Override
    public void start() {
        if (playStateCallback != null) {
            startTimer(AD_TIME);
        }
    }

    @Override
    public void pause() {
        stopTimer();
    }

    @Override
    public void dispose() {
        stopTimer();
        if (adsProxy != null) {
            adsProxy.destroy();
            // Nulled so that a second dispose does not destroy the proxy again.
            adsProxy = null;
        }
    }
}
