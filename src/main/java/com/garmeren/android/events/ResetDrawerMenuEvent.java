package com.garmeren.android.events;

/**
 * Asks the drawer menu to go back to the home entry and reload its teams. It carries
 * nothing beyond its type.
 */
public class ResetDrawerMenuEvent {
}
