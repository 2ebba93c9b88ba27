/*
 * Opens the card of account 1002 as Ann against the stub backend and drives its buttons. setUp
 * shows the card with PeopleInfoPopup.showCard, takes the latest popup window's content view and
 * waits for the name to load; tearDown dismisses the card before stopping the server. Chat is
 * checked by the room activity it starts, report by polling the report channel for the posted
 * item, block by CacheMap, and close by PeopleInfoPopup.instance being cleared.
 */
package com.garmeren.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.TestBackend;
import com.garmeren.android.R;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.dao.CacheMap;
import com.garmeren.android.fragments.FragmentHost;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.BackendServer;

import static com.garmeren.android.fragments.FragmentHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card of another account: who it is, a chat with it, a report and a block. */
@RunWith(RobolectricTestRunner.class)
public class PeopleInfoPopupTest {
    private BackendServer server;
    private FragmentHost.HostActivity activity;
    /**
     * Content view of the popup shown in setUp; every lookup by id in the tests goes through it.
     */
    private View card;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        FragmentHost.logInAs("ann@example.com");
        activity = Robolectric.buildActivity(FragmentHost.HostActivity.class).setup().get();
        PeopleInfoPopup.showCard(activity, 1002L);
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        card = window.getContentView();
        // The name is filled in after the card is shown, so setUp waits for "Ben Kim" before any
        // test reads the other fields.
        waitFor(() -> "Ben Kim".equals(text(R.id.user_name_view)));
    }

    @After
    public void tearDown() {
        // The card is dismissed before the server stops, so no card is left over when the next
        // setUp shows a new one.
        PeopleInfoPopup.dismissCard();
        server.stop();
    }

    private String text(int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the most recently shown alert dialog, then idles so the
     * confirmed action's work runs before the caller checks its effect.
     */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FragmentHost.idle();
    }

    @Test
    public void cardShowsTheAccountAndChatsWithIt() throws Exception {
        assertEquals("Developer and quiz host.", text(R.id.description_view));
        assertTrue(text(R.id.base_info_view).endsWith(" ID:1002"));

        // Chat: the 1:1 room of Ann and Ben opens.
        card.findViewById(R.id.chat_button).performClick();
        // The room is started only after asynchronous work, so the test peeks until an intent is
        // recorded and only then consumes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent room = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        // The intent must carry 4201 as roomid; 0 is only the default used when the extra is
        // missing.
        assertEquals(4201L, room.getLongExtra("roomid", 0));
    }

    @Test
    public void reportPostsToTheReportChannelAndBlockIsKept() throws Exception {
        card.findViewById(R.id.report_button).performClick();
        confirm();
        final Chat[] report = new Chat[1];
        waitFor(() -> {
            // Each poll re-reads the report channel with command; the callback keeps the first
            // chat once any is listed, and the 200 ms sleep gives the reply time to arrive before
            // the check.
            EventProxy.getInstance().command(AppConfiguration.get().reportEventId, ":", null, null, new CommandCallback() {
                @Override
                public void callback() {
                    if (!chats.isEmpty()) report[0] = chats.get(0);
                }
            });
            Thread.sleep(200);
            return report[0] != null;
        });
        assertEquals("Report item ID:(2002)", report[0].Title);
        assertEquals("Title:(User : Ben Kim)", report[0].Message);

        // The pair (1001, 1002) must not be blocked before the block button is confirmed, so the
        // later true comes from that click.
        assertFalse(CacheMap.isBlocked(activity, 1001L, 1002L));
        card.findViewById(R.id.block_button).performClick();
        confirm();
        assertTrue(CacheMap.isBlocked(activity, 1001L, 1002L));

        // Closing the card forgets it, so the next showCard builds a new one.
        card.findViewById(R.id.close_button).performClick();
        assertNull(PeopleInfoPopup.instance);
    }
}
