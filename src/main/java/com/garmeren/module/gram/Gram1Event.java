package com.garmeren.module.gram;

/**
 * Asks the split channel to show the story poster in its lower pane. It carries nothing
 * beyond its type.
 */
public class Gram1Event {
}
