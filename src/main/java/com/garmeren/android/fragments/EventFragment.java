package com.garmeren.android.fragments;

import com.garmeren.android.model.Event;

/**
 * A fragment that shows one event at a time (a section, or the selected tab of a channel).
 */
public interface EventFragment {
    Event getCurrentEvent();
}
