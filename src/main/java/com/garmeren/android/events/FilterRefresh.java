package com.garmeren.android.events;

/**
 * The cupid filter's Done: the values chosen in CupidDataFilterFragment.
 */
public class FilterRefresh {
    public final int gender;

    public final int minAge;

    public final int maxAge;

    public final int distance;

    public FilterRefresh(int gender, int minAge, int maxAge, int distance) {
        this.gender = gender;
        this.minAge = minAge;
        this.maxAge = maxAge;
        this.distance = distance;
    }
}
