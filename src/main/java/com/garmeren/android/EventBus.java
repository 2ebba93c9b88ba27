package com.garmeren.android;

import com.squareup.otto.Bus;

/**
 * The app-wide otto bus. Callers register, unregister and post on the UI thread, which is what
 * the default Bus (ThreadEnforcer.MAIN) expects.
 */
public class EventBus {
    private static final Bus BUS = new Bus();

    private EventBus() {
    }

    public static Bus getBus() {
        return BUS;
    }
}
