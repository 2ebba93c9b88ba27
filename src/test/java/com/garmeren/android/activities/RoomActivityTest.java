package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.ScreenTestBase;
import com.garmeren.android.TestBackend;
import com.garmeren.android.fragments.RoomFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.view.PeopleInfoPopup;
import com.garmeren.android.service.VoicePlayService;
import com.garmeren.android.view.room.BroadcastChatViewHolder;
import com.garmeren.android.view.room.rtc.RTCController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The one-to-one room of Ann and Ben (4201), opened through RoomActivity's own launchers; its broadcasts have their own rows. */
@RunWith(RobolectricTestRunner.class)
public class RoomActivityTest extends ScreenTestBase {
    /**
     * Set by start and destroyed after each test, so that no room left in RoomActivity's static
     * field carries over into the next test.
     */
    private ActivityController<RoomActivity> controller;

    @Before
    public void signIn() throws Exception {
        logInAs("ann@example.com");
    }

    @After
    public void destroyRoom() {
        // RoomActivity keeps its instance in a static field until it is destroyed.
        controller.destroy();
    }

    /**
     * A plain activity to launch from, so the intent a launcher starts can be read back from its
     * shadow.
     */
    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private RoomActivity start(Intent intent) {
        controller = Robolectric.buildActivity(RoomActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * The holder at a position exists only after the list has been measured and laid out, as
     * openRoom does; before that the lookup gives null.
     */
    private static String messageAt(RecyclerView list, int position) {
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) item.findViewById(R.id.message_view)).getText().toString();
    }

    /** Room 4201 opened through RoomActivity.goActivity, its chats (two in the seed) loaded and laid out. */
    private RecyclerView openRoom(int chats) throws Exception {
        Activity host = host();
        // goActivity only starts an intent from host; that intent is what RoomActivity is then
        // built from.
        RoomActivity.goActivity(host, 4201L);
        RoomActivity room = start(shadowOf(host).getNextStartedActivity());
        // Both the list's presence and its item count are polled; chats is the expected total, two
        // from the seed plus whatever the test posted before opening.
        waitFor(() -> room.findViewById(R.id.room_chat_list) != null
                && ((RecyclerView) room.findViewById(R.id.room_chat_list)).getAdapter().getItemCount() == chats);
        RecyclerView list = (RecyclerView) room.findViewById(R.id.room_chat_list);
        // A fixed 720 by 1280 measure and layout makes the RecyclerView bind its holders, without
        // which the position lookups in the tests come back null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    @Test
    public void loadsTheRoomShowsItsChatsAndPostsAMessage() throws Exception {
        RecyclerView list = openRoom(2);
        RoomActivity room = controller.get();
        // isSame reports whether room 4201 is the one currently open.
        assertTrue(RoomActivity.isSame(4201L));
        // Position 0 is Ann's greeting and position 1 is Ben's reply.
        assertEquals("Hi Ben!", messageAt(list, 0));
        assertEquals("Hi Ann, how are you?", messageAt(list, 1));

        ((EditText) room.findViewById(R.id.comment_edit)).setText("Fine, thanks!");
        room.findViewById(R.id.comment_send_btn).performClick();
        // Sending is done once the list grows from two items to three.
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        TestBackend.Result<List<Chat>> stored = new TestBackend.Result<>();
        // Reads the room back from the backend with a page of 50, which is more than the three
        // chats it should now hold.
        LikeProxy.getInstance().getSpecialChats(4201L, 50, 0, new ChatCallback() {
            @Override
            public void callback(List<Chat> chats) {
                stored.set(ret, error, chats);
            }
        });
        assertEquals(3, stored.get().size());
        // The backend's list starts with the newest chat: the message just sent, stored under
        // account 1001, the signed-in user.
        assertEquals("Fine, thanks!", stored.value.get(0).getContent());
        assertEquals(1001L, stored.value.get(0).AccountID.longValue());
    }

    /**
     * Creates a type-14 chat in room 4201 straight through ChatProxy and returns its ID. extraInfo
     * carries the tags the row reads, and the page address is the title's replay playlist on the
     * local server, so the title talk gives .../1001/talk-vod.m3u8.
     */
    private static long postBroadcast(String title, String extraInfo) throws Exception {
        // As a recording started from the room posts it.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", 14));
        params.add(new NameValue("title", title));
        params.add(new NameValue("room", 4201L));
        params.add(new NameValue("extrainfo", extraInfo));
        params.add(new NameValue("pageurl", "http://localhost:18765/upload/flash/1001/" + title + "-vod.m3u8"));
        TestBackend.Result<Chat> created = new TestBackend.Result<>();
        ChatProxy.getInstance().chatApi(3001L, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                created.set(ret, error, chat);
            }
        });
        return created.get().ID;
    }

    @Test
    public void broadcastRowsPlayTheAudioAndOpenThePlayerForVideo() throws Exception {
        // The #audio tag marks the first broadcast as audio, while the second has no such tag.
        // Both are posted before the room opens, so the list holds four items: the two seed chats
        // at 0 and 1, then these two at 2 and 3.
        postBroadcast("talk", "#audio #allowcallin=0");
        long video = postBroadcast("ride", "#allowcallin=0");
        RecyclerView list = openRoom(4);
        RoomActivity room = controller.get();

        BroadcastChatViewHolder audio = (BroadcastChatViewHolder) list.findViewHolderForAdapterPosition(2);
        assertEquals("talk", audio.titleView.getText().toString());
        audio.titleView.performClick();
        // Tapping an audio row's title starts VoicePlayService, not an activity, with the replay
        // playlist in its url extra.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VoicePlayService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getStringExtra("url"), service.getStringExtra("url").contains("talk-vod.m3u8"));

        BroadcastChatViewHolder ride = (BroadcastChatViewHolder) list.findViewHolderForAdapterPosition(3);
        // Tapping the video row's theme view starts HLSPlayerActivity from the room, carrying the
        // chat's ID as CHAT_ID.
        ride.themeView.performClick();
        Intent player = shadowOf(room).getNextStartedActivity();
        assertEquals(HLSPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(video, player.getLongExtra("CHAT_ID", 0));
    }

    @Test
    public void aTapOnAnotherSendersFaceShowsTheirCard() throws Exception {
        RecyclerView list = openRoom(2);
        // Ann's own message first: her face shows no card.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.head_icon_view).performClick();
        // PeopleInfoPopup.instance stays null because no card was opened for Ann's own face.
        assertNull(PeopleInfoPopup.instance);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.head_icon_view).performClick();
        try {
            // The card is the latest popup window, and Ben's name fills in only after his details
            // load, hence the wait.
            View card = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            waitFor(() -> "Ben Kim".equals(((TextView) card.findViewById(R.id.user_name_view)).getText().toString()));
        } finally {
            // Dismissed even if the wait fails, so the popup's static instance does not carry over
            // into other tests.
            PeopleInfoPopup.dismissCard();
        }
    }

    @Test
    public void anIncomingCallRingsAndIsAcceptedThenHungUp() throws Exception {
        // As PushMessageReceiver hands a video call (type 22) on to the room, from its context.
        RoomActivity.receive(RuntimeEnvironment.getApplication(), 0, 4201L);
        // The room is built from the intent that receive started from the application context.
        RoomActivity room = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The call controls are searched for in every window with inWindows, and the ringing state
        // may take a moment to appear.
        waitFor(() -> inWindows(R.id.call_accept_btn) != null);
        assertTrue(RTCController.isWaitingShow());
        assertEquals(View.VISIBLE, inWindows(R.id.call_accept_btn).getVisibility());
        // While it rings, the room fragment is already in the container.
        assertTrue(room.getSupportFragmentManager().findFragmentById(R.id.room_container_layout) instanceof RoomFragment);

        // Accepting hides the waiting UI; the call screen has no call_hangup_btn, and its hang-up
        // control is button_call_hangup, which closes the call screen when tapped.
        inWindows(R.id.call_accept_btn).performClick();
        assertFalse(RTCController.isWaitingShow());
        assertNull(inWindows(R.id.call_hangup_btn));
        inWindows(R.id.button_call_hangup).performClick();
        assertNull(inWindows(R.id.button_call_hangup));
    }
}
