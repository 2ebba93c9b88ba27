package com.garmeren.module.team;

import com.garmeren.android.model.Event;

/**
 * A team was deleted; the drawer goes back to the home entry.
 */
public class DeleteTeamEvent {
    public Event team;
}
