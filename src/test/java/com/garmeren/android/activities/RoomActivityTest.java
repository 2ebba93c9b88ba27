package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.fragments.RoomFragment;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.view.room.rtc.RTCController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static com.garmeren.android.activities.UserInfoActivityTest.logInAs;
import static com.garmeren.android.activities.UserInfoActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The one-to-one room of Ann and Ben (4201), opened through RoomActivity's own launchers. */
@RunWith(RobolectricTestRunner.class)
public class RoomActivityTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = TestBackend.start();
        logInAs("ann@example.com");
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private static RoomActivity start(Intent intent) {
        assertEquals(RoomActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
    }

    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static RecyclerView chatList(RoomActivity room) {
        return (RecyclerView) room.findViewById(R.id.room_chat_list);
    }

    private static String messageAt(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.message_view)).getText().toString();
    }

    @Test
    public void loadsTheRoomShowsItsChatsAndPostsAMessage() throws Exception {
        Activity host = host();
        RoomActivity.goActivity(host, 4201L);
        final RoomActivity room = start(shadowOf(host).getNextStartedActivity());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chatList(room) != null && chatList(room).getAdapter().getItemCount() == 2;
            }
        });
        assertTrue(RoomActivity.isSame(4201L));
        final RecyclerView list = chatList(room);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // Oldest at the top.
        assertEquals("Hi Ben!", messageAt(list, 0));
        assertEquals("Hi Ann, how are you?", messageAt(list, 1));

        ((EditText) room.findViewById(R.id.comment_edit)).setText("Fine, thanks!");
        room.findViewById(R.id.comment_send_btn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 3;
            }
        });

        final TestBackend.Result<List<Chat>> stored = new TestBackend.Result<>();
        LikeProxy.getInstance().getSpecialChats(4201L, 50, 0, new ChatCallback() {
            @Override
            public void callback(List<Chat> chats) {
                stored.set(ret, error, chats);
            }
        });
        List<Chat> chats = stored.get();
        assertEquals(3, chats.size());
        assertEquals("Fine, thanks!", chats.get(0).getContent());
        assertEquals(1001L, chats.get(0).AccountID.longValue());
    }

    @Test
    public void aRoomTheCallerIsNotInShowsNothing() throws Exception {
        logInAs("cy@example.com");
        Activity host = host();
        RoomActivity.goActivity(host, 4201L);
        final RoomActivity room = start(shadowOf(host).getNextStartedActivity());
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return true;
                }
            });
            Thread.sleep(50);
        }
        assertNull(chatList(room));
    }

    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
    }

    /** The call windows shown (RTCController's overlays, not the activities' own windows). */
    private static int callWindows() {
        int count = 0;
        for (View window : windows()) {
            if (window.findViewById(R.id.call_hangup_btn) != null || window.findViewById(R.id.button_call_hangup) != null) {
                count++;
            }
        }
        return count;
    }

    private static View waitForWindowWith(final int id) throws Exception {
        final View[] found = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (View window : windows()) {
                    found[0] = window.findViewById(id);
                    if (found[0] != null) {
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    @Test
    public void anIncomingCallRingsAndIsAcceptedThenHungUp() throws Exception {
        // As PushMessageReceiver hands a video call (type 22) on to the room.
        RoomActivity.receive(RuntimeEnvironment.getApplication(), 0, 4201L);
        Intent reception = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        RoomActivity room = start(reception);
        View accept = waitForWindowWith(R.id.call_accept_btn);
        assertTrue(RTCController.isWaitingShow());
        assertEquals(View.VISIBLE, accept.getVisibility());
        assertTrue(room.getSupportFragmentManager().findFragmentById(R.id.room_container_layout) instanceof RoomFragment);

        accept.performClick();
        assertFalse(RTCController.isWaitingShow());
        View hangup = waitForWindowWith(R.id.button_call_hangup);
        assertEquals(1, callWindows());
        hangup.performClick();
        assertEquals(0, callWindows());
    }

    @Test
    public void anOutgoingCallRingsWithoutAcceptAndIsHungUp() throws Exception {
        Activity host = host();
        // As UserInfoActivity's audio button: RoomActivity.call with 1.
        RoomActivity.call(host, 1, 4201L);
        start(shadowOf(host).getNextStartedActivity());
        View hangup = waitForWindowWith(R.id.call_hangup_btn);
        assertEquals(View.INVISIBLE, waitForWindowWith(R.id.call_accept_btn).getVisibility());
        hangup.performClick();
        assertFalse(RTCController.isWaitingShow());
        assertEquals(0, callWindows());
    }
}
