package com.garmeren.module.team;

/**
 * The user left the current team. It carries nothing beyond its type.
 */
public class LeaveTeamEvent {
}
