package com.garmeren.android.events;

/**
 * The college filter's Done: the values chosen in CollegeDataFilterFragment.
 */
public class FilterCollegeRefresh {
    /**
     * 0 matches every type.
     */
    public final int collegeType;

    public final int minSat;

    public final int maxSat;

    public final int distance;

    /**
     * Whether the filter is saved (home list) or applied to the map list only.
     */
    public final boolean isSave;

    public FilterCollegeRefresh(int collegeType, int minSat, int maxSat, int distance, boolean isSave) {
        this.collegeType = collegeType;
        this.minSat = minSat;
        this.maxSat = maxSat;
        this.distance = distance;
        this.isSave = isSave;
    }
}
