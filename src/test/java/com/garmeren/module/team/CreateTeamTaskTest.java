/*
 * Runs CreateTeamTask against the backend server from TestBackend.start(), which setUp starts and
 * tearDown stops for each test. setUp logs a user in and requires ret 1 before any test runs. The
 * test registers a bus subscriber, starts the task and pumps the Robolectric main looper until the
 * task's callback delivers a team or ten seconds pass. It then checks the callback's team, the
 * team the subscriber caught from CreateTeamEvent, and that EventProxy.getList for
 * AppConfiguration's PROFILE_ID returns an entry with the same ID.
 */
package com.garmeren.module.team;

import android.app.Activity;
import android.os.Looper;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.TestBackend;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Request 45 ("addTeam://" then a title): CreateTeamTask creates the team, the drawer hears
 * CreateTeamEvent, and the team is among the user's teams.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateTeamTaskTest {
    private BackendServer server;

    /**
     * Keeps the team of the last CreateTeamEvent it receives while registered; the test reads it
     * only after the wait loop.
     */
    public static class DrawerStandIn {
        public Event team;

        @Subscribe
        public void whenTeamCreated(CreateTeamEvent ev) {
            team = ev.team;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        final TestBackend.Result<Event> login = new TestBackend.Result<>();
        UserProxy.getInstance().login("ann@example.com", "secret", new EventCallback() {
            @Override
            public void callback(Event event) {
                login.set(ret, error, event);
            }
        });
        login.get();
        assertEquals(1, login.ret);
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so this one must stop even when the test
        // fails.
        server.stop();
    }

    @Test
    public void createsTheTeamAndTellsTheDrawer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawerStandIn drawer = new DrawerStandIn();
        EventBus.getBus().register(drawer);
        // The anonymous callback can only capture effectively final locals, so it writes into a
        // one-element array.
        final Event[] created = new Event[1];
        new CreateTeamTask(activity, "Night Owls", new CreateTeamTask.CreateCallback() {
            @Override
            public void callback(Event team) {
                created[0] = team;
            }
        }).start();
        // Idling the main looper runs whatever has been posted to it, so callbacks sent to the
        // main thread reach the test. The loop ends when created[0] is set or after 10 000 ms; on
        // timeout, assertNotNull below fails.
        long end = System.currentTimeMillis() + 10000;
        while (created[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Unregistering before the asserts means a failed assertion cannot leave this subscriber
        // on the bus for later tests.
        EventBus.getBus().unregister(drawer);

        assertNotNull("no team created", created[0]);
        assertEquals("Night Owls", created[0].DeviceName);
        assertTrue(created[0].isTeam());
        // If no CreateTeamEvent arrived, drawer.team is null and this line throws
        // NullPointerException, which still fails the test.
        assertEquals(created[0].ID, drawer.team.ID);

        final TestBackend.Result<List<Event>> teams = new TestBackend.Result<>();
        EventProxy.getInstance().getList(AppConfiguration.get().PROFILE_ID.toString(), 6, true, new EventCallback() {
            @Override
            public void callback(List<Event> list) {
                teams.set(ret, error, list);
            }
        });
        boolean listed = false;
        for (Event e : teams.get()) {
            // With |= any single match in the list sets listed; the loop never stops early.
            listed |= e.ID.equals(created[0].ID);
        }
        assertTrue("the new team is not among the user's teams", listed);
    }
}
