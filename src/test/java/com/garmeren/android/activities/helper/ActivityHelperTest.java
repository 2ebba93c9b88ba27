/*
 * Tests of ActivityHelper's routing against a running test backend, all from a logged-in caller
 * activity. Most tests fetch an event from the backend, change one field to pick a case, call
 * goEvent or executeActionCommand, and then read the intent the activity started. Three tests
 * follow a round trip: a screen started for a result returns an intent through receiveResult, and
 * that result starts the next screen. Every screen opened through open() is recorded so that
 * tearDown can close it before the backend stops.
 */
package com.garmeren.android.activities.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.BrowserActivity;
import com.garmeren.android.activities.CaptureActivity;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.DropGiftActivity;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.UserInfoActivity;
import com.garmeren.android.dao.DaoCore;
import com.garmeren.android.fragments.FragmentHost;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.module.team.CreateTeamActivity;
import com.garmeren.module.team.SelectProfileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

import static com.garmeren.android.fragments.FragmentHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The routers: which screen an event, an action string or a returned result leads to. */
@RunWith(RobolectricTestRunner.class)
public class ActivityHelperTest {
    /**
     * Started fresh for each test in setUp and stopped in tearDown.
     */
    private BackendServer server;
    /**
     * The activity that every router call starts from unless a test opens its own screen.
     */
    private FragmentActivity act;
    /**
     * Controllers of the screens built by open(), in opening order, so tearDown can walk them down
     * through pause, stop and destroy.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The backend must be running before the login and the event fetches, because those calls
        // reach it.
        server = TestBackend.start();
        FragmentHost.logInAs("ann@example.com");
        act = FragmentHost.caller();
    }

    @After
    public void tearDown() {
        // Closed, the screens leave the app-wide bus as they do in the app.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        server.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist when the
     * method returns.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Turns the callback-style proxy call into a plain return value for the test.
     */
    private static Event event(long id) throws Exception {
        final TestBackend.Result<Event> reply = new TestBackend.Result<>();
        EventProxy.getInstance().getEvent(id, new EventCallback() {
            @Override
            public void callback(Event event) {
                // The callback's ret and error values are passed to the holder together with the
                // event, and get() returns what was set there.
                reply.set(ret, error, event);
            }
        });
        return reply.get();
    }

    /** The next screen the activity starts, waiting for it when the router loads something first. */
    private static Intent next(Activity from) throws Exception {
        // Each call to getNextStartedActivity removes one intent from the shadow's queue, so
        // successive next() calls return successive screens.
        final ShadowActivity shadow = shadowOf(from);
        final Intent[] started = new Intent[1];
        // The intent is stored at the moment the poll sees it, because a second call would consume
        // the intent after it; the one-slot array lets the lambda write to it.
        waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        return started[0];
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        // Compares class names only, which covers both explicit and component-set intents.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void goEventPicksTheScreenByTheEventsKind() throws Exception {
        // An event whose ID is set to 0 must start a screen whose flag extra is 2, whatever else
        // the event holds.
        Event blank = event(3001);
        blank.ID = 0L;
        ActivityHelper.goEvent(act, blank);
        // When the extra is missing, -1 is returned, so this assertion also shows that the extra
        // is present.
        assertEquals(2, next(act).getIntExtra("flag", -1));

        // Event 2002 goes to the profile screen for account 1002, so the target account comes from
        // the event and not from the caller.
        ActivityHelper.goEvent(act, event(2002));
        Intent profile = next(act);
        assertScreen(UserInfoActivity.class, profile);
        assertEquals(1002L, profile.getLongExtra("account_id", 0));

        Event link = event(3002);
        // A non-empty Address sends the event to the browser with exactly that URL.
        link.Address = "https://example.com/page";
        ActivityHelper.goEvent(act, link);
        Intent browser = next(act);
        assertScreen(BrowserActivity.class, browser);
        assertEquals("https://example.com/page", browser.getStringExtra("url"));

        Event study = event(3005);
        // The StartUp value picks the case here; only the scheme of the URL is checked, not the
        // address it builds.
        study.StartUp = 12;
        ActivityHelper.goEvent(act, study);
        Intent lesson = next(act);
        assertScreen(BrowserActivity.class, lesson);
        assertTrue(lesson.getStringExtra("url").startsWith("https://"));

        Event cupid = event(3003);
        cupid.StartUp = 70;
        ActivityHelper.goEvent(act, cupid);
        Intent card = next(act);
        assertScreen(ContainerActivity.class, card);
        assertEquals(23, card.getIntExtra("flag", -1));

        Event scan = event(3004);
        scan.StartUp = 9;
        // StartUp 9 with Rank 32 launches the scanner for result, and the intent is read without
        // waiting, so it must be started by the time goEvent returns.
        scan.Rank = 32;
        ActivityHelper.goEvent(act, scan);
        ShadowActivity.IntentForResult camera = shadowOf(act).getNextStartedActivityForResult();
        assertScreen(CaptureActivity.class, camera.intent);
        assertEquals(15, camera.requestCode);

        // A plain event with none of the fields above falls through to its timeline page, keyed by
        // its id.
        ActivityHelper.goEvent(act, event(1469432));
        Intent page = next(act);
        assertScreen(EventTimelineActivity.class, page);
        assertEquals(1469432L, page.getLongExtra("id", 0));
    }

    @Test
    public void eventPageShowsTheChannelWithItsTabs() throws Exception {
        ActivityHelper.goEvent(act, event(1469432));
        EventTimelineActivity page = open(EventTimelineActivity.class, next(act));
        // The tabs arrive after the page loads, so the test polls until all 11 are present before
        // it reads their labels.
        waitFor(() -> page.findViewById(R.id.tabs) != null && ((TabLayout) page.findViewById(R.id.tabs)).getTabCount() == 11);
        TabLayout tabs = (TabLayout) page.findViewById(R.id.tabs);
        assertEquals("Channels", tabs.getTabAt(0).getText().toString());
        assertEquals("Home", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void actionStringsReachTheirTargets() throws Exception {
        Event channel = event(3001);
        ActivityHelper.executeActionCommand(act, channel, "me://");
        Intent me = next(act);
        assertScreen(UserInfoActivity.class, me);
        assertEquals(1001L, me.getLongExtra("account_id", 0));

        ActivityHelper.executeActionCommand(act, channel, "redirect://3002");
        assertEquals(3002L, next(act).getLongExtra("id", 0));

        ActivityHelper.executeActionCommand(act, channel, "joinchat://4201");
        Intent room = next(act);
        assertScreen(RoomActivity.class, room);
        assertEquals(4201L, room.getLongExtra("roomid", 0));

        ActivityHelper.executeActionCommand(act, channel, "qrcode://");
        ShadowActivity.IntentForResult scan = shadowOf(act).getNextStartedActivityForResult();
        assertScreen(CaptureActivity.class, scan.intent);
        assertEquals(15, scan.requestCode);

        ActivityHelper.executeActionCommand(act, channel, "addTeam://");
        ShadowActivity.IntentForResult team = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(9, team.intent.getIntExtra("flag", -1));
        assertEquals(45, team.requestCode);

        // Kept last because it finishes the caller, and later calls from a finishing activity
        // would make the earlier checks unclear.
        ActivityHelper.executeActionCommand(act, channel, "func://back");
        assertTrue(act.isFinishing());
    }

    /** A scanned room code comes back to the screen as result 15: the caller joins that room and it opens. */
    @Test
    public void aScannedRoomCodeJoinsAndOpensTheRoom() throws Exception {
        // A real screen is needed here because it must receive onActivityResult; the plain caller
        // has no result handling.
        CreateTeamActivity screen = open(CreateTeamActivity.class, new Intent());
        ActivityHelper.executeActionCommand(screen, event(3001), "qrcode://");
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        // startActivityForResult records the intent in both shadow queues, so this drains the
        // plain queue; otherwise next() below would return the scanner again instead of the room.
        assertScreen(CaptureActivity.class, next(screen));
        // The result is delivered with the request code recorded for scan.intent (15), carrying
        // the scanned text as the result extra.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "croom://garmeren/4201"));
        Intent room = next(screen);
        assertScreen(RoomActivity.class, room);
        assertEquals(4201L, room.getLongExtra("roomid", 0));
    }

    @Test
    public void addMemberKeepsTheTeamSizeAndExpiryGates() throws Exception {
        // With 1 member and a free size of 10, the add passes both gates and the profile picker
        // opens for request 41.
        Event team = event(3020);   // one member, teamFreeMax 10
        ActivityHelper.executeActionCommand(act, team, "addMember://");
        final ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (pick[0] = shadowOf(act).getNextStartedActivityForResult()) != null);
        assertScreen(SelectProfileActivity.class, pick[0].intent);
        assertEquals(41, pick[0].requestCode);

        // A team limit of 1 against 1 member blocks the add, and the refusal shows only as a
        // toast.
        team.TransferInfo = "#teamMax=1";
        ActivityHelper.executeActionCommand(act, team, "addMember://");
        waitFor(() -> "You can't add more members.".equals(ShadowToast.getTextOfLatestToast()));

        // Past the free size, an expired team adds nobody.
        team.TransferInfo = "#teamFreeMax=1";
        team.ExpireDate = "2020-01-01 00:00:00";
        ActivityHelper.executeActionCommand(act, team, "addMember://");
        // An absence cannot be polled for, so the main looper and the background threads get about
        // a second to act before the queue is checked.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertNull(shadowOf(act).getNextStartedActivityForResult());
    }

    /**
     * Waits for the top bar button and at least one tab, which shows that the channel has loaded
     * before a test touches the page.
     */
    private EventTimelineActivity openPage(long id) throws Exception {
        Intent intent = new Intent(act, EventTimelineActivity.class).putExtra("id", id);
        final EventTimelineActivity page = open(EventTimelineActivity.class, intent);
        waitFor(() -> page.findViewById(R.id.top_right_btn) != null
                && ((TabLayout) page.findViewById(R.id.tabs)).getTabCount() > 0);
        return page;
    }

    /** The Places channel (geoId): its floating button's confirm opens the gift form at the device's location. */
    @Test
    public void placesButtonOpensTheGiftFormAtTheDevicesLocation() throws Exception {
        // Set before the page opens, so these values are the ones the gift form is expected to
        // receive.
        AppConfiguration.get().lat = 37.75;
        AppConfiguration.get().lng = -122.5;
        EventTimelineActivity page = open(EventTimelineActivity.class,
                new Intent(act, EventTimelineActivity.class).putExtra("id", AppConfiguration.get().geoId));
        final View drop = page.findViewById(R.id.add_content_float_btn);
        // The floating button becomes visible only after the channel loads.
        waitFor(() -> drop.getVisibility() == View.VISIBLE);
        drop.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent gift = next(page);
        assertScreen(DropGiftActivity.class, gift);
        assertEquals(37.75, gift.getDoubleExtra("LAT", 0), 1e-9);
        assertEquals(-122.5, gift.getDoubleExtra("LNG", 0), 1e-9);
    }

    @Test
    public void topBarActionOpensTheFormWhoseResultComesBack() throws Exception {
        // Channel 3030's top bar action shows the button and starts a form with flag 9 for request
        // 43.
        EventTimelineActivity page = openPage(3030);   // rtAct groupAdd://
        View right = page.findViewById(R.id.top_right_btn);
        assertEquals(View.VISIBLE, right.getVisibility());
        right.performClick();
        ShadowActivity.IntentForResult form = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(9, form.intent.getIntExtra("flag", -1));
        assertEquals(43, form.requestCode);

        // The form runs in ContainerActivity and hands the typed name back to the page.
        ContainerActivity container = open(ContainerActivity.class, form.intent);
        ((EditText) container.findViewById(R.id.enter_text_edit)).setText("Hikers");
        container.findViewById(R.id.enter_text_ok).performClick();
        assertTrue(container.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(container).getResultCode());
        Intent result = shadowOf(container).getResultIntent();
        assertEquals("Hikers", result.getStringExtra("text"));
        // The extra returned is the page's id, 3030, as a string, so the page can tell which
        // channel the name belongs to.
        assertEquals("3030", result.getStringExtra("extra"));

        // Drains the plain started queue of the form so that next() below returns the room.
        assertScreen(ContainerActivity.class, shadowOf(page).getNextStartedActivity());   // the form, seen above
        // Sending the container's result back under request 43 makes the page start a room whose
        // id is only checked to be positive.
        shadowOf(page).receiveResult(form.intent, Activity.RESULT_OK, result);
        Intent room = next(page);
        assertScreen(RoomActivity.class, room);
        assertTrue(room.getLongExtra("roomid", 0) > 0);
    }

    @Test
    public void premiumChannelHidesItsActionForAnExpiredHost() throws Exception {
        // Saving an expired date on the current host's profile is what hides the action on the
        // same channel 3030 that showed it above.
        Event host = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
        host.ExpireDate = "2020-01-01 00:00:00";
        DaoCore.saveProfile(host);
        EventTimelineActivity page = openPage(3030);
        assertTrue(page.findViewById(R.id.top_right_btn).getVisibility() != View.VISIBLE);

        final Boolean[] canPost = new Boolean[1];
        Event premium = event(3030);
        premium.AccountID = 1002L;
        // canPost is read right after the call, so the test requires checkEventCanPost to call
        // back before it returns.
        ActivityHelper.checkEventCanPost(act, premium, (ret, ev) -> canPost[0] = ret);
        assertEquals(Boolean.FALSE, canPost[0]);
    }
}
