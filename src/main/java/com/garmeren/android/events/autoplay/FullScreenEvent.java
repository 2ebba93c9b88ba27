package com.garmeren.android.events.autoplay;

/**
 * A tap on the player toggles the auto-play overlay. It carries nothing beyond its type.
 */
public class FullScreenEvent {
}
