/*
 * Drives the cupid module's screens under Robolectric against TestBackend data while signed in,
 * and checks each screen through its views, its adapters and the chats its actions leave on the
 * backend. The deck tests load a section event with event(), and deck() turns it into the tab's
 * fragment and hosts it. They then act by swiping, clicking buttons or posting filter events on
 * EventBus. The detail and profile tests go through ActivityHelper.goEvent and the
 * ContainerActivity it starts. names() and messages() flatten adapter data and a channel's chats
 * into strings, so whole lists can be compared in one assertion.
 */
package com.garmeren.module.cupid;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.ScreenTestBase;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.events.FilterCollegeRefresh;
import com.garmeren.android.events.FilterRefresh;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.cupid.adapter.CollegeEventAdapter;
import com.garmeren.module.cupid.adapter.ProfileEventAdapter;
import com.garmeren.module.cupid.fragment.HomeCollegeFragment;
import com.garmeren.module.cupid.fragment.HomeCupidFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garmeren.android.fragments.FragmentHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cupid module: the people deck, the college deck, the map detail deck and a cupid profile. */
@RunWith(RobolectricTestRunner.class)
public class CupidDecksTest extends ScreenTestBase {
    /**
     * Set again before each test by signIn; every test builds its screens or intents from this
     * activity.
     */
    private Activity caller;

    /**
     * Runs before each test, so each one starts signed in as the same user with a fresh caller.
     */
    @Before
    public void signIn() throws Exception {
        logInAs("ann@example.com");
        caller = caller();
    }

    /**
     * The callback passes ret, error and the event into a TestBackend.Result, and get() returns
     * that event, so callers get a plain Event back instead of writing their own callback.
     */
    private static Event event(long id) throws Exception {
        final TestBackend.Result<Event> got = new TestBackend.Result<>();
        EventProxy.getInstance().getEvent(id, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                got.set(ret, error, event);
            }
        });
        return got.get();
    }

    /** The deck as a tab's section shows it (PageItemFragmentHelper, Style 70). */
    private Activity deck(long sectionId, Class<? extends Fragment> expected) throws Exception {
        // Checks the fragment's class before hosting it, so a section that maps to another page
        // type fails here rather than at the adapter casts in the tests.
        Fragment page = new PageItemFragmentHelper(caller, event(sectionId), 0, ":", null, null).getPagerItemFragmentHelper();
        assertEquals(expected, page.getClass());
        return host(page);
    }

    /**
     * Keeps DeviceName in adapter order, so a list comparison checks both which cards are left and
     * their order.
     */
    private static List<String> names(List<Event> events) {
        List<String> names = new ArrayList<>();
        for (Event e : events) {
            names.add(e.DeviceName);
        }
        return names;
    }

    /**
     * A chat with Message ":+1003" and SubType 0 becomes ":+1003/0", which is the form the tests
     * match against.
     */
    private static List<String> messages(long channelId) throws Exception {
        List<String> sent = new ArrayList<>();
        for (Chat c : list(channelId).chats) {
            sent.add(c.Message + "/" + c.SubType);
        }
        return sent;
    }

    /** Drags the top card sideways by dx, as a finger does. */
    private static void swipe(RecyclerView list, float dx) {
        // Starts at the list's centre. With a width of 400 and dx = -400, the finger begins at x
        // 200 and ends at -200.
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, each a further tenth of dx: with dx = -400 the x goes 160, 120
        // and so on, reaching -200 at t+100.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        // Lifts at t+110, 10 ms after the last move, at the full offset.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** A swipe (left: pass) and the like button take the top card and tell likeId's channel; an empty deck asks for the next page. */
    @Test
    public void cupidDeckLikesPassesAndPagesOn() throws Exception {
        // Section 3040 must yield HomeCupidFragment, and its first page must hold Ben and Cy in
        // that order.
        final Activity home = deck(3040L, HomeCupidFragment.class);
        final RecyclerView list = home.findViewById(R.id.list_view);
        final ProfileEventAdapter cards = (ProfileEventAdapter) list.getAdapter();
        waitFor(() -> cards.getItemCount() == 2);
        assertEquals(Arrays.asList("Ben", "Cy"), names(cards.getData()));
        assertTrue(list.isShown());

        // A leftward swipe across the whole width takes Ben, the top card, and leaves only Cy.
        swipe(list, -list.getWidth());
        waitFor(() -> cards.getItemCount() == 1);
        assertEquals(Arrays.asList("Cy"), names(cards.getData()));
        // The right button acts on Cy, the new top card. With the earlier swipe, that makes two
        // chats in channel 3005. containsAll is used so the check does not depend on the order
        // they arrive in.
        home.findViewById(R.id.right_btn).performClick();
        waitFor(() -> messages(3005L).size() == 2);
        assertTrue(messages(3005L).containsAll(Arrays.asList(":-1002/2", ":+1003/0")));
        // The next page (older than Cy) is empty: the pull-down view comes back instead of the buttons.
        waitFor(() -> home.findViewById(R.id.refresh_pull_down_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.bottom_view).getVisibility());
    }

    /** The people filter re-queries the deck by gender and age; nothing matching says so. */
    @Test
    public void cupidFilterRequeriesTheDeck() throws Exception {
        Activity home = deck(3040L, HomeCupidFragment.class);
        final ProfileEventAdapter cards = (ProfileEventAdapter) ((RecyclerView) home.findViewById(R.id.list_view)).getAdapter();
        waitFor(() -> cards.getItemCount() == 2);

        // Each FilterRefresh posted on the bus makes the deck reload; with this one only Cy is
        // left.
        EventBus.getBus().post(new FilterRefresh(2, 20, 28, 0));
        waitFor(() -> cards.getItemCount() == 1);
        assertEquals("Cy", cards.getData().get(0).DeviceName);

        // A filter that nothing matches must show the toast and leave Cy in place, as the count
        // assertion requires, rather than empty the deck.
        EventBus.getBus().post(new FilterRefresh(1, 18, 20, 0));
        waitFor(() -> "Sorry,No qualified data..".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, cards.getItemCount());
    }

    /** Share (left) and favourite (right) act on the top college; the filter re-queries, and an empty result offers all. */
    @Test
    public void collegeDeckSharesFavouritesAndFilters() throws Exception {
        // Section 3050 must yield HomeCollegeFragment, with Bay State University on top.
        final Activity home = deck(3050L, HomeCollegeFragment.class);
        final CollegeEventAdapter cards = (CollegeEventAdapter) ((RecyclerView) home.findViewById(R.id.list_view)).getAdapter();
        waitFor(() -> cards.getItemCount() == 2);
        assertEquals("Bay State University", cards.getData().get(0).DeviceName);

        // Favouriting the top card must both post a chat to channel 138529 and record 3051 in
        // CacheMap; the two waits check each effect on its own.
        home.findViewById(R.id.right_btn).performClick();
        waitFor(() -> !list(138529L).chats.isEmpty());
        waitFor(() -> CacheMap.hasFavItemId(home, 3051L));
        home.findViewById(R.id.left_btn).performClick();
        Intent share = nextStarted(home);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        // The trailing true is used with this deck, which reloads through the backend, hence the
        // waits. The map detail test passes false.
        EventBus.getBus().post(new FilterCollegeRefresh(1, 1000, 1300, 0, true));
        waitFor(() -> cards.getItemCount() == 1);
        // Nothing matches this filter, so the deck empties and a dialog appears. Its positive
        // button brings back both colleges.
        EventBus.getBus().post(new FilterCollegeRefresh(2, 1000, 1600, 0, true));
        waitFor(() -> cards.getItemCount() == 0 && ShadowDialog.getLatestDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> cards.getItemCount() == 2);
    }

    /** ContainerActivity 22: the colleges of a list from the one picked, filtered locally. */
    @Test
    public void mapDetailDeckFiltersLocally() throws Exception {
        // The list is 3051 then 3052, and 3052 is the pick, so the title counts it as the 2nd of
        // 2.
        List<Event> colleges = new ArrayList<>(Arrays.asList(event(3051L), event(3052L)));
        ActivityHelper.goEvent(caller, colleges, colleges.get(1));
        Activity detail = started(caller, ContainerActivity.class);
        final CollegeEventAdapter cards = (CollegeEventAdapter) ((RecyclerView) detail.findViewById(R.id.list_view)).getAdapter();
        waitFor(() -> cards.getItemCount() > 0);
        // The picked college must be the first card, even though it is second in the list passed
        // in.
        assertEquals("Hill College", cards.getData().get(0).DeviceName);
        assertEquals("Hill College   2/2", text(detail, R.id.actionbar_title));

        // The assertion follows the post with no waitFor, so the local filter must be done by the
        // time post returns.
        EventBus.getBus().post(new FilterCollegeRefresh(1, 1000, 1300, 0, false));
        assertEquals(Arrays.asList("Bay State University"), names(cards.getData()));
        EventBus.getBus().post(new FilterCollegeRefresh(3, 1000, 1300, 0, false));
        assertEquals(0, cards.getItemCount());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, cards.getItemCount());
    }

    /** ContainerActivity 22 opened twice in a row: the first screen still shows its own list. */
    @Test
    public void mapDetailDeckKeepsItsOwnList() throws Exception {
        List<Event> colleges = new ArrayList<>(Arrays.asList(event(3051L), event(3052L)));
        ActivityHelper.goEvent(caller, colleges, colleges.get(1));
        // The first launch's intent is taken before the second goEvent call, which runs with a
        // one-college list.
        Intent first = shadowOf(caller).getNextStartedActivity();
        List<Event> other = new ArrayList<>(Arrays.asList(event(3051L)));
        ActivityHelper.goEvent(caller, other, other.get(0));
        // The activity is built only now, after both calls. If the second call's list replaced the
        // first, the title would read 1/1 instead of 2/2.
        Activity detail = Robolectric.buildActivity(ContainerActivity.class, first).setup().get();
        assertEquals("Hill College   2/2", text(detail, R.id.actionbar_title));
    }

    /** ContainerActivity 23: the profile's fields, its stories, a like to likeId's channel, cover and avatar taps. */
    @Test
    public void cupidProfileShowsFieldsAndReacts() throws Exception {
        // Event 3041 is opened through goEvent, which starts a ContainerActivity.
        ActivityHelper.goEvent(caller, event(3041L));
        final Activity profile = started(caller, ContainerActivity.class);
        // The fields come from two loads (the profile's sections and their comments), in either order.
        waitFor(() -> "Jazz".equals(text(profile, R.id.user_music)) && "Developer".equals(text(profile, R.id.user_job)));
        assertEquals("Ben , 30", text(profile, R.id.user_name));
        final RecyclerView stories = profile.findViewById(R.id.rcy_story_list);
        waitFor(() -> stories.getAdapter() != null && stories.getAdapter().getItemCount() > 0);

        // The like must leave ":+1002/0" in channel 3005, the same channel the deck test checks.
        profile.findViewById(R.id.like_btn).performClick();
        waitFor(() -> messages(3005L).contains(":+1002/0"));

        // The cover tap must start a screen whose flag extra is 4; the avatar tap must start
        // UserInfoActivity.
        profile.findViewById(R.id.iv_event_cover).performClick();
        Intent cover = nextStarted(profile);
        assertEquals(4, cover.getIntExtra("flag", -1));
        profile.findViewById(R.id.iv_user_icon).performClick();
        assertTrue(nextStarted(profile).getComponent().getClassName().endsWith("UserInfoActivity"));
    }

    /** Before its profile loads (here it never does: no such profile), the avatar, reaction and share taps do nothing. */
    @Test
    public void cupidProfileIgnoresTapsUntilItHasLoaded() throws Exception {
        // Built straight from an intent with flag 23 and number 3999 instead of through goEvent,
        // so the profile load finds nothing.
        final Activity profile = Robolectric.buildActivity(ContainerActivity.class, new Intent(caller, ContainerActivity.class)
                .putExtra("flag", 23).putExtra("number", 3999L)).setup().get();
        // Waiting for user_job to show the info_nothing text puts the taps after the failed load,
        // not before it.
        waitFor(() -> profile.getString(R.string.info_nothing).equals(text(profile, R.id.user_job)));
        for (int id : new int[]{R.id.iv_user_icon, R.id.dislike_btn, R.id.like_btn, R.id.superlike_btn, R.id.share_btn}) {
            profile.findViewById(id).performClick();
        }
        idle();
        // None of the five taps may start a screen, although the avatar tap does start one once a
        // profile has loaded.
        assertNull(shadowOf(profile).getNextStartedActivity());
    }
}
