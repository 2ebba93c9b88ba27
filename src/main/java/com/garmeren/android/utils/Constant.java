/*
 * Time spans in milliseconds, each one built from the one before it.
 */
package com.garmeren.android.utils;

/**
 * Shared constants.
 */
public class Constant {
    public static final long TIME_ONE_SECOND = 1000L;
    /**
     * 60 × 1000 = 60,000 ms. The long literals keep every product in long arithmetic.
     */
    public static final long TIME_ONE_MINUTE = 60L * TIME_ONE_SECOND;
    public static final long TIME_ONE_HOUR = 60L * TIME_ONE_MINUTE;
    /** One day in milliseconds. */
    public static final long TIME_ONE_DAY = 24L * TIME_ONE_HOUR;

    private Constant() {
    }
}
