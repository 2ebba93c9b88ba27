package com.garmeren.android.events.broadcast;

/**
 * Switches between the front and back camera. It carries nothing beyond its type.
 */
public class ChangeCameraLensEvent {
}
