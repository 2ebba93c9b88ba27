package com.garmeren.android.fragments;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.TestBackend;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: hosts one fragment the way ContainerActivity does (its newInstance added to the
 * container of a plain AppCompatActivity), signs in, and waits for callbacks on the UI thread.
 */
final class FragmentHost {
    private FragmentHost() {
    }

    public static class HostActivity extends AppCompatActivity {
        static final int CONTAINER = 0x7e000001;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
        }
    }

    static HostActivity host(Fragment fragment) {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(HostActivity.CONTAINER, fragment)
                .show(fragment)
                .commit();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Moves the clock too, so delayed messages (e.g. Picasso's batched completions) run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static void logInAs(String email) throws Exception {
        final TestBackend.Result<Event> reply = new TestBackend.Result<>();
        UserProxy.getInstance().login(email, "secret", new EventCallback() {
            @Override
            public void callback(Event event) {
                reply.set(ret, error, event);
            }
        });
        reply.get();
        assertEquals(1, reply.ret);
    }
}
