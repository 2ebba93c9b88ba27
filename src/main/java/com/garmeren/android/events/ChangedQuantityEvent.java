package com.garmeren.android.events;

/**
 * The shop item stepper posts the new quantity after each change.
 */
public class ChangedQuantityEvent {
    /**
     * The quantity now in the stepper (1 to 999).
     */
    public final int quantity;

    public ChangedQuantityEvent(int quantity) {
        this.quantity = quantity;
    }
}
