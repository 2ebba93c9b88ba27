/*
 * Checks the pages PageItemFragmentHelper builds for channel sections that are not plain feeds: an
 * auto-advancing pager, split pages whose child fragments are tagged "up", "down" and sometimes
 * "float", and map channels. Two tests instead launch EventTimelineActivity with an id extra and
 * inspect what it shows. open passes a supplier that returns the section as the channel's current
 * event. Timed behaviour is driven by running the main looper forward with advance. Private fields
 * of the map fragment and its controller are read by reflection.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.ItemActivity;
import com.garmeren.android.activities.SearchActivity;
import com.garmeren.android.common.map.MapController;
import com.garmeren.android.common.map.MapEventCallback;
import com.garmeren.android.common.map.MapPoint;
import com.garmeren.android.fragments.helper.EntryPageAdapter;
import com.garmeren.android.fragments.helper.MainListAdapter;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.android.widget.RoundLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.BackendServer;

import static com.garmeren.android.fragments.FragmentHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The channel pages PageItemFragmentHelper picks from a section's settings: pager, split panes, map. */
@RunWith(RobolectricTestRunner.class)
public class SplitChannelFragmentTest {
    private BackendServer server;
    private FragmentHost.HostActivity host;
    private Fragment page;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        FragmentHost.logInAs("ann@example.com");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Blocks on a TestBackend.Result until the callback stores the event with its ret and error,
     * then returns it.
     */
    static Event event(long id) throws Exception {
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
        final Event section = event(id);
        // The channel's tab fragment (its current event is this section) asks for the page.
        page = new PageItemFragmentHelper(null, section, 0, ":", section, () -> section).getPagerItemFragmentHelper();
        host = FragmentHost.host(page);
    }

    /**
     * Runs every main-looper task that falls due within the given span.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads the title view of the pager's first child, and returns null when the pager has no
     * children or that child has no title view.
     */
    private static String title(HVViewPager pager) {
        if (pager.getChildCount() == 0) return null;
        TextView view = (TextView) pager.getChildAt(0).findViewById(R.id.title_view);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void pagerShowsACardPerEntryAndMovesOn() throws Exception {
        open(3080);   // timelineStyle 1, StartUp 36
        assertTrue(page instanceof PagerFragment);
        final HVViewPager pager = (HVViewPager) page.getView().findViewById(R.id.pager_view);
        // Waits until the adapter reports four pages and all four child views exist, so that every
        // holder can be read from the tags.
        waitFor(() -> pager.getAdapter().getCount() == 4 && pager.getChildCount() == 4);
        Set<String> holders = new HashSet<>();
        View eventCard = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each page view carries its holder as its tag; the event card is kept aside for the
            // click below.
            Object holder = pager.getChildAt(i).getTag();
            holders.add(holder.getClass().getSimpleName());
            if (holder.getClass().getSimpleName().equals("EventNormalPageHolder")) eventCard = pager.getChildAt(i);
        }
        assertEquals(new HashSet<>(Arrays.asList("EventNormalPageHolder", "FundPageHolder", "WeproPageHolder",
                "ChatMediaPageHolder")), holders);

        // Page 0 starts a second after loading; each page plays for PAGE_TIME, then the next shows.
        assertEquals(0, pager.getCurrentItem());
        // One second before the first page starts, plus one full PAGE_TIME, brings the pager to
        // page 1.
        advance(1000 + EntryPageAdapter.PAGE_TIME);
        assertEquals(1, pager.getCurrentItem());

        eventCard.performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(EventTimelineActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3081L, next.getLongExtra("id", 0));
    }

    @Test
    public void pagerDemoOpensAsAPagerThatASwipeMoves() throws Exception {
        // Opens the section through the activity, the way the app does, and not through open.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventTimelineActivity.class).putExtra("id", 3080L);
        final EventTimelineActivity screen = Robolectric.buildActivity(EventTimelineActivity.class, intent).setup().get();
        waitFor(() -> screen.findViewById(R.id.pager_view) != null
                && ((HVViewPager) screen.findViewById(R.id.pager_view)).getAdapter().getCount() == 4);
        HVViewPager pager = (HVViewPager) screen.findViewById(R.id.pager_view);
        assertEquals(0, pager.getCurrentItem());
        pager.beginFakeDrag();
        // A leftward fake drag of 60 % of the width passes the halfway mark, so when released the
        // pager settles on the next page.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        // Lets the settle animation finish on the looper.
        advance(500);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void squaresChannelPlaysItsCategoriesInTurn() throws Exception {
        open(3084);   // kMenuChannelMenuStyle 4
        assertTrue(page instanceof SplitChannelFragment);
        // Once the "down" child exists, the "up" child is expected to be there as well.
        waitFor(() -> page.getChildFragmentManager().findFragmentByTag("down") != null);
        Fragment up = page.getChildFragmentManager().findFragmentByTag("up");
        final Fragment down = page.getChildFragmentManager().findFragmentByTag("down");
        assertTrue(up instanceof EntryPagerFragment);
        assertTrue(down instanceof SectionFragment);

        // The lower feed lists the categories as squares.
        final RecyclerView list = (RecyclerView) down.getView().findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null && count((MainListAdapter) list.getAdapter(), Event.class) == 2);
        // Creates a holder for the view type of the first event row, so that the square holder
        // class can be checked.
        RecyclerView.ViewHolder square = list.getAdapter().createViewHolder(list,
                list.getAdapter().getItemViewType(firstEvent((MainListAdapter) list.getAdapter())));
        assertEquals("ChannelSquareHolder", square.getClass().getSimpleName());
        // The square paints its rounded shape, as must one built in code.
        assertFalse(square.itemView.willNotDraw());
        // No assert follows: the check is only that drawing a RoundLayout built in code, with a
        // background, completes without throwing.
        RoundLayout built = new RoundLayout(list.getContext());
        built.setBackgroundColor(Color.WHITE);
        built.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

        // The upper pager plays the chats of one category; when they have played, the next
        // category's, and after the last one the first again.
        final HVViewPager pager = (HVViewPager) up.getView().findViewById(R.id.pager_view);
        List<String> seen = new ArrayList<>();
        // Runs for at most 25 s of real time. Each step advances the looper 500 ms and records the
        // shown title only when it differs from the last one recorded, so the sequence one, two,
        // one ends the loop.
        long end = System.currentTimeMillis() + 25000;
        while (seen.size() < 3 && System.currentTimeMillis() < end) {
            advance(500);
            String shown = title(pager);
            if (shown != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(shown))) seen.add(shown);
            // A short real pause gives work on other threads time to progress between looper
            // steps.
            Thread.sleep(20);
        }
        assertEquals(3, seen.size());
        assertEquals(new HashSet<>(Arrays.asList("In square one", "In square two")), new HashSet<>(seen));
        // The third title matching the first shows that the pager wrapped back after the last
        // category.
        assertEquals(seen.get(0), seen.get(2));
    }

    private static int count(MainListAdapter adapter, Class<?> type) {
        int n = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) n++;
        }
        return n;
    }

    private static int firstEvent(MainListAdapter adapter) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof Event) return i;
        }
        // Returns -1 when the list holds no Event row.
        return -1;
    }

    /**
     * Returns the first point of the given type, or null when there is none.
     */
    private static MapPoint point(MapController map, int type) {
        for (MapPoint p : map.getList()) {
            if (p.type == type) return p;
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static View marker(Fragment map, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the map container for views whose text matches, and the caller takes the first
        // one found.
        map.getView().findViewById(R.id.map_container).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void mapChannelShowsItsEntriesAsMarkersAndATapOpensOne() throws Exception {
        open(3087);   // Style 6 with iRadius
        waitFor(() -> page.getChildFragmentManager().findFragmentByTag("down") != null);
        final Fragment map = page.getChildFragmentManager().findFragmentByTag("down");
        waitFor(() -> marker(map, "Coffee here") != null && marker(map, "Bay bakery") != null);

        // A tap on the chat's marker opens the chat and pops its card up over the map.
        marker(map, "Coffee here").performClick();
        Intent item = shadowOf(host).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), item.getComponent().getClassName());
        assertEquals(4083L, item.getLongExtra("chatId", 0));
        // The card that pops up over the map is looked up inside the map container.
        TextView card = (TextView) map.getView().findViewById(R.id.map_container).findViewById(R.id.tv_title);
        assertEquals("Coffee here", card.getText().toString());

        // A tap on the place's marker opens the place.
        marker(map, "Bay bakery").performClick();
        Intent event = shadowOf(host).getNextStartedActivity();
        assertEquals(EventTimelineActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(3088L, event.getLongExtra("id", 0));
    }

    @Test
    public void mapChannelMarksItsEntriesAndFeedsTheListPane() throws Exception {
        open(3087);   // Style 6 with iRadius
        assertTrue(page instanceof SplitChannelFragment);
        waitFor(() -> page.getChildFragmentManager().findFragmentByTag("down") != null);
        assertTrue(page.getChildFragmentManager().findFragmentByTag("up") instanceof EntryListFragment);
        assertTrue(page.getChildFragmentManager().findFragmentByTag("down") instanceof MapChannelFragment);

        // Markers from the channel's command: the chat and the event that carry a place.
        final MapController map = (MapController) field(page.getChildFragmentManager().findFragmentByTag("down"), "mMapController");
        final MapEventCallback camera = (MapEventCallback) field(map, "callback");
        waitFor(() -> map.getList().size() == 2);
        // Type 2 marks the chat point and type 0 marks the place point.
        MapPoint chat = point(map, 2);
        MapPoint place = point(map, 0);
        assertEquals(4083L, chat.id.longValue());
        assertEquals(3088L, place.id.longValue());
        assertEquals(37.7751, chat.lat, 1e-9);

        // The points on the map fill the list pane; a camera move keeps only those in view.
        final RecyclerView list = (RecyclerView) page.getChildFragmentManager().findFragmentByTag("up").getView()
                .findViewById(R.id.list_view);
        final MainListAdapter rows = (MainListAdapter) list.getAdapter();
        waitFor(() -> count(rows, Chat.class) == 1 && count(rows, Event.class) == 1);
        // Calls the camera callback directly with only the chat in view. The list is filtered at
        // once, so it is checked without a wait.
        camera.onLocationChanged(Arrays.asList(chat));
        assertEquals(0, count(rows, Event.class));
        assertEquals(1, count(rows, Chat.class));

        // An empty area (the first time) shows the place nearest to the user instead.
        AppConfiguration.get().lat = 37.7750;
        AppConfiguration.get().lng = -122.4190;
        camera.onLocationChanged(new ArrayList<MapPoint>());
        // Unlike the filter above, the nearest-place row arrives asynchronously, so it is awaited.
        waitFor(() -> count(rows, Event.class) == 1);
        assertEquals(3088L, rows.getItem(firstEvent(rows)).getId().longValue());
        assertEquals(0, count(rows, Chat.class));
    }

    /**
     * Finds a pane by the container id it was added to, or returns null while it has not been
     * added.
     */
    private static Fragment pane(Fragment split, int container) {
        for (Fragment child : split.getChildFragmentManager().getFragments()) {
            if (child.getId() == container) return child;
        }
        return null;
    }

    private static Fragment splitOf(final EventTimelineActivity screen) throws Exception {
        // The split fragment is added asynchronously, so the test waits until the activity's
        // manager holds a fragment.
        waitFor(() -> !screen.getSupportFragmentManager().getFragments().isEmpty());
        return screen.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void placePageShowsMapOrCardsAboveTheCommentsPane() throws Exception {
        // Event 3079 (StartUp 80, Rank 205) opens split; without postStyle 1 the lower pane takes comments.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventTimelineActivity.class).putExtra("id", 3079L);
        final Fragment split = splitOf(Robolectric.buildActivity(EventTimelineActivity.class, intent).setup().get());
        waitFor(() -> pane(split, R.id.up_fragment_container) != null && pane(split, R.id.down_fragment_container) != null);
        assertTrue(pane(split, R.id.up_fragment_container) instanceof MapFragment);
        assertTrue(pane(split, R.id.down_fragment_container) instanceof SendCommentsFragment);

        // Once the place holds chats, they show as cards in place of the map.
        GramPostFragmentTest.post(3079L, "Seen here");
        final Fragment split2 = splitOf(Robolectric.buildActivity(EventTimelineActivity.class, intent).setup().get());
        waitFor(() -> pane(split2, R.id.up_fragment_container) != null);
        assertTrue(pane(split2, R.id.up_fragment_container) instanceof CardFragment);
    }

    @Test
    public void mapChannelListButtonSearchesItsEntries() throws Exception {
        // The user's position is set before the page opens.
        AppConfiguration.get().lat = 37.7750;
        AppConfiguration.get().lng = -122.4190;
        open(3078);   // iRadius without Style 6: list floats over the map, with list/map buttons
        waitFor(() -> page.getChildFragmentManager().findFragmentByTag("down") != null);
        final Fragment map = page.getChildFragmentManager().findFragmentByTag("down");
        assertTrue(map instanceof MapChannelFragment);
        assertTrue(page.getChildFragmentManager().findFragmentByTag("float") instanceof EntryListFragment);
        // The entries the command returned are kept in the private allList, which the list button
        // later relies on.
        waitFor(() -> ((List<?>) field(map, "allList")).size() == 1);

        // The list button searches the entries the command gave.
        map.getView().findViewById(R.id.tv_list).performClick();
        Intent search = shadowOf(host).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(3078L, search.getLongExtra("eventId", 0));
    }
}
