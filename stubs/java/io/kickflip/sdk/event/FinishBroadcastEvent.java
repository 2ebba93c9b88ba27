// Stand-in for the Kickflip SDK's event class FinishBroadcastEvent (not served here); a plain bus event.
package io.kickflip.sdk.event;

/**
 * The recording stopped. It carries nothing beyond its type.
 */
public class FinishBroadcastEvent {
}
