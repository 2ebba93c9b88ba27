/*
 * Hosts SendCommentsFragment for one place, types and sends a comment, then waits for the list to
 * grow by one and for the input to clear. It then hosts a new instance of the same place and
 * checks that the last row shows that comment with the poster's name. The row count is taken
 * before sending, so the test does not depend on how many comments the place already has.
 */
package com.garmeren.android.fragments;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;

/**
 * The comment pane of a place (SplitChannelFragment's lower pane): a comment typed and sent is
 * shown, and the place's pane shows it again when opened anew.
 */
@RunWith(RobolectricTestRunner.class)
public class SendCommentsFragmentTest {
    /**
     * The place both fragment instances are opened on.
     */
    private static final long PLACES = 3006L;
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = TestBackend.start();
        FragmentHost.logInAs("ann@example.com");
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void sendsACommentOnThePlace() throws Exception {
        final FragmentHost.HostActivity activity = FragmentHost.host(SendCommentsFragment.newInstance(PLACES, 0));
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.comment_list);
        final int before = list.getAdapter().getItemCount();

        ((EditText) activity.findViewById(R.id.comment_edit)).setText("Nice spot for lunch");
        activity.findViewById(R.id.comment_send).performClick();
        // Sending completes asynchronously, so the test polls for the extra row.
        FragmentHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == before + 1;
            }
        });
        assertEquals("", ((EditText) activity.findViewById(R.id.comment_edit)).getText().toString());

        // A new instance loads the comments again, so this checks that the backend kept the
        // comment and not only that the first list added it locally.
        final FragmentHost.HostActivity again = FragmentHost.host(SendCommentsFragment.newInstance(PLACES, 0));
        final RecyclerView shown = (RecyclerView) again.findViewById(R.id.comment_list);
        FragmentHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.getAdapter().getItemCount() == before + 1;
            }
        });
        // A measure and layout at 480 by 800 creates the child views; findViewByPosition returns
        // null for any position that has not been laid out.
        shown.measure(0, 0);
        shown.layout(0, 0, 480, 800);
        // The old count is the index of the new row; with 3 earlier comments, the new one sits at
        // position 3.
        TextView last = (TextView) shown.getLayoutManager().findViewByPosition(before).findViewById(R.id.comment_text);
        TextView name = (TextView) shown.getLayoutManager().findViewByPosition(before).findViewById(R.id.comment_name);
        assertEquals("Nice spot for lunch", last.getText().toString());
        assertEquals("Ann Lee", name.getText().toString());
    }
}
