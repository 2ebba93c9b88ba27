package com.garmeren.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's profile, opened as UserInfoActivity.goActivity does, and its bottom bar of contact actions. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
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

    static void logInAs(String email) throws Exception {
        final TestBackend.Result<Event> login = new TestBackend.Result<>();
        UserProxy.getInstance().login(email, "secret", new EventCallback() {
            @Override
            public void callback(Event event) {
                login.set(ret, error, event);
            }
        });
        login.get();
        assertEquals(1, login.ret);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private UserInfoActivity open(long accountId) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UserInfoActivity.goActivity(host, accountId, true);
        Intent started = shadowOf(host).getNextStartedActivity();
        final UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class, started).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) screen.findViewById(R.id.user_name_view)).getText().length() > 0;
            }
        });
        return screen;
    }

    private static Button followButton(Activity screen) {
        return (Button) screen.findViewById(R.id.follow_button);
    }

    @Test
    public void showsTheProfileThenFollowsAndUnfollows() throws Exception {
        final UserInfoActivity screen = open(1002L);
        assertEquals("Ben Kim", ((TextView) screen.findViewById(R.id.user_name_view)).getText().toString());
        assertEquals("Developer and quiz host.", ((TextView) screen.findViewById(R.id.description_view)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.action_bottom_bar).getVisibility());
        // verifyId 3010 in the bundled config shows the name card button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.card_button).getVisibility());

        assertEquals("Follow", followButton(screen).getText().toString());
        followButton(screen).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Unfollow".equals(followButton(screen).getText().toString());
            }
        });
        assertEquals(Integer.valueOf(2), profileOnServer(1002L).m_ConfirmFlag);

        followButton(screen).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Follow".equals(followButton(screen).getText().toString());
            }
        });
        assertEquals(Integer.valueOf(0), profileOnServer(1002L).m_ConfirmFlag);
    }

    private static Event profileOnServer(long accountId) throws Exception {
        final TestBackend.Result<Event> reply = new TestBackend.Result<>();
        UserProxy.getInstance().getProfile(accountId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                reply.set(ret, error, event);
            }
        });
        return reply.get();
    }

    @Test
    public void ownProfileHidesTheContactBarAndFollow() throws Exception {
        UserInfoActivity screen = open(1001L);
        assertEquals(View.GONE, screen.findViewById(R.id.action_bottom_bar).getVisibility());
        assertEquals(View.GONE, followButton(screen).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_button).getVisibility());
    }

    @Test
    public void chatOpensTheOneToOneRoom() throws Exception {
        final UserInfoActivity screen = open(1002L);
        screen.findViewById(R.id.chat_button).performClick();
        final Intent[] room = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                room[0] = shadowOf(screen).getNextStartedActivity();
                return room[0] != null;
            }
        });
        assertEquals(RoomActivity.class.getName(), room[0].getComponent().getClassName());
        assertEquals(4201L, room[0].getLongExtra("roomid", 0));
        assertEquals(1037556L, room[0].getLongExtra("channelid", 0));
    }

    @Test
    public void withInviteFriendAStrangerGetsAFriendRequestInsteadOfAChat() throws Exception {
        AppConfiguration.get().InviteFriend = 1;
        final UserInfoActivity screen = open(1002L);
        screen.findViewById(R.id.chat_button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.getString(R.string.buddy_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(!dialog.isShowing());

        // Ben finds the request among the friend requests.
        logInAs("ben@example.com");
        final TestBackend.Result<List<Chat>> requests = new TestBackend.Result<>();
        EventProxy.getInstance().command(1801946L, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                requests.set(ret, error, chats);
            }
        });
        List<Chat> chats = requests.get();
        assertEquals(1, chats.size());
        assertEquals(62, chats.get(0).Type.intValue());
        assertEquals(1001L, chats.get(0).AccountID.longValue());
    }
}
