package com.garmeren.android.events;

/**
 * The broadcast's location switch changed.
 */
public class SwitchGPSEvent {
    public boolean isOn;
}
