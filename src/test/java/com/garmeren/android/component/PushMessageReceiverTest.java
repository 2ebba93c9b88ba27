/*
 * Drives PushMessageReceiver directly with JSON payloads wrapped in an intent and checks what each
 * one produces. A room message posts a notification whose tap intent routes through MainActivity
 * into RoomActivity. Nothing is posted while signed out, on bad JSON, or for the room already on
 * screen. Call signals either start RoomActivity straight away or change the call screen of a room
 * already in a call. Tests sign in with logInAs from ScreenTestBase and read posted notifications
 * back from the Robolectric shadow of the notification manager.
 */
package com.garmeren.android.component;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.ScreenTestBase;
import com.garmeren.android.activities.MainActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.view.room.rtc.RTCController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages as the push plugin hands them on: the JSON payload in the "push_message" extra. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageReceiverTest extends ScreenTestBase {
    /**
     * Pushes are delivered, and the notification service is looked up, through this one
     * application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Calls onReceive directly, so the receiver's work runs synchronously inside the test; the
     * payload travels as a raw string in the "push_message" extra.
     */
    private void push(String json) {
        new PushMessageReceiver().onReceive(context, new Intent().putExtra("push_message", json));
    }

    /** A message about room 4201 of the chats channel, with these "aps" fields. */
    private void roomPush(String aps) {
        // The payload's id, iid and ity come back on the tap intent as eventId 1037556, itemId
        // 4201 and itemType 3, as the first test checks; the aps fields are spliced in as raw
        // text, so callers must pass valid JSON members.
        push("{\"id\":1037556,\"iid\":4201,\"ity\":3,\"aps\":{" + aps + "}}");
    }

    /**
     * Lists every notification posted so far, read from the shadow of the system
     * NotificationManager; an empty list means the receiver stayed silent.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aRoomMessageBecomesANotificationThatOpensTheRoomThroughMainActivity() throws Exception {
        logInAs("ann@example.com");
        roomPush("\"alert\":\"Ben: Hi again\",\"sound\":\"default\"");

        // Exactly one notification is posted for the one message.
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        // The alert text becomes the notification's body text.
        assertEquals("Ben: Hi again", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent unwraps the PendingIntent to the Intent it would fire on a tap.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The tap targets MainActivity rather than the room, marked with the notification flag and
        // carrying the ids from the payload.
        assertTrue(open.getBooleanExtra("notification", false));
        assertEquals(4201L, open.getLongExtra("itemId", 0));
        assertEquals(1037556L, open.getLongExtra("eventId", 0));
        assertEquals(3, open.getIntExtra("itemType", 0));

        // Launching MainActivity with that intent must in turn start RoomActivity for item 4201,
        // passed on as its roomid extra.
        Intent next = nextStarted(Robolectric.buildActivity(MainActivity.class, open).setup().get());
        assertEquals(RoomActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4201L, next.getLongExtra("roomid", 0));
    }

    @Test
    public void noNotificationWhileSignedOutOrForTheRoomOnScreen() throws Exception {
        // With GID cleared, the receiver must drop the room message without posting anything.
        AppConfiguration.get().GID = null;
        roomPush("\"alert\":\"Ben: Hi again\"");
        // A payload that is not JSON must neither post anything nor throw out of onReceive.
        push("not json");
        assertEquals(0, notifications().size());

        logInAs("ann@example.com");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Opens room 4201 through RoomActivity's own launcher, then builds the room from the
        // intent that launcher started, so this room is the one on screen.
        RoomActivity.goActivity(host, 4201L);
        ActivityController<RoomActivity> room = Robolectric.buildActivity(RoomActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // The same room message now posts nothing, because its room is open.
        roomPush("\"alert\":\"Ben: Hi again\"");
        assertEquals(0, notifications().size());
        room.destroy();
    }

    @Test
    public void anIncomingCallSignalOpensTheRoomAsAReception() throws Exception {
        logInAs("ann@example.com");
        // mty 23 is an audio call, mst 1 its ring.
        roomPush("\"alert\":\"Ben is calling\",\"mty\":23,\"mst\":1");
        // Nothing is posted for the ring; instead the receiver starts RoomActivity itself, from
        // the application context.
        Intent room = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(room);
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(4201L, room.getLongExtra("roomid", 0));
        // The start carries receptId 1 to mark the room as opened for a reception.
        assertEquals(1, room.getIntExtra("receptId", -1));
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the flag must be set.
        assertTrue((room.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, notifications().size());
    }

    @Test
    public void acceptAndHangUpSignalsReachTheCallInProgress() throws Exception {
        logInAs("ann@example.com");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Ann calls Ben from the room (video), which rings in the waiting window.
        RoomActivity.call(host, 0, 4201L);
        // Building the room from the intent RoomActivity.call started gives a room that is already
        // placing a call.
        ActivityController<RoomActivity> room = Robolectric.buildActivity(RoomActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // Waits until the waiting window is up before any signal arrives, since the first signal
        // acts on that window.
        waitFor(RTCController::isWaitingShow);

        // mty 22 with mst 2 closes the waiting window and swaps its hang-up button
        // (call_hangup_btn) for the in-call one (button_call_hangup).
        roomPush("\"mty\":22,\"mst\":2");
        assertFalse(RTCController.isWaitingShow());
        assertNull(inWindows(R.id.call_hangup_btn));
        assertNotNull(inWindows(R.id.button_call_hangup));

        // mst 3 on the same call removes the in-call hang-up button and, unlike the ring, starts
        // no activity.
        roomPush("\"mty\":22,\"mst\":3");
        assertNull(inWindows(R.id.button_call_hangup));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        room.destroy();
    }
}
