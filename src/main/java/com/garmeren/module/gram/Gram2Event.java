package com.garmeren.module.gram;

/**
 * Switches a room between its normal view (a true) and the split view (a false).
 */
public class Gram2Event {
    public boolean a;
}
