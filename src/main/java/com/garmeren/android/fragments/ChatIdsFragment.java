package com.garmeren.android.fragments;

/**
 * A fragment whose list can be played as a whole: the ids of the chats it shows.
 */
public interface ChatIdsFragment {
    long[] getChatDataIds();
}
