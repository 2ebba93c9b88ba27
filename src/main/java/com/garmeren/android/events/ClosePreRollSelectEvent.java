package com.garmeren.android.events;

/**
 * Posted when the pre-roll picker closes. It carries nothing beyond its type.
 */
public class ClosePreRollSelectEvent {
}
