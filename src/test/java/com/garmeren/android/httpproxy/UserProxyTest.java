/*
 * Tests UserProxy sessions and profiles against the test backend. The profile and follow helpers
 * wrap the asynchronous calls, with follow requiring ret 1. The tests cover failed logins leaving
 * no session, a follow then unfollow seen through a profile flag, and the host user and local
 * profile read back after a simulated restart.
 */
package com.garmeren.android.httpproxy;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.TestBackend;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UserProxyTest extends ProxyTestBase {

    private static Event profile(Long accountId) throws Exception {
        final TestBackend.Result<Event> reply = new TestBackend.Result<>();
        UserProxy.getInstance().getProfile(accountId, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                reply.set(ret, error, event);
            }
        });
        return reply.get();
    }

    /**
     * Follows or unfollows by the profile event's id and fails the test unless the call reports
     * ret 1.
     */
    private static void follow(Long eventId, boolean follow) throws Exception {
        final TestBackend.Result<Void> reply = new TestBackend.Result<>();
        UserProxy.getInstance().confirmFollow(eventId, follow, new BaseCallback() {
            @Override
            public void callback() {
                reply.set(ret, error, null);
            }
        });
        reply.get();
        assertEquals(1, reply.ret);
    }

    @Test
    public void aWrongPasswordKeepsNoSession() throws Exception {
        assertEquals(0, logIn("ann@example.com", "wrong").ret);
        assertEquals(0, logIn("", "").ret);
        // After the failed attempts, neither the configured GID nor a host user is set.
        assertNull(AppConfiguration.get().GID);
        assertNull(UserProxy.getInstance().getHostUser());
    }

    @Test
    public void profilesAndFollowing() throws Exception {
        logInAs("ann@example.com");
        Event ben = profile(1002L);
        assertEquals(Long.valueOf(1002), ben.AccountID);
        assertEquals("Ben", ben.FirstName);

        // Follows by the profile event's id ben.ID, not the account id 1002.
        follow(ben.ID, true);
        // The flag reads 2 after following and 0 after unfollowing, re-read from a fresh profile
        // call each time.
        assertEquals(Integer.valueOf(2), profile(1002L).m_ConfirmFlag);
        follow(ben.ID, false);
        assertEquals(Integer.valueOf(0), profile(1002L).m_ConfirmFlag);
    }

    @Test
    public void hostUserAndLocalProfileOutliveARestart() throws Exception {
        logInAs("ann@example.com");
        // After the restart, the values below must come from what the login stored, not from
        // objects still in memory.
        TestBackend.restartProcess();
        User host = UserProxy.getInstance().getHostUser();
        assertEquals("ann@example.com", host.UserID);
        assertEquals(Long.valueOf(1001), AppConfiguration.get().ACCOUNT_ID);
        Event local = UserProxy.getInstance().getLocalProfile(AppConfiguration.get().PROFILE_ID);
        assertEquals("Ann", local.FirstName);
        // The profile event's id is 2001 while the account id is 1001; PROFILE_ID selects the
        // former.
        assertEquals(Long.valueOf(2001), local.ID);
    }
}
