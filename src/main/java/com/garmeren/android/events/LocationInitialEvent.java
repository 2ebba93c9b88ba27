package com.garmeren.android.events;

/**
 * The first location fix is known (AppConfiguration lat and lng). It carries nothing
 * beyond its type.
 */
public class LocationInitialEvent {
}
