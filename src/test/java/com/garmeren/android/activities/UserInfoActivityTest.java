/*
 * Covers another account's profile screen, that account's name card, and the signed-in account's
 * own page, all signed in before each test. open and bensCard start their screens through the
 * screens' own goActivity helpers from a bare host activity, build the screen from the recorded
 * intent, and wait until the name view is filled, which is the sign that the profile has loaded.
 * followFlagOnServer reads the follow flag back from the backend, so the follow checks cover the
 * server as well as the button. Clicks that reach the server are checked through the inherited
 * waitFor and nextStarted.
 */
package com.garmeren.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.ScreenTestBase;
import com.garmeren.android.TestBackend;
import com.garmeren.android.fragments.FragmentHost;
import com.garmeren.android.fragments.UserInfoFragment;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.ama.AmaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * People: Ben's profile (UserInfoActivity.goActivity) with its contact actions, his name card
 * (NameCardActivity.goActivity, as the profile's card button opens it) and Ann's own page.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest extends ScreenTestBase {

    /**
     * Every screen here loads data for the signed-in session.
     */
    @Before
    public void signIn() throws Exception {
        logInAs("ann@example.com");
    }

    /**
     * Returns the current text of the TextView with the given id in that screen.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static UserInfoActivity open(long accountId) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UserInfoActivity.goActivity(host, accountId, true);
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The name view stays empty until the profile reply has been applied, so returning earlier
        // would leave tests reading blank fields.
        waitFor(() -> text(screen, R.id.user_name_view).length() > 0);
        return screen;
    }

    private static int followFlagOnServer() throws Exception {
        TestBackend.Result<Event> reply = new TestBackend.Result<>();
        // This fetches account 1002's profile straight from the server, independent of any screen.
        UserProxy.getInstance().getProfile(1002L, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                reply.set(ret, error, event);
            }
        });
        // The tests expect 2 after following and 0 after unfollowing.
        return reply.get().m_ConfirmFlag;
    }

    @Test
    public void showsTheProfileThenFollowsAndUnfollows() throws Exception {
        UserInfoActivity screen = open(1002L);
        assertEquals("Ben Kim", text(screen, R.id.user_name_view));
        assertEquals("Developer and quiz host.", text(screen, R.id.description_view));
        // The bottom action bar is visible on another account's profile.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.action_bottom_bar).getVisibility());
        // verifyId 3010 in the bundled config shows the name card button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.card_button).getVisibility());
        // Another account's face sets no profile picture.
        screen.findViewById(R.id.head_icon_view).performClick();
        // Clicking the head icon on another account's profile starts no activity.
        assertNull(shadowOf(screen).getNextStartedActivity());

        Button follow = (Button) screen.findViewById(R.id.follow_button);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        // The label changes only after the server replies, hence the wait; the flag read back
        // afterwards confirms the server state.
        waitFor(() -> "Unfollow".equals(follow.getText().toString()));
        assertEquals(2, followFlagOnServer());
        follow.performClick();
        waitFor(() -> "Follow".equals(follow.getText().toString()));
        assertEquals(0, followFlagOnServer());
    }

    @Test
    public void chatOpensTheOneToOneRoom() throws Exception {
        UserInfoActivity screen = open(1002L);
        screen.findViewById(R.id.chat_button).performClick();
        Intent room = nextStarted(screen);
        assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
        // The test expects the seed's one-to-one room and channel ids for these two accounts.
        assertEquals(4201L, room.getLongExtra("roomid", 0));
        assertEquals(1037556L, room.getLongExtra("channelid", 0));
    }

    @Test
    public void withInviteFriendAStrangerGetsAFriendRequestInsteadOfAChat() throws Exception {
        // The config is changed before the screen opens, so that the chat button checks contacts
        // first.
        AppConfiguration.get().InviteFriend = 1;
        UserInfoActivity screen = open(1002L);
        screen.findViewById(R.id.chat_button).performClick();
        // Ben is not among Ann's contacts (event 1464317).
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The dialog is showing and nothing has been started yet.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Confirming sends the friend request; the buddy_success toast appears only after the
        // server has stored it, and by then the dialog is closed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Shown only once the stand-in stored the request (type 62 under 1801946).
        waitFor(() -> screen.getString(R.string.buddy_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
    }

    private static NameCardActivity bensCard() throws Exception {
        // Opens account 1002's name card the way the profile's card button does, and waits for the
        // name to load.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NameCardActivity.goActivity(host, 1002L);
        NameCardActivity card = Robolectric.buildActivity(NameCardActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(() -> text(card, R.id.user_name_view).length() > 0);
        return card;
    }

    @Test
    public void theNameCardShowsTheCardAndItsActions() throws Exception {
        // Ben's card in the seed: city, skill, job, work dates and phone.
        NameCardActivity card = bensCard();
        assertEquals("Ben Kim", text(card, R.id.user_name_view));
        assertEquals("Seoul", text(card, R.id.city_view));
        assertEquals("Java", text(card, R.id.skill1_view));
        assertEquals("Example Inc Developer", text(card, R.id.company_job_view));
        assertEquals("2019-2023", text(card, R.id.workdate1_view));
        // The work date view is visible when the card has dates.
        assertEquals(View.VISIBLE, card.findViewById(R.id.workdate1_view).getVisibility());

        // With CALL_PHONE granted, the phone button starts ACTION_CALL with a tel: URI built from
        // the card's phone number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        card.findViewById(R.id.phone_button).performClick();
        Intent call = nextStarted(card);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());

        card.findViewById(R.id.chat_button).performClick();
        // Chat from the card opens the same one-to-one room as the profile does.
        assertEquals(4201L, nextStarted(card).getLongExtra("roomid", 0));

        card.findViewById(R.id.ask_button).performClick();
        Intent ask = nextStarted(card);
        assertEquals(AmaActivity.class.getName(), ask.getComponent().getClassName());
        // Ask opens AmaActivity for the card owner's account.
        assertEquals(1002L, ask.getLongExtra("accountId", 0));
    }

    @Test
    public void askingFromTheNameCardPostsTheQuestionToTheAmaChannel() throws Exception {
        NameCardActivity card = bensCard();
        card.findViewById(R.id.ask_button).performClick();
        // AmaActivity is built from the intent the ask button started.
        AmaActivity ama = Robolectric.buildActivity(AmaActivity.class, nextStarted(card)).setup().get();
        ((EditText) ama.findViewById(R.id.ama_question_edit)).setText("Where to start with Java?");
        // After a successful post the screen finishes and shows the "Posted" toast.
        ama.findViewById(R.id.ama_submit_btn).performClick();
        waitFor(ama::isFinishing);
        assertEquals("Posted", ShadowToast.getTextOfLatestToast());
        // The first chat in the AMA event list holds the question text and the AMA type.
        Chat asked = FragmentHost.list(Event.EVENT_AMA).chats.get(0);
        assertEquals("Where to start with Java?", asked.Message);
        assertEquals(Chat.TYPE_AMA, asked.Type.intValue());
    }

    @Test
    public void myPageShowsTheSignedInAccount() throws Exception {
        // Built with no intent, the page hosts UserInfoFragment in my_container and shows the
        // signed-in account, with the edit button visible.
        PerMyPageActivity page = Robolectric.buildActivity(PerMyPageActivity.class).setup().get();
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.my_container) instanceof UserInfoFragment);
        waitFor(() -> text(page, R.id.user_name_view).length() > 0);
        assertEquals("Ann Lee", text(page, R.id.user_name_view));
        assertEquals(View.VISIBLE, page.findViewById(R.id.edit_button).getVisibility());
    }
}
