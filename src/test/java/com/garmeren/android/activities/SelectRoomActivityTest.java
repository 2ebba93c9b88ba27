/*
 * Drives the room picker against a local backend server, which is started and signed into before
 * the test and stopped after it. The test starts the picker the way a caller does and waits on the
 * main looper until the room list has loaded from the server. It then checks that done is refused
 * while no row is checked, and reads the result extras once one row is checked.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectRoomActivityTest {
    private BackendServer server;

    /**
     * The login reply arrives on another thread, so get() blocks until the callback has called
     * set; only then can ret be read. Every later request in the test needs this session.
     */
    @Before
    public void startBackend() throws Exception {
        server = TestBackend.start();
        final TestBackend.Result<Event> login = new TestBackend.Result<>();
        UserProxy.getInstance().login("ann@example.com", "secret", new EventCallback() {
            @Override
            public void callback(Event event) {
                login.set(ret, error, event);
            }
        });
        login.get();
        // The test treats ret 1 as a successful login; any other value stops it here, before the
        // picker runs without a session.
        assertEquals(1, login.ret);
    }

    /**
     * Stopping the server after each test means the next test starts a fresh one through
     * TestBackend.start.
     */
    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void picksARoomAndHandsBackItsUserAndName() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // As the "create group" option of ActivityHelper.showAddDialog: request 16.
        SelectRoomActivity.pickRoom(host, 16);
        // pickRoom must start the picker for a result, and it must pass through the request code
        // it was given.
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(16, asked.requestCode);
        // The picker is built from the intent that pickRoom produced, so it gets the same extras
        // as in the app.
        SelectRoomActivity picker = Robolectric.buildActivity(SelectRoomActivity.class, asked.intent).setup().get();

        ListView list = (ListView) picker.findViewById(R.id.select_room_list);
        // The list fills asynchronously. Each round runs the posted main-looper work and then
        // sleeps 25 ms, for at most 200 rounds (about 5 s). The loop stops as soon as the adapter
        // has a row.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The seed holds exactly one selectable room for this account.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ben Kim", list.getAdapter().getItem(0));

        // Nothing picked: refused with a message.
        picker.findViewById(R.id.select_room_done).performClick();
        // With nothing checked, done must leave the picker open and show the select_room_none
        // toast.
        assertFalse(picker.isFinishing());
        assertEquals(picker.getString(R.string.select_room_none), ShadowToast.getTextOfLatestToast());

        // Checking row 0 is what lets the second click on done pass.
        list.setItemChecked(0, true);
        picker.findViewById(R.id.select_room_done).performClick();
        assertTrue(picker.isFinishing());
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The three result arrays run in parallel: index 0 of ids, userids and names all describe
        // the same checked row.
        assertArrayEquals(new long[]{4201}, shadow.getResultIntent().getLongArrayExtra("ids"));
        assertArrayEquals(new long[]{1002}, shadow.getResultIntent().getLongArrayExtra("userids"));
        assertArrayEquals(new String[]{"Ben Kim"}, shadow.getResultIntent().getStringArrayExtra("names"));
    }
}
