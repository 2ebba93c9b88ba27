/*
 * Static helpers shared by the fragment tests. They host a fragment in a bare activity, open the
 * screen a caller started, sign in, post and list chats, and wait for asynchronous results. host,
 * caller and started build activities through Robolectric's lifecycle setup. started consumes the
 * next intent a caller recorded. waitFor is the common way to let main-looper work and network
 * callbacks finish, advancing the looper clock between checks. logInAs, post and list call the
 * proxies and block on TestBackend.Result until the callback arrives.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.TestBackend;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: hosts one fragment the way ContainerActivity does (its newInstance added to the
 * container of a plain AppCompatActivity), opens the screen a caller started, signs in, posts and
 * lists chats, and waits for callbacks on the UI thread.
 */
public final class FragmentHost {
    private FragmentHost() {
    }

    /**
     * Activity whose only view is an empty FrameLayout, so a fragment under test can be added to
     * it by ID without any layout resource.
     */
    public static class HostActivity extends AppCompatActivity {
        /**
         * Fixed view ID given to the container so host() can name it in the fragment transaction.
         */
        static final int CONTAINER = 0x7e000001;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
        }
    }

    public static HostActivity host(Fragment fragment) {
        // setup() runs the activity through create, start and resume before the fragment is added.
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(HostActivity.CONTAINER, fragment)
                .show(fragment)
                .commit();
        // commit() is asynchronous, so the looper is drained here so the fragment's view exists
        // when host returns.
        idle();
        return activity;
    }

    /** A plain screen to start others from, as ActivityHelper's callers are. */
    public static FragmentActivity caller() {
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** The screen that the caller just started, created from the caller's intent. */
    public static <T extends Activity> T started(Activity caller, Class<T> type) {
        // getNextStartedActivity removes the intent, so a second call sees the next started screen
        // or null.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with the intent hands the caller's extras to the new activity.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void idle() {
        // Runs the tasks already due on the main looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline on the wall clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Moves the clock too, so delayed messages (e.g. Picasso's batched completions) run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            // A real sleep gives background threads, such as HTTP calls, time to deliver their
            // results to the looper.
            Thread.sleep(50);
        }
    }

    public static void logInAs(String email) throws Exception {
        final TestBackend.Result<Event> reply = new TestBackend.Result<>();
        // Every test account signs in with the same password, "secret".
        UserProxy.getInstance().login(email, "secret", new EventCallback() {
            @Override
            public void callback(Event event) {
                reply.set(ret, error, event);
            }
        });
        reply.get();
        // Login must return ret 1; otherwise the test stops here, before any screen is opened.
        assertEquals(1, reply.ret);
    }

    public static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Posts a chat with these fields into the channel, as the signed-in user. */
    public static Chat post(long channelId, Object... namesAndValues) throws Exception {
        // Same pairing as the tests' params helper: the names sit at even positions and each value
        // follows its name.
        List<NameValue> params = NameValue.list();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.add(new NameValue((String) namesAndValues[i], namesAndValues[i + 1]));
        }
        final TestBackend.Result<Chat> posted = new TestBackend.Result<>();
        ChatProxy.getInstance().chatApi(channelId, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                posted.set(ret, error, chat);
            }
        });
        // A null chat fails the assertion here rather than later in the caller.
        assertNotNull(posted.get());
        return posted.value;
    }

    /** What the channel's ":" command lists. */
    public static CommandCallback list(long channelId) throws Exception {
        final TestBackend.Result<CommandCallback> listed = new TestBackend.Result<>();
        EventProxy.getInstance().command(channelId, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                // Passes the callback itself on, so the caller can read the fields it was given,
                // such as ret, chats and likes.
                listed.set(ret, error, this);
            }
        });
        return listed.get();
    }
}
