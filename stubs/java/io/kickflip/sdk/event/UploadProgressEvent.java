// Stand-in for the Kickflip SDK's event class UploadProgressEvent (not served here); a plain bus event.
package io.kickflip.sdk.event;

import com.garmeren.android.model.Chat;

/**
 * Upload progress of a recording: a message while it runs, an empty message when done.
 */
public class UploadProgressEvent {
    /**
     * Progress text; empty or null once the upload is complete.
     */
    public String message;

    /**
     * The chat the recording belongs to.
     */
    public Chat chat;
}
