/*
 * Loads the feed of section 3089 through PageItemFragmentHelper and FragmentHost. It then checks
 * that node and endpoint comments get their own row holders and that the rows react to taps. A tap
 * on the node row unfolds its endpoint list, and a tap on an endpoint reports the outcome of its
 * request in an AlertDialog. A second tap on the node folds the list away.
 */
package com.garmeren.android.fragments;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

import static com.garmeren.android.fragments.FragmentHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A section whose commentSource lists CCDN nodes and their endpoints as its feed. */
@RunWith(RobolectricTestRunner.class)
public class CommentFeedTest {
    /**
     * Stub backend started for each test and stopped in tearDown.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        FragmentHost.logInAs("ann@example.com");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Dialog dialogAfter(final Dialog before) throws Exception {
        // Waits for an AlertDialog other than before; comparing against the earlier dialog keeps
        // an old result from being taken for the new one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void nodeAndPointRowsLoadAndATapChecksTheNode() throws Exception {
        Event section = SplitChannelFragmentTest.event(3089);
        Fragment page = new PageItemFragmentHelper(null, section, 0, ":", section, null).getPagerItemFragmentHelper();
        FragmentHost.host(page);
        final RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.list_view);
        // Waits until at least three rows are present and the first is a Comment, so the feed has
        // loaded before the holders are inspected.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3
                && ((MainListAdapter) list.getAdapter()).getItem(0) instanceof Comment);

        // Each comment row gets the holder of its kind; the node is the one titled "Node west".
        MainListAdapter rows = (MainListAdapter) list.getAdapter();
        List<String> holders = new ArrayList<>();
        int node = -1;
        for (int i = 0; i < rows.getItemCount(); i++) {
            // Rows that are not comments are skipped, so only comment holders are counted.
            if (!(rows.getItem(i) instanceof Comment)) continue;
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            holders.add(holder.getClass().getSimpleName());
            // The comment with ID 4180 is the node row.
            if (((Comment) rows.getItem(i)).ID == 4180L) node = i;
        }
        // Among the comment rows there is exactly one node holder and there are two point holders.
        assertEquals(1, holders.stream().filter("CcdnNodeHolder"::equals).count());
        assertEquals(2, holders.stream().filter("CcdnPointHolder"::equals).count());

        // A tap on the node opens its endpoint list.
        View nodeRow = list.findViewHolderForAdapterPosition(node).itemView;
        assertEquals("Node west", text(nodeRow, R.id.title_view));
        nodeRow.performClick();
        // The endpoint layout shows at once, but its rows arrive later, hence the wait for two.
        final ViewGroup endpoints = (ViewGroup) nodeRow.findViewById(R.id.endpoint_layout);
        assertEquals(View.VISIBLE, endpoints.getVisibility());
        waitFor(() -> endpoints.getChildCount() == 2);
        View ping = null;
        View down = null;
        for (int i = 0; i < endpoints.getChildCount(); i++) {
            View row = endpoints.getChildAt(i);
            if (text(row, R.id.information_view).equals("Ping endpoint")) ping = row;
            if (text(row, R.id.information_view).equals("Down endpoint")) down = row;
        }

        // A tap on an endpoint calls its URL (less the extension) and tells how it went.
        ping.performClick();
        // The earlier dialog is read just after the tap, so the wait is for a dialog shown after
        // that.
        Dialog success = dialogAfter(ShadowDialog.getLatestDialog());
        // The success dialog shows the reply body, which here contains "ret":1.
        assertTrue(text(success.getWindow().getDecorView(), android.R.id.message).contains("\"ret\":1"));
        success.dismiss();
        down.performClick();
        // Waits for a dialog other than the dismissed success dialog.
        Dialog failed = dialogAfter(success);
        assertEquals("Can't reach to CCDN Node", text(failed.getWindow().getDecorView(), android.R.id.message));

        // Tapping the node again folds the list away.
        nodeRow.performClick();
        assertEquals(View.GONE, endpoints.getVisibility());
    }
}
