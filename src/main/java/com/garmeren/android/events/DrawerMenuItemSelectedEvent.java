package com.garmeren.android.events;

import com.garmeren.android.model.Event;

/**
 * A team (or, with a null event, the home entry) was picked in a drawer menu.
 */
public class DrawerMenuItemSelectedEvent {
    public final From from;

    /**
     * The picked team, or null for the home entry.
     */
    public final Event event;

    /**
     * Which menu the pick came from: LTMENU the left drawer, MTMENU the action bar's team menu.
     */
    public enum From {
        LTMENU, MTMENU
    }

    public DrawerMenuItemSelectedEvent(From from, Event event) {
        this.from = from;
        this.event = event;
    }
}
