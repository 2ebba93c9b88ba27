/*
 * Drives one incoming call through RTCController and tracks it by the views attached to the
 * WindowManager. First comes one waiting window with an accept button, then one speaking window
 * with a remote video view and a hangup button, then none. The callback records accept and hangup
 * in order, each with its isVideo flag.
 */
package com.garmeren.android.view.room.rtc;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.garmeren.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * An incoming call (as RoomFragment starts it for a reception room) rings in the waiting window;
 * accepting swaps it for the speaking window, and hanging up there closes the call.
 */
@RunWith(RobolectricTestRunner.class)
public class RTCControllerTest {

    /**
     * Copies the views held by Robolectric's window-manager shadow, so later adds and removals
     * can't change a list the test already holds.
     */
    private List<View> windows(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
    }

    @Test
    public void incomingCallIsAcceptedThenHungUp() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<>();
        // The callback appends to events; localClosed records nothing, so only accept and hangup
        // can appear in the final list.
        RTCController.newCall(context, 1002L, "BK", "room42", false, true, new RTCController.RTCActionCallback() {
            @Override
            public void localAccept(boolean isVideo) {
                events.add("accept " + isVideo);
            }

            @Override
            public void localHangup(boolean isVideo) {
                events.add("hangup " + isVideo);
            }

            @Override
            public void localClosed() {
            }
        });

        assertTrue(RTCController.isWaitingShow());
        List<View> shown = windows(context);
        // Exactly one window, the waiting one, is attached before accepting.
        assertEquals(1, shown.size());
        View accept = shown.get(0).findViewById(R.id.call_accept_btn);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();

        // Accepting closes the waiting window and opens the speaking one in its place, so the
        // count stays at one.
        assertFalse(RTCController.isWaitingShow());
        shown = windows(context);
        assertEquals(1, shown.size());
        View hangup = shown.get(0).findViewById(R.id.button_call_hangup);
        assertNotNull(shown.get(0).findViewById(R.id.remote_video_view));
        hangup.performClick();

        // Hanging up removes the last window, and events must show accept then hangup, both with
        // isVideo true.
        assertEquals(0, windows(context).size());
        assertEquals("[accept true, hangup true]", events.toString());
    }
}
