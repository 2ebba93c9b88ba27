/*
 * Base for the proxy tests: it starts the test backend before each test and stops it after, and
 * offers two login helpers. logIn hands back the whole Result so callers can check a failed login;
 * logInAs requires success with the shared test password and returns the signed-in event.
 */
package com.garmeren.android.httpproxy;

import com.garmeren.android.TestBackend;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import org.junit.After;
import org.junit.Before;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;

/** Starts the stand-in for each test; logIn signs in as the app's login screen does. */
public abstract class ProxyTestBase {
    /**
     * A fresh server for each test, so state changed by one test does not carry into the next.
     */
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    protected static TestBackend.Result<Event> logIn(String email, String password) throws Exception {
        final TestBackend.Result<Event> reply = new TestBackend.Result<>();
        UserProxy.getInstance().login(email, password, new EventCallback() {
            @Override
            public void callback(Event event) {
                reply.set(ret, error, event);
            }
        });
        reply.get();
        return reply;
    }

    protected static Event logInAs(String email) throws Exception {
        TestBackend.Result<Event> reply = logIn(email, "secret");
        // ret 1 is the success value; any other login fails the calling test here.
        assertEquals(1, reply.ret);
        return reply.value;
    }
}
