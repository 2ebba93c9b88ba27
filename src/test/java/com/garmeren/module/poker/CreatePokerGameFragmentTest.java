/*
 * Checks that creating a poker game from a channel's bundle closes the screen with a result and
 * leaves a matching room on the backend. The test starts TestBackend and logs in on its own, then
 * hosts the fragment in a bare FragmentActivity. After pressing create, it pumps the main looper
 * until the activity finishes. It then reads the new likeId from the result intent and looks it up
 * among the channel's likes, fetched with EventProxy.command.
 */
package com.garmeren.module.poker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "botAdd://3001?Friday Poker": ContainerActivity hands the extras to the fragment through
 * setBundle; creating the game makes a poker room in that channel and returns RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
public class CreatePokerGameFragmentTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server.
     */
    private BackendServer server;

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
        // login.get() returns the login event; the test goes on only if the login's ret is 1.
        login.get();
        assertEquals(1, login.ret);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void createsAPokerRoomInTheChannel() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle extras = new Bundle();
        extras.putLong("eventid", 3001L);
        extras.putString("para_text", "Friday Poker");
        extras.putString("class_path", CreatePokerGameFragment.class.getName());
        CreatePokerGameFragment fragment = new CreatePokerGameFragment();
        // The bundle is given before the fragment is added, so its extras are in place when the
        // view is built and the title field is checked.
        fragment.setBundle(extras);
        // commitNow attaches the fragment synchronously, so getView() below already returns the
        // view.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        EditText title = (EditText) fragment.getView().findViewById(R.id.poker_title_edit);
        assertEquals("Friday Poker", title.getText().toString());
        fragment.getView().findViewById(R.id.poker_create_btn).performClick();

        // Idling the main looper lets posted work run; the 10 s deadline ends the loop, and a
        // screen that never closes then fails the assertion below.
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the screen did not close", activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        long likeId = shadow.getResultIntent().getLongExtra("likeId", 0);

        final TestBackend.Result<List<Like>> rooms = new TestBackend.Result<>();
        // Lists the channel's likes; the loop keeps the one whose ID equals the likeId returned by
        // the screen.
        EventProxy.getInstance().command(3001L, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                rooms.set(ret, error, likes);
            }
        });
        Like game = null;
        for (Like l : rooms.get()) {
            if (l.ID == likeId) {
                game = l;
            }
        }
        assertEquals("Friday Poker", game.Title);
        // Type is compared as a boxed Integer, so the Object overload of assertEquals compares it
        // with the Integer field.
        assertEquals(Integer.valueOf(Chat.TYPE_POKER), game.Type);
    }
}
