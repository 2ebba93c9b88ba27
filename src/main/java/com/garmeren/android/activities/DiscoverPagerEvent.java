package com.garmeren.android.activities;

/**
 * Empty class with no fields or methods; it carries no data.
 */
public class DiscoverPagerEvent {
}
