package com.garmeren.android.fragments;

/**
 * A fragment with ad slots that its host can switch off (e.g. a pane of a split channel).
 */
public interface ADSViewController {
    void setAdsVisible(boolean isVisible);
}
