package com.garmeren.android.events;

/**
 * Tells the profile section that its recommendations changed, so it reloads. It carries
 * nothing beyond its type.
 */
public class ChangedRecommendEvent {
}
