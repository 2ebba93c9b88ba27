/*
 * Drives the trivia screen end to end in Robolectric against a backend started for each test. play
 * launches the card item through ActivityHelper, reads back the intent it starts, builds a
 * ContainerActivity from that intent, answers both cards and waits for the pair result. The two
 * tests differ only in which options play picks, and they check the result title, the counts and
 * what the pair button does. The screen controller is kept in a field so tearDown can destroy it
 * before the server stops.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.RoomActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.widget.HVViewPager;
import com.garmeren.module.gram.GramPageAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A trivia set (ContainerActivity 21, as a Type-50 chat with related quiz chats opens it): answer
 * every card, then the pair result.
 */
@RunWith(RobolectricTestRunner.class)
public class TriviaTest {
    private BackendServer server;
    /**
     * Set by play; it stays null when a test fails before launching, which is why tearDown checks
     * it.
     */
    private ActivityController<ContainerActivity> screen;

    @Before
    public void setUp() throws Exception {
        // The backend starts before the login so the sign-in request has a server to reach.
        server = TestBackend.start();
        FragmentHost.logInAs("ann@example.com");
    }

    @After
    public void tearDown() {
        // off the bus, so a later test's answers reach only its own screen
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        server.stop();
    }

    /** Opens Ben's set of two quizzes, answers each card on screen, and returns the trivia screen. */
    private ContainerActivity play(boolean allRight) throws Exception {
        ActivityController<ContainerActivity> launcher = Robolectric.buildActivity(ContainerActivity.class);
        // The launcher activity is never set up; it only serves as the caller whose started intent
        // is captured from its shadow on the next line.
        ActivityHelper.goCardItem(launcher.get(), 9002L, Arrays.asList(9201L, 9202L), "Trivia", 1002L);
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        // The default of 0 makes a missing flag extra fail this check rather than pass.
        assertEquals(21, intent.getIntExtra("flag", 0));
        screen = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        final ContainerActivity activity = screen.get();
        // The 2 matches the two quiz ids passed to goCardItem above.
        final HVViewPager pager = CardDeckTest.pages(activity, 2);
        final TextView score = activity.findViewById(R.id.card_percentage_tv);
        // Waiting for the starting score keeps the first click from landing before the screen has
        // loaded its cards.
        FragmentHost.waitFor(() -> "0%\nCorrect".equals(score.getText().toString()));
        for (int page = 0; page < 2; page++) {
            final int current = page;
            // The pager moves on only after an answer, so clicking before it reaches this index
            // would hit the previous card again.
            FragmentHost.waitFor(() -> pager.getCurrentItem() == current);
            View card = currentCard(pager);
            String question = ((TextView) card.findViewById(R.id.tv_question)).getText().toString();
            // Card order is not assumed; the capital question is recognised by its text.
            boolean france = question.startsWith("Capital");
            // With allRight, the capital card gets option1 and the other card option2, so both are
            // right; otherwise both get option2, which makes the capital card wrong and the other
            // right, giving the 1 right and 1 wrong that the miss test expects.
            int option = france ? (allRight ? R.id.tv_option1 : R.id.tv_option2) : R.id.tv_option2;
            card.findViewById(option).performClick();
            // Each of the two cards is worth half, so the score reads 50.0% after page 0 and
            // 100.0% after page 1; in the miss run it is not awaited because the value shown
            // depends on which card comes first.
            final String expected = allRight ? (page == 0 ? "50.0%\nCorrect" : "100.0%\nCorrect") : null;
            if (expected != null) {
                FragmentHost.waitFor(() -> expected.equals(score.getText().toString()));
            }
        }
        // the quizzer's face, blurred less as the score rises
        assertNotNull(((ImageView) activity.findViewById(R.id.card_userImageView)).getDrawable());
        // The pair button appearing marks the result view, which both tests read right after play
        // returns.
        FragmentHost.waitFor(() -> activity.findViewById(R.id.pair_chat_btn) != null);
        return activity;
    }

    @Test
    public void allRightIsAMatchThatOpensTheOneToOneRoom() throws Exception {
        // with the app-wide bottom ads on, the result shows them under the pair
        AppConfiguration.get().bottomAds = 1;
        final ContainerActivity activity;
        try {
            activity = play(true);
            FragmentHost.waitFor(() -> activity.findViewById(R.id.bottom_ads_container).getVisibility() == View.VISIBLE);
        } finally {
            // AppConfiguration.get() is shared by every test, so the flag is reset in finally even
            // when play or the wait fails.
            AppConfiguration.get().bottomAds = 0;
        }
        assertEquals("It's a match", CardDeckTest.text(activity, R.id.pair_title_tv));
        assertEquals("2 question right, 0 wrong", CardDeckTest.text(activity, R.id.pair_num_tv));
        assertEquals("Chat Now", CardDeckTest.text(activity, R.id.pair_chat_btn));
        activity.findViewById(R.id.pair_chat_btn).performClick();
        // Ann and Ben's room of the seed
        assertEquals(4201L, CardDeckTest.started(activity, RoomActivity.class).getLongExtra("roomid", 0));
    }

    @Test
    public void aMissOffersKeepPlayingWhichCloses() throws Exception {
        ContainerActivity activity = play(false);
        assertEquals("Sorry, so close", CardDeckTest.text(activity, R.id.pair_title_tv));
        assertEquals("1 question right, 1 wrong", CardDeckTest.text(activity, R.id.pair_num_tv));
        assertEquals("Keep Playing", CardDeckTest.text(activity, R.id.pair_chat_btn));
        activity.findViewById(R.id.pair_chat_btn).performClick();
        // Unlike the match case, the button here starts no activity and only finishes the trivia
        // screen.
        assertTrue(activity.isFinishing());
    }

    private static View currentCard(HVViewPager pager) {
        // Reads the card view from the adapter for the pager's current index, so it always returns
        // the card on screen after the wait above.
        return ((GramPageAdapter) pager.getAdapter()).getCardViewAt(pager.getCurrentItem());
    }

}
