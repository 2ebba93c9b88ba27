/*
 * Exercises CommentProxy against the test backend: sending a comment to a chat, listing comments
 * per chat, and deleting one. commentIds turns a list call into plain ids so the test can check
 * membership before and after the delete. Every call is made inside event 3001 with the account
 * logged in at the start.
 */
package com.garmeren.android.httpproxy;

import com.garmeren.android.TestBackend;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Comment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommentProxyTest extends ProxyTestBase {

    /**
     * Lists the comments of one chat in event 3001 and keeps only their ids, in the order the
     * server returns them.
     */
    private static List<Long> commentIds(Long chatId) throws Exception {
        final TestBackend.Result<List<Comment>> reply = new TestBackend.Result<>();
        // The 6 matches the type passed to sendComment below, so the new comment falls inside this
        // list.
        CommentProxy.getInstance().getList(3001L, chatId, 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                reply.set(ret, error, comments);
            }
        });
        List<Long> ids = new ArrayList<>();
        for (Comment comment : reply.get()) {
            ids.add(comment.ID);
        }
        return ids;
    }

    @Test
    public void commentListAndDelete() throws Exception {
        logInAs("ann@example.com");
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", "See you there"));
        final TestBackend.Result<Comment> sent = new TestBackend.Result<>();
        CommentProxy.getInstance().sendComment(3001L, 4002L, 6, 48, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                sent.set(ret, error, comment);
            }
        });
        Comment comment = sent.get();
        assertEquals("See you there", comment.Message);
        assertEquals(Long.valueOf(4002), comment.TargetID);
        // The seeded comment 4102 and the new one both sit under chat 4002.
        assertTrue(commentIds(4002L).containsAll(java.util.Arrays.asList(4102L, comment.ID)));
        // Checks that lists are filtered per chat: the new comment must not show up under chat
        // 4001.
        assertFalse(commentIds(4001L).contains(comment.ID));

        final TestBackend.Result<Void> deleted = new TestBackend.Result<>();
        CommentProxy.getInstance().deleteComment(3001L, comment.ID, new BaseCallback() {
            @Override
            public void callback() {
                deleted.set(ret, error, null);
            }
        });
        // Waits for the delete reply before reading its ret.
        deleted.get();
        assertEquals(1, deleted.ret);
        // Listing again after the delete proves the comment is gone on the server, not just
        // reported as deleted.
        assertFalse(commentIds(4002L).contains(comment.ID));
    }
}
