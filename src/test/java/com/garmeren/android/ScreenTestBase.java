package com.garmeren.android;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for screen tests: a fresh stand-in for each test, signing in as the login screen
 * does, and waiting on the main looper.
 */
public abstract class ScreenTestBase {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    public static Event logInAs(String email) throws Exception {
        final TestBackend.Result<Event> login = new TestBackend.Result<>();
        UserProxy.getInstance().login(email, "secret", new EventCallback() {
            @Override
            public void callback(Event event) {
                login.set(ret, error, event);
            }
        });
        login.get();
        assertEquals(1, login.ret);
        return login.value;
    }

    /** Runs the main looper (and its clock) until the condition holds, for up to 20 s (a loaded machine). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The next activity the given one starts, waiting for it. */
    public static Intent nextStarted(Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The view with this id in any window shown (e.g. RTCController's call windows), or null. */
    public static View inWindows(int id) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View window : new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())) {
            if (window.findViewById(id) != null) {
                return window.findViewById(id);
            }
        }
        return null;
    }
}
