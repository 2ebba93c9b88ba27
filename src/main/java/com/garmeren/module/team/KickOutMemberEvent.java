package com.garmeren.module.team;

/**
 * A member was removed from the team; the member list reloads. It carries nothing beyond
 * its type.
 */
public class KickOutMemberEvent {
}
