package com.garmeren.android.events;

/**
 * ActivityHelper posts this for a "back" action when the host is MainActivity, which
 * should return to its home page. It carries nothing beyond its type.
 */
public class BackToHomePager {
}
