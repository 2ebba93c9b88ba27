/*
 * Tests EventProxy reads against the test backend: fetching one event, listing a channel with the
 * ":" command, paging through a list and an unknown id. command wraps the asynchronous call and
 * hands back the callback itself, whose events, chats and likes lists hold the parsed reply. The
 * tests use getAll to check how those three lists combine.
 */
package com.garmeren.android.httpproxy;

import com.garmeren.android.TestBackend;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventProxyTest extends ProxyTestBase {

    /**
     * Returns the whole Result, whose value is the callback object, so callers reach both ret and
     * error and the parsed lists.
     */
    private static TestBackend.Result<CommandCallback> command(Long id, String cmd, Integer page, Integer count) throws Exception {
        final TestBackend.Result<CommandCallback> reply = new TestBackend.Result<>();
        EventProxy.getInstance().command(id, cmd, null, null, page, count, true, new CommandCallback() {
            @Override
            public void callback() {
                // Passing this stores the callback, which holds the lists filled from the reply.
                reply.set(ret, error, this);
            }
        });
        reply.get();
        return reply;
    }

    @Test
    public void listAChannel() throws Exception {
        final TestBackend.Result<Event> channel = new TestBackend.Result<>();
        EventProxy.getInstance().getEvent(3001L, new EventCallback() {
            @Override
            public void callback(Event event) {
                channel.set(ret, error, event);
            }
        });
        assertEquals("Home", channel.get().DeviceName);
        // getEvent also leaves the event in the proxy's cache, which getEventInCache reads without
        // a request.
        assertNotNull(EventProxy.getInstance().getEventInCache(3001L));

        CommandCallback list = command(3001L, ":", null, null).value;
        List<Long> ids = new ArrayList<>();
        for (Chat chat : list.chats) {
            ids.add(chat.ID);
        }
        assertTrue(ids.containsAll(java.util.Arrays.asList(4001L, 4002L)));
        // getAll joins the three lists, so its size is the sum of theirs.
        assertEquals(list.events.size() + list.chats.size() + list.likes.size(), list.getAll().size());

        CommandCallback channels = command(1469432L, ":", null, null).value;
        assertTrue(channels.events.size() >= 10);
        int before = channels.getAll().size();
        channels.events.add(new Event());
        // Adding to events after the call still changes getAll, so getAll is built from the live
        // lists on each call rather than kept as a copy.
        assertEquals(before + 1, channels.getAll().size());
    }

    @Test
    public void pageAndCountWalkThroughTheList() throws Exception {
        List<Entry> all = command(1469432L, ":", null, null).value.getAll();
        CommandCallback first = command(1469432L, ":", 1, 4).value;
        // page is a 1-based start position, not a page number: page 1 with count 4 gives entries 0
        // to 3, and page 5 with count 4 starts at entry 4, as the assertion on all.get(4) shows.
        CommandCallback second = command(1469432L, ":", 5, 4).value;
        assertEquals(4, first.getAll().size());
        assertEquals(4, second.getAll().size());
        assertEquals(all.get(0).getId(), first.getAll().get(0).getId());
        assertEquals(all.get(4).getId(), second.getAll().get(0).getId());
    }

    @Test
    public void anUnknownEventAnswersError99() throws Exception {
        final TestBackend.Result<Event> reply = new TestBackend.Result<>();
        EventProxy.getInstance().getEvent(999999L, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                reply.set(ret, error, event);
            }
        });
        reply.get();
        // An unknown event does not fail the call; the callback reports ret 0 with error "99".
        assertEquals(0, reply.ret);
        assertEquals("99", reply.error);
    }
}
