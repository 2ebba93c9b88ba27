package com.garmeren.android.events;

/**
 * Posted when the user logs out. It carries nothing beyond its type.
 */
public class LogoutEvent {
}
