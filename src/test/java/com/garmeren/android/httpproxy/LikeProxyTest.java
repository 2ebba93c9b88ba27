/*
 * Tests chat rooms, which are Like records under Event.EVENT_CHAT. room looks up or makes a
 * one-to-one room through an EventProxy command, and the group test creates a room with LikeProxy,
 * joins it from a second account and lists its members. Switching logins between calls decides
 * which account each request acts as.
 */
package com.garmeren.android.httpproxy;

import com.garmeren.android.TestBackend;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class LikeProxyTest extends ProxyTestBase {

    /**
     * Returns the first like in the command's reply, or null when the reply holds none.
     */
    private static Like room(String cmd) throws Exception {
        final TestBackend.Result<Like> reply = new TestBackend.Result<>();
        EventProxy.getInstance().command(Event.EVENT_CHAT, cmd, null, null, new CommandCallback() {
            @Override
            public void callback() {
                reply.set(ret, error, likes.isEmpty() ? null : likes.get(0));
            }
        });
        return reply.get();
    }

    @Test
    public void oneToOneRoomIsFoundOrMadeOnce() throws Exception {
        logInAs("ann@example.com");
        // Account 1002 already shares room 4201 with the logged-in account in the seed, so this
        // finds it rather than making a new one.
        assertEquals(Long.valueOf(4201), room(":?@1002").ID);
        Like made = room(":?@1003");
        assertNotEquals(Long.valueOf(4201), made.ID);
        // Asking again for account 1003 must return the room just made, not a second one.
        assertEquals(made.ID, room(":?@1003").ID);
    }

    @Test
    public void groupRoomIsMadeJoinedAndListsItsMembers() throws Exception {
        logInAs("ann@example.com");
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", "Hikers"));
        // The room type travels as the string "65" here.
        params.add(new NameValue("type", "65"));
        params.add(new NameValue("takentime", System.currentTimeMillis()));
        final TestBackend.Result<Like> made = new TestBackend.Result<>();
        // A null id creates a new room from these params.
        LikeProxy.getInstance().likeApi(Event.EVENT_CHAT, null, params, new LikeCallback() {
            @Override
            public void callback(Like like) {
                made.set(ret, error, like);
            }
        });
        Like group = made.get();
        assertEquals("Hikers", group.Title);

        // Switching the session makes the join below act as account 1002.
        logInAs("ben@example.com");
        final TestBackend.Result<Like> joined = new TestBackend.Result<>();
        LikeProxy.getInstance().getLike(Event.EVENT_CHAT, group.ID, JOIN, true, new LikeCallback() {
            @Override
            public void callback(Like like) {
                joined.set(ret, error, like);
            }
        });
        assertEquals(group.ID, joined.get().ID);

        final TestBackend.Result<List<Comment>> members = new TestBackend.Result<>();
        LikeProxy.getInstance().getMembers(Event.EVENT_CHAT, group.ID, true, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                members.set(ret, error, comments);
            }
        });
        List<Long> accounts = new ArrayList<>();
        for (Comment member : members.get()) {
            accounts.add(member.AccountID);
        }
        // Two members: the creator 1001 and the joiner 1002; the set compare ignores their order.
        assertEquals(2, accounts.size());
        assertEquals(new java.util.HashSet<>(Arrays.asList(1001L, 1002L)), new java.util.HashSet<>(accounts));
    }

    /**
     * A static final constant, so its place after the methods that use it does not matter.
     */
    private static final String JOIN = Entry.COMMAND_JOIN_ROOM;
}
