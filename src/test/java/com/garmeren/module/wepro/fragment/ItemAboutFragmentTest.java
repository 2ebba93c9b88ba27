/*
 * Hosts ItemAboutBioFragment in a bare activity, with a backend server started for each test and a
 * user logged in. The test class subscribes itself to the bus to count WeprofileNeedRefreshEvent.
 * The test types a bio, clicks save and waits until the activity is finishing, then expects
 * exactly one refresh event. It reads the chats of 2001 back through EventProxy.command and picks
 * the one with PhotoID 2. Finally it opens a new fragment on that chat's ID and waits for the edit
 * box to show the saved text.
 */
package com.garmeren.module.wepro.fragment;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.wepro.event.WeprofileNeedRefreshEvent;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A wepro section editor as ChangeItemActivity hosts it (photoID 2, the bio): the text is saved as
 * the section chat of the profile channel, the profile is told to refresh and the screen closes;
 * opened again on that chat, the editor shows the saved text.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemAboutFragmentTest {
    private BackendServer server;
    /**
     * A fresh test instance is made for each test method, so this starts at 0 and counts only
     * events from the current test.
     */
    private int refreshes;

    /**
     * Its content view is a container with the ll_container ID, which host() adds the fragment to;
     * the transaction needs a view with that ID.
     */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.ll_container);
            setContentView(container);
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
        // Registering the test object itself is what routes events to whenRefresh; tearDown
        // unregisters it before the server stops.
        EventBus.getBus().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getBus().unregister(this);
        server.stop();
    }

    @Subscribe
    public void whenRefresh(WeprofileNeedRefreshEvent ev) {
        refreshes++;
    }

    /**
     * setup() takes the activity through create, start and resume. commit() only schedules the
     * transaction, so idling the main looper afterwards runs it and the fragment's views exist
     * when this returns.
     */
    private HostActivity host(Fragment fragment) {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(R.id.ll_container, fragment, "itemPage").commit();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Checks the condition first, then sleeps 50 ms of real time and advances the main looper's
     * clock by 50 ms. Background threads and posted or delayed main-thread work both get to run.
     * The assertion fails once 10 000 ms of wall time pass without the condition holding.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void bioIsSavedAsTheSectionChatAndShownAgain() throws Exception {
        final HostActivity activity = host(ItemAboutBioFragment.newInstance(2001L, 0L));
        ((EditText) activity.findViewById(R.id.item_about_edit)).setText("I build bridges.");
        activity.findViewById(R.id.item_about_save_btn).performClick();
        // The save counts as finished when the activity is finishing, which is how the screen
        // closing shows up here.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Exactly one is required, so a duplicate refresh event fails the test as surely as a
        // missing one.
        assertEquals(1, refreshes);

        final TestBackend.Result<List<Chat>> sections = new TestBackend.Result<>();
        EventProxy.getInstance().command(2001L, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                sections.set(ret, error, chats);
            }
        });
        // If several chats have PhotoID 2, the last one in the list wins; if none does, bio stays
        // null and the next assertion throws NullPointerException.
        Chat bio = null;
        for (Chat chat : sections.get()) {
            if (chat.PhotoID == 2) {
                bio = chat;
            }
        }
        assertEquals("I build bridges.", bio.Message);

        // This is a new activity and fragment, so the text can only come from what the fragment
        // loads for bio.ID, not from the first edit box.
        HostActivity again = host(ItemAboutBioFragment.newInstance(2001L, bio.ID));
        final EditText edit = (EditText) again.findViewById(R.id.item_about_edit);
        // The loaded text may arrive after host() returns, so the test polls rather than reading
        // the box once; a timeout in waitFor is the failure.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "I build bridges.".equals(edit.getText().toString());
            }
        });
    }
}
