/*
 * Drives ChatProxy against the test backend, turning each asynchronous callback into a value
 * through TestBackend.Result. save creates or updates a chat with chatApi and requires ret 1, and
 * read fetches one chat by id. One test posts a chat, updates one field and reads it back; the
 * other casts a quiz vote and compares counters before and after.
 */
package com.garmeren.android.httpproxy;

import com.garmeren.android.TestBackend;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatProxyTest extends ProxyTestBase {

    /**
     * An event id with a null chat id creates a chat under that event; a null event id with a chat
     * id updates that chat, as the first test uses it.
     */
    private static Chat save(Long eventId, Long chatId, List<NameValue> params) throws Exception {
        final TestBackend.Result<Chat> reply = new TestBackend.Result<>();
        ChatProxy.getInstance().chatApi(eventId, chatId, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                // ret and error are read from the callback when it fires and stored with the chat.
                reply.set(ret, error, chat);
            }
        });
        Chat chat = reply.get();
        // Read after get returns, so the stored ret belongs to this call.
        assertEquals(1, reply.ret);
        return chat;
    }

    private static Chat read(Long chatId) throws Exception {
        final TestBackend.Result<Chat> reply = new TestBackend.Result<>();
        ChatProxy.getInstance().getChat(chatId, true, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                reply.set(ret, error, chat);
            }
        });
        return reply.get();
    }

    @Test
    public void postAChatUpdateItAndReadItBack() throws Exception {
        logInAs("ann@example.com");
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", 1));
        params.add(new NameValue("title", "Lunch"));
        params.add(new NameValue("message", "At noon"));
        Chat posted = save(3001L, null, params);
        assertTrue(posted.ID > 0);
        // The new chat is owned by the account that just logged in, 1001.
        assertEquals(Long.valueOf(1001), posted.AccountID);

        List<NameValue> update = NameValue.list();
        update.add(new NameValue("pageurl", "http://localhost/lunch.m3u8"));
        // The update sends only pageurl; the read-back below still finds title and message, so
        // fields left out of an update are kept.
        save(null, posted.ID, update);

        Chat back = read(posted.ID);
        assertEquals("Lunch", back.Title);
        assertEquals("At noon", back.Message);
        assertEquals("http://localhost/lunch.m3u8", back.PageUrl);
        // FollowingID holds the event 3001 that the chat was first saved under.
        assertEquals(Long.valueOf(3001), back.FollowingID);
    }

    @Test
    public void aQuizVoteCountsTheChosenOption() throws Exception {
        logInAs("ben@example.com");
        // Reads the seeded quiz first to get its counters before the vote.
        Chat quiz = read(4003L);
        List<NameValue> vote = NameValue.list();
        vote.add(new NameValue("pf", "3"));
        vote.add(new NameValue("type", 50));
        // The vote goes to the quiz's own event and id, with type 50 and the chosen option in pf.
        Chat voted = save(quiz.FollowingID, quiz.ID, vote);
        assertEquals(quiz.ID, voted.ID);
        // Only LiveCount rises, by exactly one; VoteNumber and ShareCount must stay as they were.
        assertEquals(quiz.LiveCount + 1, voted.LiveCount.intValue());
        assertEquals(quiz.VoteNumber, voted.VoteNumber);
        assertEquals(quiz.ShareCount, voted.ShareCount);
    }
}
