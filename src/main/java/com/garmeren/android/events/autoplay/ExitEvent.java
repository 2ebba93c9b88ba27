package com.garmeren.android.events.autoplay;

/**
 * Asks the auto-play screen to close. It carries nothing beyond its type.
 */
public class ExitEvent {
}
