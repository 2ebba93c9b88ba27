// Stand-in for FlycoTabLayout (com.flyco.tablayout.listener.OnTabSelectListener): told of taps on a SegmentTabLayout's tabs.
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    /** A tab other than the current one was tapped and is now current. */
    void onTabSelect(int position);

    /** The current tab was tapped again. */
    void onTabReselect(int position);
}
