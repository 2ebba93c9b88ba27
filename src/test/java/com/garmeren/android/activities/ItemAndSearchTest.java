/*
 * Tests the item screen and the channel search screen under Robolectric against a backend server
 * that is started before each test and stopped after it. Each test opens a screen through that
 * screen's static entry point, using a host activity. It then takes the activity that was started
 * and polls with waitFor until the asynchronous loads have filled the adapters. The item tests
 * check the shown chat, its comments, and that a posted comment is still there after reopening.
 * The search tests check that typed and spoken queries narrow one channel's entries and that a hit
 * opens a player.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.model.Entry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubserver.BackendServer;

import static com.garmeren.android.fragments.FragmentHost.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** One item of a channel with its comments, and a search through the channel's entries. */
@RunWith(RobolectricTestRunner.class)
public class ItemAndSearchTest {
    /**
     * Created in setUp and stopped in tearDown, so each test gets its own server run.
     */
    private BackendServer server;
    private FragmentActivity caller;

    @Before
    public void setUp() throws Exception {
        // The server starts first, then the login runs, then the host activity is built. Every
        // test opens its screens from that host activity.
        server = TestBackend.start();
        logInAs("ben@example.com");
        caller = caller();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A timeline holder's tap: the chat, its comment, and a new comment added below and stored. */
    @Test
    public void itemShowsTheChatAndTakesAComment() throws Exception {
        // A single id opens the chat directly. The next line builds the activity that this call
        // asked the caller to start.
        ItemActivity.goActivity(caller, 4001L);
        Activity item = started(caller, ItemActivity.class);
        ListAdapter comments = ((ListView) item.findViewById(R.id.item_comment_list)).getAdapter();
        // Comments arrive asynchronously. The test polls until the one stored comment is listed
        // before it reads any view.
        waitFor(() -> comments.getCount() == 1);
        assertEquals("Welcome", text(item, R.id.item_title));
        assertEquals("Ben Kim", text(item, R.id.item_name));
        assertEquals("Welcome to Garmeren! Say hello below.", text(item, R.id.item_message));
        assertEquals("Ann Lee: Thanks, glad to be here.", comments.getItem(0));

        // With an empty box, a send posts nothing and only shows the empty-comment toast.
        item.findViewById(R.id.item_comment_send).performClick();
        assertEquals(item.getString(R.string.item_comment_empty), ShadowToast.getTextOfLatestToast());
        EditText edit = (EditText) item.findViewById(R.id.item_comment_edit);
        edit.setText("Hello all");
        item.findViewById(R.id.item_comment_send).performClick();
        // The new comment becomes the second row, prefixed with the sender's display name, and the
        // box is then emptied.
        waitFor(() -> comments.getCount() == 2);
        assertEquals("Ben Kim: Hello all", comments.getItem(1));
        assertEquals("", edit.getText().toString());

        // Reopening the same chat and finding two rows shows that the comment was stored on the
        // backend, not only added to the first screen's adapter.
        ItemActivity.goActivity(caller, 4001L);
        ListAdapter again = ((ListView) started(caller, ItemActivity.class).findViewById(R.id.item_comment_list)).getAdapter();
        waitFor(() -> again.getCount() == 2);
    }

    /** Reached through a linking chat (CategoryView): the item with the linking chat's comments. */
    @Test
    public void itemThroughALinkShowsTheLinksComments() throws Exception {
        // Three ids reach the item through another chat. The title differs from the direct case,
        // while the list still holds the one existing comment.
        ItemActivity.goActivity(caller, 3001L, 4002L, 4001L);
        Activity item = started(caller, ItemActivity.class);
        ListAdapter comments = ((ListView) item.findViewById(R.id.item_comment_list)).getAdapter();
        waitFor(() -> comments.getCount() == 1);
        assertEquals("Weekend hike", text(item, R.id.item_title));
        assertEquals("Ann Lee: Thanks, glad to be here.", comments.getItem(0));
    }

    /** The section's search button: the channel's entries filtered by every word typed; a hit opens. */
    @Test
    public void searchFiltersTheChannelsEntries() throws Exception {
        // The channel's chats are copied into a new list. The second string is the hint, as the
        // assertion below confirms.
        SearchActivity.search(caller, "Search", "Find a post", 3001L, new ArrayList<Entry>(list(3001L).chats));
        Activity search = started(caller, SearchActivity.class);
        EditText query = (EditText) search.findViewById(R.id.search_query);
        ListView found = (ListView) search.findViewById(R.id.search_result_list);
        assertEquals("Find a post", query.getHint().toString());
        // With an empty query every entry is listed, here two.
        assertEquals(2, found.getAdapter().getCount());

        // Both words occur in the welcome chat's text, so only that entry stays. The list narrows
        // as the text changes, with no submit.
        query.setText("say welcome");
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Welcome", found.getAdapter().getItem(0));
        query.setText("hike");
        assertEquals("Weekend hike", found.getAdapter().getItem(0));

        // A tap on the first hit is checked through the next intent the search activity started.
        found.performItemClick(null, 0, 0);
        assertEquals(HLSPlayerActivity.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    /** The section's voice search: the recognizer's first result becomes the query. */
    @Test
    public void spokenQueryFiltersTheEntries() throws Exception {
        // The speech entry point, given a null hint, starts the recognizer itself. The test
        // intercepts that request instead of running real recognition.
        SearchActivity.speech(caller, "Search", null, 3001L, new ArrayList<Entry>(list(3001L).chats));
        Activity search = started(caller, SearchActivity.class);
        ShadowActivity.IntentForResult asked = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        ArrayList<String> heard = new ArrayList<>();
        heard.add("weekend");
        // Returning a one-element result list: its first string fills the query box and filters
        // just as typing does.
        shadowOf(search).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("weekend", text(search, R.id.search_query));
        ListView found = (ListView) search.findViewById(R.id.search_result_list);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Weekend hike", found.getAdapter().getItem(0));
    }
}
