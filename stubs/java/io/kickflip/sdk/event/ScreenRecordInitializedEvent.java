// Stand-in for the Kickflip SDK's event class ScreenRecordInitializedEvent (not served here); a plain bus event.
package io.kickflip.sdk.event;

/**
 * The screen record service is initialised. It carries nothing beyond its type.
 */
public class ScreenRecordInitializedEvent {
}
