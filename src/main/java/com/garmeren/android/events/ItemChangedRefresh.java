package com.garmeren.android.events;

/**
 * ChangeItemActivity posts this when an item was changed. It carries nothing beyond its
 * type.
 */
public class ItemChangedRefresh {
}
