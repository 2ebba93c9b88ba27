package com.garmeren.android.events;

/**
 * The app language changed. It carries nothing beyond its type.
 */
public class SwitchLanguageEvent {
}
