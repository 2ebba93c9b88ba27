package com.garmeren.android.events;

/**
 * CropImageActivity posts this once a new head icon is saved; EventActionBarHelper then
 * reloads the profile icon. It carries nothing beyond its type.
 */
public class ChangedHeadIconEvent {
}
