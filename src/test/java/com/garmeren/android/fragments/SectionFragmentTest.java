/*
 * Drives the channel feed page under Robolectric against a backend started for each test, and
 * checks which row holders it builds, pull-to-refresh, paging on scroll, the error layout, the
 * header blocks, tag, search and chip filtering, the alphabet index, and where taps lead. Most
 * tests call open, which fetches the section Event through EventProxy, lets PageItemFragmentHelper
 * choose the page, asserts that the page is a SectionFragment and attaches it with
 * FragmentHost.host. The helpers below then read rows from the adapter of the page's RecyclerView.
 * Rows arrive asynchronously, so tests poll with waitFor instead of asserting at once. setUp logs
 * in before any page exists, and tearDown removes the page before it stops the server.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.AutoPlayActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.module.sat.SatActivity;
import com.garmeren.android.activities.LoginActivity;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Entry;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.ExtraObject;
import com.garmeren.android.model.Like;
import com.garmeren.android.view.IndexSliderBar;
import com.garmeren.android.widget.BaseViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

import static com.garmeren.android.fragments.FragmentHost.idle;
import static com.garmeren.android.fragments.FragmentHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A channel feed as a channel's tab page shows it (the page PageItemFragmentHelper picks). */
@RunWith(RobolectricTestRunner.class)
public class SectionFragmentTest {
    /**
     * Started before each test and stopped after it.
     */
    private BackendServer server;
    /**
     * Set together with page, either by open or directly by a test; tearDown skips the removal
     * while it is still null.
     */
    private FragmentHost.HostActivity host;
    private Fragment page;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        // Runs before any page is built, so every request the feed makes goes out as this
        // signed-in account.
        FragmentHost.logInAs("ann@example.com");
    }

    @After
    public void tearDown() {
        // Gone from the screen, the feed leaves the app-wide bus as it does in the app.
        if (host != null) host.getSupportFragmentManager().beginTransaction().remove(page).commitNowAllowingStateLoss();
        // Stopped only after the page has been removed, so the feed is detached before its backend
        // goes away.
        server.stop();
    }

    /**
     * Turns the callback API into a direct call: the callback passes its inherited ret and error
     * along with the event into a TestBackend.Result, and get hands back what was stored.
     */
    private static Event event(long id) throws Exception {
        final TestBackend.Result<Event> reply = new TestBackend.Result<>();
        EventProxy.getInstance().getEvent(id, new EventCallback() {
            @Override
            public void callback(Event event) {
                reply.set(ret, error, event);
            }
        });
        return reply.get();
    }

    private void open(long id) throws Exception {
        Event section = event(id);
        // The same Event serves as both the section and the channel's current event, with null for
        // the other arguments, so the helper decides from that section's settings alone.
        page = new PageItemFragmentHelper(null, section, 0, ":", section, null).getPagerItemFragmentHelper();
        // Fails early when a section's settings lead the helper to some other page type, since
        // every helper below assumes a SectionFragment's views.
        assertTrue(page instanceof SectionFragment);
        host = FragmentHost.host(page);
    }

    /**
     * Looked up on every call rather than cached; RecyclerView.getAdapter stays null until the
     * page sets one, so adapter() can return null and the waits check it first.
     */
    private RecyclerView list() {
        return (RecyclerView) page.getView().findViewById(R.id.list_view);
    }

    private MainListAdapter adapter() {
        return (MainListAdapter) list().getAdapter();
    }

    /**
     * Counts only Chat rows. Header blocks and Event rows do not count, so with two chats and one
     * event row, waitForRows(2) is satisfied.
     */
    private void waitForRows(final int chats) throws Exception {
        waitFor(() -> adapter() != null && count(Chat.class) == chats);
    }

    /**
     * Uses isInstance, so subclasses of the given type are counted as well.
     */
    private int count(Class<?> type) {
        int n = 0;
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (type.isInstance(adapter().getItem(i))) n++;
        }
        return n;
    }

    /** The holder the list makes for row i, bound to it. */
    private BaseViewHolder bound(int i) {
        // Creates and binds a holder outside of layout, so a test can inspect its class and click
        // its views even when that row is not on screen.
        BaseViewHolder holder = adapter().createViewHolder(list(), adapter().getItemViewType(i));
        adapter().bindViewHolder(holder, i);
        return holder;
    }

    /** The holders of the entry rows (header blocks sit in their own views), by class name. */
    private List<String> holders() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            // Skips ExtraObject rows, whose content comes from the adapter's header objects rather
            // than from a holder.
            if (!(adapter().getItem(i) instanceof ExtraObject)) names.add(bound(i).getClass().getSimpleName());
        }
        return names;
    }

    private String footText() {
        // The footer's text reports the paging state, which the paging test reads to detect that
        // the last page is empty.
        return ((TextView) adapter().footObject.contentView.findViewById(R.id.foot_text)).getText().toString();
    }

    @Test
    public void feedListsEntriesWithTheirHolders() throws Exception {
        open(3030);
        // The event row is awaited on its own, because the two chats showing does not ensure that
        // it has arrived too.
        waitForRows(2);
        waitFor(() -> count(Event.class) == 1);
        List<String> holders = holders();
        assertTrue(holders.toString(), holders.contains("ChatNormalHolder"));   // chat 4007, Type 1
        assertTrue(holders.toString(), holders.contains("AmaContentTile"));     // chat 4008, Type 16
        assertTrue(holders.toString(), holders.contains("EventViewHolder"));    // briefcase row 3032
    }

    @Test
    public void pullRefreshShowsNewEntries() throws Exception {
        open(3001);
        waitForRows(2);
        // Posted after the first load has settled, so only a refresh can bring it onto the list.
        FragmentHost.post(3001, "type", 1, "title", "Fresh post");
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) page.getView().findViewById(R.id.refresh_pull_down_view);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection and calling onRefresh starts a refresh without a drag gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The two chats that were already there plus the new post.
        waitForRows(3);
        // The new post is expected to come before the older chats in row order.
        assertEquals("Fresh post", ((Chat) firstChat()).Title);
    }

    /**
     * Returns null when the list holds no chat rows.
     */
    private Entry firstChat() {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (adapter().getItem(i) instanceof Chat) return adapter().getItem(i);
        }
        return null;
    }

    /** Scrolls down, as a finger would, until the list holds that many chats. */
    private void scrollUntil(int chats) throws Exception {
        // Each poll scrolls a further 2000 px and stops only at the exact count, so overshooting
        // the target keeps the wait going.
        waitFor(() -> {
            list().scrollBy(0, 2000);
            return count(Chat.class) == chats;
        });
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // 21 new posts plus the two chats section 3001 already holds make 23. The first load stops
        // at 20, so the other 3 must arrive with the next page.
        for (int i = 0; i < 21; i++) {
            FragmentHost.post(3001, "type", 1, "title", "Post " + i);
        }
        open(3001);
        waitForRows(20);
        scrollUntil(23);
        // On at the end, the next page comes back empty: the footer says so.
        waitFor(() -> {
            list().scrollBy(0, 2000);
            return footText().equals(host.getString(R.string.feed_foot_end));
        });
        // The empty last page added no rows, so the count stays at 23.
        assertEquals(23, count(Chat.class));
    }

    @Test
    public void unknownSectionShowsTheErrorLayoutWhoseButtonLogsOut() throws Exception {
        // Built directly from an id with no section behind it, so no Event is fetched and the
        // helper is not involved.
        page = SectionFragment.getInstance(987654L, null, ":");
        host = FragmentHost.host(page);
        final View error = page.getView().findViewById(R.id.error_layout);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // While the error layout is showing, the pull-to-refresh list is hidden.
        assertEquals(View.GONE, page.getView().findViewById(R.id.refresh_pull_down_view).getVisibility());
        page.getView().findViewById(R.id.error_btn).performClick();
        // Runs the work the click posted on the main looper, so that its logout and navigation
        // take effect before the asserts.
        idle();
        assertNull(AppConfiguration.get().GID);
        // The button clears the login GID, starts LoginActivity and finishes the host, all from a
        // single click.
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.isFinishing());
    }

    @Test
    public void headerBlocksFollowTheSectionSettings() throws Exception {
        open(3030);
        // Each header block and the briefcase row fill in on their own, so the wait covers all of
        // them before any is read.
        waitFor(() -> adapter() != null && adapter().kMenuObject != null && adapter().topObject != null
                && adapter().searchObject != null && adapter().descriptionObject != null && briefcaseRow() != null);
        MainListAdapter rows = adapter();
        EditText search = (EditText) rows.searchObject.contentView.findViewById(R.id.search_edit);
        assertEquals("Search the feed", search.getHint().toString());
        // The cover pager is the first child of the top block's content view, and this section's
        // settings give it one page.
        ViewPager cover = (ViewPager) ((ViewGroup) rows.topObject.contentView).getChildAt(0);
        assertEquals(1, cover.getAdapter().getCount());
        assertEquals("A channel with every header block.",
                ((TextView) rows.descriptionObject.contentView.findViewById(R.id.description_text)).getText().toString());
        assertEquals(3032L, briefcaseRow().ID.longValue());
        // This section gets no map header; locatedSectionGetsTheMapHeader checks the reverse case.
        assertNull(rows.mapObject);

        // The category strip: the entries of kMenu 3002 under its title; a tile opens its event.
        assertEquals("Teams", ((TextView) rows.kMenuObject.contentView.findViewById(R.id.category_tag_view)).getText().toString());
        final RecyclerView strip = (RecyclerView) rows.kMenuObject.contentView.findViewById(R.id.line_view);
        // The strip loads its entries separately from the header block, so its rows are awaited.
        waitFor(() -> strip.getAdapter().getItemCount() > 0);
        // The tile is created and bound by hand, the same way bound() does it, so that it can be
        // clicked without a layout pass.
        RecyclerView.ViewHolder tile = strip.getAdapter().createViewHolder(strip, strip.getAdapter().getItemViewType(0));
        strip.getAdapter().bindViewHolder(tile, 0);
        tile.itemView.findViewById(R.id.text_view).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(EventTimelineActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3020L, next.getLongExtra("id", 0));
    }

    /**
     * Finds the Event row that carries the "t_lmenu" transfer info, or returns null while no such
     * row has arrived.
     */
    private Event briefcaseRow() {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            Entry entry = adapter().getItem(i);
            if (entry instanceof Event && ((Event) entry).hasTransferInfo("t_lmenu")) return (Event) entry;
        }
        return null;
    }

    @Test
    public void locatedSectionGetsTheMapHeader() throws Exception {
        open(3032);
        waitFor(() -> adapter() != null && adapter().mapObject != null);
        // With the map header present, this section shows no top cover block.
        assertNull(adapter().topObject);
    }

    /**
     * Returns null unless exactly one chat is listed, so waits on a title keep polling until the
     * filter has narrowed the list to that single chat.
     */
    private String onlyChat() {
        return count(Chat.class) == 1 ? ((Chat) firstChat()).Title : null;
    }

    @Test
    public void tagTypedTextAndChipsRequeryTheFeed() throws Exception {
        open(3030);
        waitForRows(2);
        waitFor(() -> adapter().searchObject != null);

        // The tag views sit inside the toggle bar's first child, and the first tag is expected to
        // be "Friday".
        ViewGroup tags = (ViewGroup) ((ViewGroup) page.getView().findViewById(R.id.jfy_toggle_bar)).getChildAt(0);
        assertEquals("Friday", ((TextView) tags.getChildAt(0)).getText().toString());
        tags.getChildAt(0).performClick();
        waitFor(() -> "Ask me anything".equals(onlyChat()));

        EditText search = (EditText) adapter().searchObject.contentView.findViewById(R.id.search_edit);
        search.setText("plain");
        // Sends the keyboard's search action, the same as pressing search on the IME.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> "Hello feed".equals(onlyChat()));

        // The typed text also filters the rows on screen, so it is cleared first.
        search.setText("");
        // Chip sField_1 ("Any|AMA"): its second value asks for the chats of subtype 1.
        View chips = page.getView().findViewById(R.id.search_option_bar);
        assertEquals(View.VISIBLE, chips.getVisibility());
        ViewGroup bar = (ViewGroup) page.getView().findViewById(R.id.search_option_layout);
        // Child 0 of the bar is the first chip; clicking it opens its value panel.
        bar.getChildAt(0).performClick();
        ViewGroup panel = (ViewGroup) page.getView().findViewById(R.id.search_menu_layout);
        ((ViewGroup) panel.getChildAt(0)).getChildAt(1).performClick();
        waitFor(() -> "Ask me anything".equals(onlyChat()));
    }

    @Test
    public void alphabetIndexScrollsToTheLetter() throws Exception {
        // Twelve "Alpha" titles and then "Zulu", enough rows that Zulu begins off screen.
        List<String> titles = new ArrayList<>();
        for (int i = 1; i <= 12; i++) titles.add("Alpha " + i);
        titles.add("Zulu");
        for (String title : titles) {
            final TestBackend.Result<Like> reply = new TestBackend.Result<>();
            List<NameValue> params = NameValue.list();
            params.add(new NameValue("title", title));
            params.add(new NameValue("type", 65));
            // Each title is created as a Like of type 65 in section 3033, and every reply must be
            // non-null before the page opens.
            LikeProxy.getInstance().likeApi(3033L, null, params, new LikeCallback() {
                @Override
                public void callback(Like like) {
                    reply.set(ret, error, like);
                }
            });
            assertNotNull(reply.get());
        }
        open(3033);
        waitFor(() -> adapter() != null && count(Like.class) == 13);
        // Walks back from the end past any trailing non-Like rows, such as the footer, to find the
        // last Like row.
        int zulu = adapter().getItemCount() - 1;
        while (!(adapter().getItem(zulu) instanceof Like)) zulu--;
        assertEquals("Zulu", ((Like) adapter().getItem(zulu)).Title);
        final GridLayoutManager grid = (GridLayoutManager) list().getLayoutManager();
        // Zulu must not be visible yet, so that the later scroll can only come from the index.
        assertTrue(grid.findLastVisibleItemPosition() < zulu);

        ViewGroup frame = (ViewGroup) page.getView().findViewById(R.id.refresh_pull_down_view).getParent();
        // The index bar is the last child of the frame that holds the refresh layout.
        View index = frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(index instanceof IndexSliderBar);
        // A press at x 10, two pixels above the bar's bottom edge, picks its lowest entry, which
        // should bring Zulu's row into view.
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, index.getHeight() - 2, 0));
        final int target = zulu;
        waitFor(() -> grid.findLastVisibleItemPosition() >= target);
    }

    /**
     * Binds the holder of the first non-header row with this id, or returns null when no such row
     * exists.
     */
    private BaseViewHolder holderOf(long id) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            Entry entry = adapter().getItem(i);
            if (!(entry instanceof ExtraObject) && entry.getId() == id) return bound(i);
        }
        return null;
    }

    /** Lets a tap's delayed single-click check run (taps count as double within 500 ms). */
    private Intent afterTap() throws Exception {
        // Waits past the 500 ms double-tap window twice over: once in real time with the sleep,
        // and once on the main looper for anything posted with a delay. It then polls until an
        // activity has been started.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        final Intent[] next = new Intent[1];
        // A one-element array holds the intent, because the lambda cannot assign a local variable.
        waitFor(() -> (next[0] = shadowOf(host).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void tappingEntriesReachesTheirScreens() throws Exception {
        long practice = FragmentHost.post(3030, "type", 75, "title", "Practice").ID;
        open(3030);
        // The section's two chats plus the Practice post.
        waitForRows(3);
        waitFor(() -> briefcaseRow() != null);

        BaseViewHolder post = holderOf(4007);
        post.itemView.performClick();
        // A single tap, once the double-tap window has passed, plays only that chat.
        Intent play = afterTap();
        assertEquals(HLSPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(4007L, play.getLongExtra("CHAT_ID", 0));

        // Two taps inside the window count as a double tap, which auto-plays all three chats of
        // the feed.
        post.itemView.performClick();
        post.itemView.performClick();
        Intent all = afterTap();
        assertEquals(AutoPlayActivity.class.getName(), all.getComponent().getClassName());
        assertEquals(3, all.getLongArrayExtra("CHAT_IDS").length);

        post.itemView.findViewById(R.id.face_view).performClick();
        // The face view starts its screen right away with no tap delay, so afterTap is not needed
        // here.
        Intent profile = shadowOf(host).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1002L, profile.getLongExtra("account_id", 0));

        holderOf(practice).itemView.performClick();
        Intent item = afterTap();     // a SAT item goes through ActivityHelper.goItem
        assertEquals(SatActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(practice, item.getLongExtra("chatId", 0));

        holderOf(3032).itemView.performClick();
        Intent event = afterTap();
        assertEquals(EventTimelineActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(3032L, event.getLongExtra("id", 0));
    }

    @Test
    public void aVoteInACardSectionOpensItsAuthorsVotes() throws Exception {
        open(3090);   // #card: the votes grouped by author
        waitForRows(1);
        holderOf(4003).itemView.performClick();
        Intent trivia = afterTap();
        assertEquals(ContainerActivity.class.getName(), trivia.getComponent().getClassName());
        assertEquals(ContainerActivity.FRAGMENT_CUPID_TRIVIA, trivia.getIntExtra("flag", 0));
        assertEquals(1002L, trivia.getLongExtra("accountId", 0));
        // Only the tapped vote's chat id is passed, along with its author's account id.
        assertArrayEquals(new long[]{4003L}, trivia.getLongArrayExtra("chatIds"));
        // Ann has answered it, so the deck goes on to the pair screen of the vote's channel.
        ActivityController<ContainerActivity> deck = Robolectric.buildActivity(ContainerActivity.class, trivia).setup();
        try {
            waitFor(() -> deck.get().findViewById(R.id.pair_chat_btn) != null);
            assertEquals("Sorry, so close", CardDeckTest.text(deck.get(), R.id.pair_title_tv));
            assertEquals("0 question right, 1 wrong", CardDeckTest.text(deck.get(), R.id.pair_num_tv));
            assertEquals("Keep Playing", CardDeckTest.text(deck.get(), R.id.pair_chat_btn));
        } finally {
            deck.pause().stop().destroy();
        }
    }
}
