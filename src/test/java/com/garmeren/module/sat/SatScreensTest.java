/*
 * Opens each SAT screen through the entry points the app uses and checks what it shows, what it
 * validates and what it hands back. Those entry points are ActivityHelper.goItem,
 * PracticeActivity.go, an action command and FilterHomeDataActivity.goActivty. Every test runs
 * against a TestBackend started in setUp and stopped in tearDown, after signing in. html() reads
 * question text from the WebView's last loadDataWithBaseURL call. Practice question banks are PUT
 * to a local upload address, so a posted chat's pageurl can point at them. The filter test
 * registers a Deck subscriber on EventBus to capture what the filter screen posts.
 */
package com.garmeren.module.sat;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.events.FilterCollegeRefresh;
import com.garmeren.android.events.FilterRefresh;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.module.cupid.activity.FilterHomeDataActivity;
import com.garmeren.module.sat.test.PracticeActivity;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.BackendServer;

import static com.garmeren.android.fragments.FragmentHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SAT screens (question with statistics, practice, AMA points) and the cupid/college filter host. */
@RunWith(RobolectricTestRunner.class)
public class SatScreensTest {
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
     * Returns the data of the last loadDataWithBaseURL call that Robolectric recorded. Before any
     * load that record is null, so callers wait for a load first.
     */
    private static String html(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.content_web_view)).getLastLoadDataWithBaseURL().data;
    }

    /** A type-75 item of a timeline: SatActivity shows its question and the question's statistics. */
    @Test
    public void satShowsTheQuestionAndItsStatistics() throws Exception {
        // The wait covers both the statistics and the WebView's question load; the assertions
        // below need both to be done.
        Chat chat = post(3001L, "type", 75, "title", "101");
        ActivityHelper.goItem(caller, null, chat);
        final Activity sat = started(caller, SatActivity.class);
        waitFor(() -> "80.00%".equals(text(sat, R.id.tv_correctresponses_count))
                && shadowOf((WebView) sat.findViewById(R.id.content_web_view)).getLastLoadDataWithBaseURL() != null);
        assertEquals("120", text(sat, R.id.tv_totalresponses_count));
        assertEquals("Math with Calculator", text(sat, R.id.tv_section));
        // The expected HTML joins the prompt and the choices with no separator between them.
        assertEquals("If 3x + 5 = 20, what is x?A) 3 B) 5 C) 7 D) 15", html(sat));
    }

    /** Puts a question bank file on the stand-in's storage and returns its address. */
    private static String upload(String name, String json) throws Exception {
        String url = "http://localhost:18765/upload/sat/" + name;
        // The address returned is the one the body was PUT to, so it can be used directly as a
        // chat's pageurl.
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        OutputStream out = put.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        // The 200 check stops the test before a practice screen tries to load a file that was not
        // stored.
        assertEquals(200, put.getResponseCode());
        return url;
    }

    /** A type-76 item: PracticeActivity shows the question at the chat's link and grades the answer typed. */
    @Test
    public void practiceGradesTheTypedAnswer() throws Exception {
        // One Numeric Input question whose only accepted value is 5, which is the answer typed
        // below.
        String url = upload("201.json", "[{\"item_id\":\"201\",\"section\":\"Math\",\"sub_section\":\"Math with Calculator\","
                + "\"prompt\":\"If 2x = 10, what is x?\",\"answer\":{\"stype\":\"Numeric Input\","
                + "\"values\":[{\"value\":5,\"rationale\":\"Divide by 2.\"}]}}]");
        Chat chat = post(3001L, "type", 76, "title", "Practice 1", "pageurl", url);

        PracticeActivity.go(caller, 1, 3001L, chat.ID, chat.Title);
        final Activity practice = started(caller, PracticeActivity.class);
        final View submit = practice.findViewById(R.id.practice_submit_btn);
        waitFor(() -> submit.getVisibility() == View.VISIBLE);
        assertEquals("If 2x = 10, what is x?", html(practice));
        // Submitting an empty answer only shows a toast, and the assertion follows the click
        // directly.
        submit.performClick();
        assertEquals(practice.getString(R.string.practice_enter_answer), ShadowToast.getTextOfLatestToast());

        ((EditText) practice.findViewById(R.id.edit_answer)).setText("5");
        submit.performClick();
        // "5" matches the value in the uploaded bank, so the verdict reads Correct and the submit
        // button is then hidden.
        assertEquals("Correct", text(practice, R.id.tv_rightorwrong));
        waitFor(() -> submit.getVisibility() == View.GONE);
    }

    /** Recreated (e.g. on rotation), the practice screen shows the typed-answer pane again. */
    @Test
    public void practiceSurvivesRecreation() throws Exception {
        String url = upload("202.json", "[{\"item_id\":\"202\",\"section\":\"Math\",\"prompt\":\"2x = 10?\","
                + "\"answer\":{\"stype\":\"Numeric Input\",\"values\":[{\"value\":5}]}}]");
        Chat chat = post(3001L, "type", 76, "title", "Practice 2", "pageurl", url);
        PracticeActivity.go(caller, 1, 3001L, chat.ID, chat.Title);
        // Built from the intent that PracticeActivity.go started, so recreate() rebuilds that same
        // screen.
        ActivityController<PracticeActivity> screen = Robolectric.buildActivity(PracticeActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        waitFor(() -> screen.get().findViewById(R.id.practice_submit_btn).getVisibility() == View.VISIBLE);
        // recreate() destroys and rebuilds the activity, and screen.get() then returns the new
        // instance, which is why views are looked up again afterwards.
        screen.recreate();
        waitFor(() -> screen.get().findViewById(R.id.practice_submit_btn).getVisibility() == View.VISIBLE);
        assertEquals("2x = 10?", html(screen.get()));
    }

    /** setAMA://: the expert's points and brief become a type-96 entry; the points come back as the result. */
    @Test
    public void amaSetPointPostsThePoints() throws Exception {
        // A bare Event with only the channel id set is all this command gets.
        Event channel = new Event();
        channel.ID = 3001L;
        ActivityHelper.executeActionCommand(caller, channel, "setAMA://");
        // The form must be started for a result with request code 1.
        assertEquals(1, shadowOf(caller).peekNextStartedActivityForResult().requestCode);
        Activity form = started(caller, SatAmaSetPointActivity.class);
        // Validation runs in order: with no points the price toast shows; with points but no
        // brief, the brief toast shows and the form stays open.
        form.findViewById(R.id.sat_ama_submit_btn).performClick();
        assertEquals(form.getString(R.string.form_enter_price), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.sat_ama_point_edit)).setText("30");
        form.findViewById(R.id.sat_ama_submit_btn).performClick();
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.sat_ama_enter_brief), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.sat_ama_brief_edit)).setText("Ten years of tutoring.");
        form.findViewById(R.id.sat_ama_submit_btn).performClick();
        waitFor(form::isFinishing);
        // The points typed as the text "30" must come back as the int extra cashpoints.
        assertEquals(30, shadowOf(form).getResultIntent().getIntExtra("cashpoints", 0));
    }

    /**
     * Otto subscriber that keeps the last FilterRefresh and the last FilterCollegeRefresh posted;
     * each field stays null until its event arrives.
     */
    public static class Deck {
        FilterRefresh people;
        FilterCollegeRefresh colleges;

        @Subscribe
        public void whenPeople(FilterRefresh ev) {
            people = ev;
        }

        @Subscribe
        public void whenColleges(FilterCollegeRefresh ev) {
            colleges = ev;
        }
    }

    /** The decks' filter button: the people filter (1) and the saved college filter (2) post what was chosen. */
    @Test
    public void filterHostPostsTheChosenFilter() throws Exception {
        Deck deck = new Deck();
        EventBus.getBus().register(deck);
        // The finally block unregisters the subscriber even when an assertion fails, so later
        // posts on the shared bus do not reach it.
        try {
            // Mode 1 opens the people filter. Picking female and then Done must post gender 2 and
            // store it in AppConfiguration.
            FilterHomeDataActivity.goActivty(caller, 1);
            Activity people = started(caller, FilterHomeDataActivity.class);
            people.findViewById(R.id.rbtn_female).performClick();
            shadowOf(people).clickMenuItem(R.id.action_done);
            assertTrue(people.isFinishing());
            assertEquals(2, deck.people.gender);
            assertEquals(2, AppConfiguration.get().cupid_gender);

            // Mode 2 opens the college filter, where picking public must give collegeType 1 in
            // both the event and AppConfiguration.
            FilterHomeDataActivity.goActivty(caller, 2);
            Activity colleges = started(caller, FilterHomeDataActivity.class);
            colleges.findViewById(R.id.rbtn_public).performClick();
            shadowOf(colleges).clickMenuItem(R.id.action_done);
            assertTrue(colleges.isFinishing());
            assertEquals(1, deck.colleges.collegeType);
            assertEquals(1, AppConfiguration.get().cupid_college_type);
        } finally {
            EventBus.getBus().unregister(deck);
        }
    }
}
