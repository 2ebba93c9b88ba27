/*
 * Checks two SAT views against TestBackend data, signed in before each test. The first is a user's
 * study status, opened from an event. The second is a channel timeline's expert rows, as seen by
 * the channel's owner and by another user. Study data is created first through answer(), which
 * sends comments on a posted practice chat. The status screen is then driven through its two popup
 * pickers with pick(). Moderator actions are checked on the backend afterwards: remarks() for the
 * comments on a chat, list() for the channel's chats.
 */
package com.garmeren.module.sat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.garmeren.android.R;
import com.garmeren.android.ScreenTestBase;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.CommentCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.garmeren.android.fragments.FragmentHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** SAT: a user's study status (ContainerActivity 19) and the moderator's expert rows (MainListAdapter type 96). */
@RunWith(RobolectricTestRunner.class)
public class SatStatusAndExpertTest extends ScreenTestBase {
    private Activity caller;

    @Before
    public void signIn() throws Exception {
        logInAs("ann@example.com");
        caller = caller();
    }

    /**
     * Sends one answer as a comment on chatId in channel 1679757, with the section as photoid and
     * the 1 or 0 result as referenceid.
     */
    private static void answer(long chatId, int section, int correct) throws Exception {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("message", "today"));
        params.add(new NameValue("photoid", section));
        params.add(new NameValue("referenceid", correct));
        final TestBackend.Result<Comment> sent = new TestBackend.Result<>();
        CommentProxy.getInstance().sendComment(1679757L, chatId, 6, 76, params, new CommentCallback() {
            @Override
            public void callback(Comment comment) {
                sent.set(ret, error, comment);
            }
        });
        assertNotNull(sent.get());
    }

    /**
     * Clicks the popup entry whose tag is the given text; the assertion message names the tag when
     * no such entry exists.
     */
    private static void pick(String tag) {
        ViewGroup items = (ViewGroup) inWindows(R.id.popup_items);
        View item = items.findViewWithTag(tag);
        assertNotNull(tag, item);
        item.performClick();
    }

    private static int progress(Activity a, int id) {
        return ((ProgressBar) a.findViewById(id)).getProgress();
    }

    /** Today's answers within 7/30/90 days (the 2024 one never), all sections or one. */
    @Test
    public void userStatusByDaysAndSection() throws Exception {
        // The question is posted in channel 1679757, the same channel answer() writes to.
        Chat question = post(1679757L, "type", 76, "title", "Practice 1");
        // One answer in section 1 with result 1 and one in section 2 with result 0: two rows and 1
        // of 2 correct, which is the 50 waited for below.
        answer(question.ID, 1, 1);
        answer(question.ID, 2, 0);
        final TestBackend.Result<Event> got = new TestBackend.Result<>();
        EventProxy.getInstance().getEvent(3060L, new EventCallback() {
            @Override
            public void callback(Event event) {
                got.set(ret, error, event);
            }
        });
        ActivityHelper.goEvent(caller, got.get());
        final Activity status = started(caller, ContainerActivity.class);
        assertEquals(19, status.getIntent().getIntExtra("flag", -1));
        final RecyclerView rows = status.findViewById(R.id.recycle_activities);
        waitFor(() -> rows.getAdapter().getItemCount() == 2 && progress(status, R.id.progress_bar_view_2) == 50);
        // 100 / 7 is integer division and gives 14; the 90-day check below expects 100 / 90, which
        // is 1.
        assertEquals(100 / 7, progress(status, R.id.progress_bar_view));

        status.findViewById(R.id.btn_days).performClick();
        pick("90");
        // The days button's label must follow the pick at once, while the progress value is waited
        // for.
        assertEquals("Last 90 days", text(status, R.id.btn_days));
        waitFor(() -> progress(status, R.id.progress_bar_view) == 100 / 90);

        status.findViewById(R.id.btn_index).performClick();
        // Picking Reading leaves one row, and progress_bar_view_2 reaching 100 means that row
        // holds the answer whose result was 1.
        pick("Reading");
        assertEquals(1, rows.getAdapter().getItemCount());
        waitFor(() -> progress(status, R.id.progress_bar_view_2) == 100);
        assertEquals(View.GONE, status.findViewById(R.id.tv_nohave).getVisibility());
    }

    /**
     * Fetches the comments on chatId in channel 3062 and returns them once the callback has filled
     * the Result.
     */
    private static List<Comment> remarks(long chatId) throws Exception {
        final TestBackend.Result<List<Comment>> got = new TestBackend.Result<>();
        CommentProxy.getInstance().getList(3062L, chatId, 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                got.set(ret, error, comments);
            }
        });
        return got.get();
    }

    /** The channel's owner (its JFY moderator) approves a pending expert, then rejects (deletes) it. */
    @Test
    public void moderatorApprovesAndRejectsAnExpert() throws Exception {
        EventTimelineActivity.goActivity(caller, 3062L);
        final Activity channel = started(caller, EventTimelineActivity.class);
        // The null check comes first because img_ok is not in the layout until the expert row is
        // shown.
        waitFor(() -> channel.findViewById(R.id.img_ok) != null && channel.findViewById(R.id.img_ok).getVisibility() == View.VISIBLE);
        assertEquals("Price：30", text(channel, R.id.tv_expert_price));
        assertEquals(View.VISIBLE, channel.findViewById(R.id.img_no).getVisibility());
        // The owner sees approve and reject but not the pending mark.
        assertEquals(View.GONE, channel.findViewById(R.id.img_mark).getVisibility());

        // Approving must leave exactly one comment, "Like it.", on chat 4062.
        channel.findViewById(R.id.img_ok).performClick();
        waitFor(() -> remarks(4062L).size() == 1);
        assertEquals("Like it.", remarks(4062L).get(0).Message);

        // Rejecting deletes the entry, leaving channel 3062 with no chats.
        channel.findViewById(R.id.img_no).performClick();
        waitFor(() -> list(3062L).chats.isEmpty());
    }

    /** Anyone else sees a pending expert only marked as awaiting the audit. */
    @Test
    public void othersSeeAPendingExpertMarked() throws Exception {
        // Switches user after signIn has run; caller remains the activity created then.
        logInAs("cy@example.com");
        EventTimelineActivity.goActivity(caller, 3062L);
        final Activity channel = started(caller, EventTimelineActivity.class);
        waitFor(() -> channel.findViewById(R.id.img_mark) != null && channel.findViewById(R.id.img_mark).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, channel.findViewById(R.id.img_ok).getVisibility());
        // Tapping the mark must open a dialog, and the assertion checks that it is showing.
        channel.findViewById(R.id.img_mark).performClick();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }
}
