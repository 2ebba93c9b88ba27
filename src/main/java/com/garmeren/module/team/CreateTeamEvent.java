package com.garmeren.module.team;

import com.garmeren.android.model.Event;

/**
 * A team was created; the drawer selects it.
 */
public class CreateTeamEvent {
    public Event team;
}
