package com.garmeren.android.events;

/**
 * Asks whatever plays background music to stop. It carries nothing beyond its type.
 */
public class StopBackgroundMusic {
}
