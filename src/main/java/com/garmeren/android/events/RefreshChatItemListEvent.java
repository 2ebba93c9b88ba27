package com.garmeren.android.events;

/**
 * Asks the chat lists to reload. It carries nothing beyond its type.
 */
public class RefreshChatItemListEvent {
}
