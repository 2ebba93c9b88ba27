package com.garmeren.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.model.Event;
import com.garmeren.module.team.CreateTeamActivity;
import com.garmeren.module.team.CreateTeamEvent;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

import static com.garmeren.android.fragments.FragmentHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a team from the drawer's button and a bot from a channel's botAdd:// action. */
@RunWith(RobolectricTestRunner.class)
public class CreateTeamAndBotTest {
    private BackendServer server;
    private FragmentActivity caller;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        logInAs("ann@example.com");
        caller = caller();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Catches the team that the valid submit announces. team is volatile so a value written on
     * another thread is visible to the test thread once waitFor returns.
     */
    public static class Drawer {
        volatile Event team;

        @Subscribe
        public void whenTeamCreated(CreateTeamEvent ev) {
            team = ev.team;
        }
    }

    @Test
    public void createTeamPostsTheNewTeam() throws Exception {
        CreateTeamActivity.createTeam(caller);
        Activity form = started(caller, CreateTeamActivity.class);
        form.findViewById(R.id.team_submit_btn).performClick();
        // With an empty title the form must stay open and show the enter-name toast; no bus
        // subscriber is registered yet at this point.
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.team_enter_name), ShadowToast.getTextOfLatestToast());

        Drawer drawer = new Drawer();
        EventBus.getBus().register(drawer);
        try {
            ((EditText) form.findViewById(R.id.team_title_edit)).setText("Night Owls");
            form.findViewById(R.id.team_submit_btn).performClick();
            waitFor(form::isFinishing);
        } finally {
            // Unregistering in finally keeps this subscriber from receiving events in later tests
            // even when waitFor fails.
            EventBus.getBus().unregister(drawer);
        }
        // The title typed into the form comes back in the event's team as DeviceName.
        assertEquals("Night Owls", drawer.team.DeviceName);
        assertTrue(drawer.team.isTeam());
    }

    @Test
    public void botAddOffersTheKindsAndCreatesTheBot() throws Exception {
        Event team = new Event();
        team.ID = 3020L;
        ActivityHelper.executeActionCommand(caller, team, "botAdd://");
        AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must offer three kinds; clicking position 1, the second, opens
        // CreateBotActivity titled with bot_ama.
        assertEquals(3, kinds.getListView().getAdapter().getCount());
        shadowOf(kinds).clickOnItem(1);
        Activity form = started(caller, CreateBotActivity.class);
        assertEquals(form.getString(R.string.bot_ama), text(form, R.id.actionbar_title));

        form.findViewById(R.id.bot_create_btn).performClick();
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.bot_enter_name), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.bot_name_edit)).setText("Ask Ann");
        ((EditText) form.findViewById(R.id.bot_topic_edit)).setText("Design questions");
        form.findViewById(R.id.bot_create_btn).performClick();
        waitFor(form::isFinishing);
        // A finished bot form reports RESULT_OK to its caller, and its last toast is bot_created.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(form.getString(R.string.bot_created), ShadowToast.getTextOfLatestToast());
    }
}
