package com.garmeren.module.cupid.event;

/**
 * Asks the container to show the quiz cards. It carries nothing beyond its type.
 */
public class ShowQuizEvent {
}
