package com.garmeren.android.events;

/**
 * A room was changed; the room list section reloads. It carries nothing beyond its type.
 */
public class UpdateRoomEvent {
}
