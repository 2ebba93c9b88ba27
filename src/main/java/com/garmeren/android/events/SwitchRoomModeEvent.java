package com.garmeren.android.events;

/**
 * Switches the room's mode; RoomActivity's cancel action posts mode 0.
 */
public class SwitchRoomModeEvent {
    public final int mode;

    public SwitchRoomModeEvent(int mode) {
        this.mode = mode;
    }
}
