/*
 * Exercises the pages PageItemFragmentHelper builds for card-deck sections against the stub
 * backend. These are a plain CardFragment deck of image, video and vote cards, and the
 * QuizContainerFragment show, which alternates countdown fragments with a timed question deck.
 * Each test loads a section with event and adds the chosen fragment to a FragmentHost activity
 * through page. It then waits on the pager, cards, bus events and backend comments through the
 * static helpers below. Votes are checked three ways: the MoveToNextEvent posted on the EventBus,
 * the percentages and marks drawn on the card, and the answer comment read back with myAnswers.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.events.zorro.MoveToNextEvent;
import com.garmeren.android.fragments.helper.PageItemFragmentHelper;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.widget.HVViewPager;

import com.garmeren.module.zorro.fragment.CountdownFragment;
import com.garmeren.module.zorro.fragment.CountdownOneMinFragment;
import com.garmeren.module.zorro.fragment.QuizContainerFragment;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card deck of a channel (timelineStyle 1), as a tab page gets it from PageItemFragmentHelper. */
@RunWith(RobolectricTestRunner.class)
public class CardDeckTest {
    /**
     * Stub backend that serves this test's requests; it is stopped in tearDown.
     */
    private BackendServer server;
    /**
     * Controller of the activity page last built; tests that recreate the screen reach the current
     * activity through it, and tearDown destroys it unless a test has already cleared it.
     */
    ActivityController<FragmentHost.HostActivity> host;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        FragmentHost.logInAs("ann@example.com");
    }

    @After
    public void tearDown() {
        // off the bus, so a later test's events reach only its own screen
        if (host != null) {
            host.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * Fetches the event synchronously: EventProxy answers through the callback, which hands ret,
     * error and the event to the Result, and get blocks until that happens.
     */
    static Event event(long id) throws Exception {
        final TestBackend.Result<Event> reply = new TestBackend.Result<>();
        EventProxy.getInstance().getEvent(id, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                // ret and error are inherited fields of EventCallback, referenced unqualified from
                // the anonymous class.
                reply.set(ret, error, event);
            }
        });
        return reply.get();
    }

    /** The host activity, then the page fragment the helper picks for the section, added to it. */
    FragmentHost.HostActivity page(long sectionId, Class<?> expected) throws Exception {
        Event section = event(sectionId);
        host = Robolectric.buildActivity(FragmentHost.HostActivity.class).setup();
        FragmentHost.HostActivity activity = host.get();
        // Asserting the class here fails fast when the section maps to a page type other than the
        // one the test drives.
        Fragment fragment = new PageItemFragmentHelper(activity, section, 0, null, null, null).getPagerItemFragmentHelper();
        assertEquals(expected, fragment.getClass());
        activity.getSupportFragmentManager().beginTransaction()
                .add(FragmentHost.HostActivity.CONTAINER, fragment).show(fragment).commit();
        // Runs pending main-thread work so the committed fragment is attached before the test
        // looks for its views.
        FragmentHost.idle();
        return activity;
    }

    @Test
    public void swipingPlaysOnlyTheCurrentCardAndATapOpensThePost() throws Exception {
        FragmentHost.HostActivity activity = page(9001, CardFragment.class);
        final HVViewPager pager = pages(activity, 2);
        // newest first: the still image "Sunrise", then the video "Surf clip"
        View image = cardOf(pager, "Sunrise");
        View video = cardOf(pager, "Surf clip");
        assertEquals(View.VISIBLE, image.findViewById(R.id.cover_image_view).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.cover_video_view).getVisibility());

        // Making the video card current hides its play icon, and moving back to the image card
        // shows it again, so only the current card plays.
        pager.setCurrentItem(1);
        FragmentHost.idle();
        assertEquals(View.GONE, video.findViewById(R.id.play_imageView).getVisibility());
        pager.setCurrentItem(0);
        FragmentHost.idle();
        assertEquals(View.VISIBLE, video.findViewById(R.id.play_imageView).getVisibility());

        // A tap on the image card opens HLSPlayerActivity with the post's id, 9101, as CHAT_ID.
        image.performClick();
        assertEquals(9101L, started(activity, HLSPlayerActivity.class).getLongExtra("CHAT_ID", 0));
    }

    @Test
    public void aTextVoteSendsTheVoteAndItsRecordShowsTheResultAndMovesOn() throws Exception {
        FragmentHost.HostActivity activity = page(9002, CardFragment.class);
        final HVViewPager pager = pages(activity, 3);
        final List<MoveToNextEvent> moves = new ArrayList<>();
        // Otto delivers MoveToNextEvent to any @Subscribe method of a registered object, so this
        // listener collects every one the deck posts.
        Object listener = new Object() {
            @Subscribe
            public void when(MoveToNextEvent ev) {
                moves.add(ev);
            }
        };
        EventBus.getBus().register(listener);
        try {
            // a poll (no right answer, 1 vote on each option): pick "Summer"
            final View poll = cardOf(pager, R.id.tv_question, "Best season?");
            assertEquals("Summer", text(poll, R.id.tv_option2));
            poll.findViewById(R.id.tv_option2).performClick();
            FragmentHost.waitFor(() -> moves.size() == 1);
            // The event names the post (9203), the position of the picked option (2) and that
            // option's text.
            assertEquals(9203L, moves.get(0).chatId);
            assertEquals(2, moves.get(0).selectLocation);
            assertEquals("Summer", moves.get(0).extraInfo);
            // With four options at one vote each, the pick makes five votes: Summer has 2 of 5,
            // giving 40.0%, and each other option has 1 of 5, giving 20.0%.
            assertEquals("20.0%", text(poll, R.id.tv_percentage1));
            assertEquals("40.0%", text(poll, R.id.tv_percentage2));
            assertEquals("20.0%", text(poll, R.id.tv_percentage4));
            // the record of the vote: a comment with the option number
            FragmentHost.waitFor(() -> myAnswers(9002, 9203).contains("2"));
            // no show: the deck moves on by itself
            int before = pager.getCurrentItem();
            // Waits for the pager to advance by one on its own, with no swipe.
            FragmentHost.waitFor(() -> pager.getCurrentItem() == before + 1);

            // a quiz (right answer 2): a wrong pick marks it red and the right one green
            View quiz = cardOf(pager, R.id.tv_question, "2 + 2 = ?");
            // Option 3 is wrong here; the card then colours the right option 2 green and the
            // picked option red.
            quiz.findViewById(R.id.tv_option3).performClick();
            FragmentHost.waitFor(() -> moves.size() == 2);
            assertFalse(moves.get(1).correctAnswer);
            int green = activity.getResources().getColor(R.color.sure_color1);
            int red = activity.getResources().getColor(R.color.error_color1);
            assertEquals(green, colour(quiz, R.id.tv_option2));
            assertEquals(red, colour(quiz, R.id.tv_option3));
            // a second tap is ignored
            quiz.findViewById(R.id.tv_option2).performClick();
            FragmentHost.idle();
            // Still two events, so a second tap on an answered quiz card posts nothing.
            assertEquals(2, moves.size());
        } finally {
            // Unregistered in finally, so the listener stops collecting even after a failed
            // assertion.
            EventBus.getBus().unregister(listener);
        }
    }

    @Test
    public void theQuizShowCountsDownThenAsksAndAnswersAndCountsDownAgain() throws Exception {
        ShadowLog.setCaptureLogsEnabled(false); // the countdowns log on every poll
        try {
            final FragmentHost.HostActivity activity = page(9003, QuizContainerFragment.class);
            // the show is at minute 00 of every hour
            FragmentHost.waitFor(() -> activity.findViewById(R.id.count_down_tv) != null || activity.findViewById(R.id.one_min_countdown) != null);
            // Which countdown appears depends on the real clock: the long count_down_tv, or the
            // one-minute view when the show is under a minute away; in the long case it is run
            // down to its last minute first.
            if (activity.findViewById(R.id.count_down_tv) != null) {
                tickUntil(activity, R.id.count_down_tv, "00:01:00");
                waitFor(activity, R.id.one_min_countdown);
                assertEquals(1, countOf(activity, CountdownOneMinFragment.class));
            }
            // The one-minute countdown reaching "00" starts the show: three question cards load,
            // and both countdown fragments leave the screen.
            tickUntil(activity, R.id.one_min_countdown, "00");
            final HVViewPager pager = pages(activity, 3);
            assertEquals(0, countOf(activity, CountdownFragment.class) + countOf(activity, CountdownOneMinFragment.class));

            // a timed question: the right answer gives the "right" end page
            View question = cardOf(pager, R.id.question_text, "Largest planet?");
            assertEquals("Jupiter", text(question, R.id.option3_text));
            question.findViewById(R.id.option3_text).performClick();
            // A right answer on the timed card brings up the end page with the "right" message,
            // and option 3 is recorded as the answer comment.
            final TextView result = waitFor(activity, R.id.result_info_tv);
            assertEquals("Wow\nYou Are Right", result.getText().toString());
            FragmentHost.waitFor(() -> myAnswers(9003, 9301).contains("3"));
            // Continue hides the end page, and the deck moves on to the next card.
            activity.findViewById(R.id.continue_btn).performClick();
            FragmentHost.idle();
            assertEquals(View.GONE, activity.findViewById(R.id.ending_page_layout).getVisibility());
            assertEquals(1, pager.getCurrentItem());

            // a yes/no question: "Yes" is right, and its bar is marked so
            View yesNo = cardOf(pager, R.id.question_text, "Sun quiz");
            yesNo.findViewById(R.id.yes_edit).performClick();
            FragmentHost.waitFor(() -> activity.findViewById(R.id.ending_page_layout).getVisibility() == View.VISIBLE);
            assertEquals("Wow\nYou Are Right", text(activity, R.id.result_info_tv));
            // bg_correct on the Yes bar (percentage_option5) marks Yes as the right answer.
            assertEquals(R.mipmap.bg_correct, mark(yesNo, R.id.percentage_option5));
            activity.findViewById(R.id.continue_btn).performClick();
            FragmentHost.idle();
            assertEquals(2, pager.getCurrentItem());

            // a photo quiz: a wrong pick gives the "wrong" end page with the right answer
            View photos = cardOf(pager, R.id.question_text_photo_poll, "Which is a cat?");
            // Picking the third photo is wrong, so the end page names the right photo file.
            photos.findViewById(R.id.precentTv3).performClick();
            FragmentHost.waitFor(() -> text(activity, R.id.result_info_tv).startsWith("Sorry"));
            assertEquals("Correct Answer\na.png", ((TextView) activity.findViewById(R.id.correct_answer_tv)).getText().toString());
            // closing goes back to the countdown to the next show
            activity.findViewById(R.id.close_btn).performClick();
            FragmentHost.idle();
            assertEquals(1, countOf(activity, CountdownFragment.class));
            // The countdown restarts at an hour or less, shown as 00:MM:SS.
            assertTrue(((TextView) activity.findViewById(R.id.count_down_tv)).getText().toString().matches("00:[0-5][0-9]:[0-5][0-9]"));
        } finally {
            // The screen is torn down here and host is cleared, so tearDown skips it and the
            // thread check below runs with the screen gone.
            host.pause().stop().destroy();
            host = null;
            ShadowLog.setCaptureLogsEnabled(true);
        }
        // the countdowns stop polling with the screen
        Thread.sleep(200);
        // After a short sleep to let threads wind down, a live thread with any Countdown class on
        // its stack means a countdown kept polling.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                assertFalse("countdown still polling", frame.getClassName().contains("Countdown"));
            }
        }
    }

    @Test
    public void theQuizShowsCountdownAndEndPageComeBackWhenTheScreenIsRecreated() throws Exception {
        ShadowLog.setCaptureLogsEnabled(false); // the countdowns log on every poll
        try {
            FragmentHost.HostActivity activity = page(9003, QuizContainerFragment.class);
            // The lambdas use host.get() because activity is reassigned after each recreate and so
            // cannot be captured; host.get() always returns the current instance.
            FragmentHost.waitFor(() -> host.get().findViewById(R.id.count_down_tv) != null || host.get().findViewById(R.id.one_min_countdown) != null);
            if (activity.findViewById(R.id.count_down_tv) != null) {
                // Recreating during the long countdown must bring it back showing a valid time.
                activity = host.recreate().get();
                FragmentHost.waitFor(() -> text(host.get(), R.id.count_down_tv).matches("00:[0-5][0-9]:[0-5][0-9]"));
                tickUntil(activity, R.id.count_down_tv, "00:01:00");
            }
            waitFor(activity, R.id.one_min_countdown);
            // Recreating during the one-minute countdown must still let it run to "00" and open
            // the deck.
            activity = host.recreate().get();
            tickUntil(activity, R.id.one_min_countdown, "00");
            cardOf(pages(activity, 3), R.id.question_text, "Largest planet?").findViewById(R.id.option3_text).performClick();
            waitFor(activity, R.id.result_info_tv);
            // Recreating with the end page up must restore the page with the same result; host is
            // left for tearDown to destroy.
            host.recreate();
            FragmentHost.waitFor(() -> "Wow\nYou Are Right".equals(text(host.get(), R.id.result_info_tv)));
        } finally {
            ShadowLog.setCaptureLogsEnabled(true);
        }
    }

    @Test
    public void aTextCardOfAPlainDeckShowsTheResultsOfAnAnsweredQuestion() throws Exception {
        FragmentHost.HostActivity activity = page(9007, CardFragment.class);
        HVViewPager pager = pages(activity, 2);
        // yes/no (Yes 3, No 1): Ann said No, Yes was right
        final View yesNo = cardOf(pager, R.id.question_text, "Tea poll");
        // In the yes/no card the question text sits in option1_text, and the yes/no row is
        // visible.
        assertEquals("Is tea a herb?", text(yesNo, R.id.option1_text));
        assertEquals(View.VISIBLE, yesNo.findViewById(R.id.ll_yes_or_no).getVisibility());
        // The percentages fill in once the results load: Yes has 3 of 4 votes, giving 75.0%, and
        // No has 1 of 4, giving 25.0%.
        FragmentHost.waitFor(() -> "75.0%".equals(text(yesNo, R.id.percent_option5)));
        assertEquals("25.0%", text(yesNo, R.id.percent_option6));
        // The right answer's bar gets bg_correct, and the user's wrong pick gets bg_error.
        assertEquals(R.mipmap.bg_correct, mark(yesNo, R.id.percentage_option5));
        assertEquals(R.mipmap.bg_error, mark(yesNo, R.id.percentage_option6));
        // two options (Red 1, Blue 3): Ann picked Blue, the right one
        final View quiz = cardOf(pager, R.id.question_text, "Colour quiz");
        assertEquals(View.GONE, quiz.findViewById(R.id.ll_yes_or_no).getVisibility());
        // Blue has 3 of 4 votes, giving 75.0%, and Red has 1 of 4, giving 25.0%.
        FragmentHost.waitFor(() -> "75.0%".equals(text(quiz, R.id.percent_option2)));
        assertEquals("25.0%", text(quiz, R.id.percent_option1));
        assertEquals(R.mipmap.bg_correct, mark(quiz, R.id.percentage_option2));
        // 0 means Red's bar was never given a resource, since it was neither the right answer nor
        // the pick.
        assertEquals(0, mark(quiz, R.id.percentage_option1));
    }

    /** The resource a result bar was last given (RoundedImageView keeps it). */
    static int mark(View card, int id) throws Exception {
        // mResource is private, so it is read by reflection; getDeclaredField throws
        // NoSuchFieldException if the class has no such field.
        Field resource = RoundedImageView.class.getDeclaredField("mResource");
        resource.setAccessible(true);
        return resource.getInt(card.findViewById(id));
    }

    /** Moves the clock a second at a time until the countdown shows the text (or has moved on). */
    static void tickUntil(FragmentHost.HostActivity activity, int id, String text) throws Exception {
        // 3700 one-second steps cover a full hour with margin, the longest wait for the next
        // hourly show.
        for (int i = 0; i < 3700; i++) {
            TextView timer = activity.findViewById(id);
            // A missing view counts as done, since the countdown may already have given way to the
            // next screen.
            if (timer == null || text.equals(timer.getText().toString())) {
                return;
            }
            // idleFor advances the main looper's clock by one second and runs the tasks due by
            // then, which drives the countdown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        throw new AssertionError("countdown never showed " + text);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T waitFor(final FragmentHost.HostActivity activity, final int id) throws Exception {
        FragmentHost.waitFor(() -> activity.findViewById(id) != null);
        return (T) activity.findViewById(id);
    }

    /** How many fragments of the type are added anywhere under the activity. */
    static int countOf(FragmentHost.HostActivity activity, Class<?> type) {
        // Counts from the activity's top-level fragments down through every child fragment
        // manager, so fragments nested inside the quiz container are included.
        return countOf(activity.getSupportFragmentManager().getFragments(), type);
    }

    private static int countOf(List<Fragment> fragments, Class<?> type) {
        int n = 0;
        for (Fragment fragment : fragments) {
            // Each fragment adds 1 if it is of the type, plus the count found among its own
            // children.
            n += (type.isInstance(fragment) ? 1 : 0) + countOf(fragment.getChildFragmentManager().getFragments(), type);
        }
        return n;
    }

    @Test
    public void everySecondAnswerOffersThePointsAndTheirPageSharesTheQuiz() throws Exception {
        FragmentHost.HostActivity activity = page(9002, CardFragment.class);
        final HVViewPager pager = pages(activity, 3);
        cardOf(pager, R.id.tv_question, "Capital of France?").findViewById(R.id.tv_option1).performClick();
        // The first answer moves the deck on without a dialog.
        FragmentHost.waitFor(() -> pager.getCurrentItem() == 1);
        assertNull(ShadowDialog.getLatestDialog());
        cardOf(pager, R.id.tv_question, "2 + 2 = ?").findViewById(R.id.tv_option2).performClick();
        // The second answer brings up the points dialog, which offers 5.
        FragmentHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("5", ((TextView) dialog.findViewById(R.id.number_receive_dialog)).getText().toString());
        // Receiving the points starts an activity with flag 24, which is then built as a
        // ContainerActivity landing page.
        dialog.findViewById(R.id.receive_btn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(24, intent.getIntExtra("flag", 0));

        ActivityController<ContainerActivity> landing = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        try {
            ContainerActivity page = landing.get();
            FragmentHost.idle();
            assertEquals("5", ((TextView) page.findViewById(R.id.number_vote_landing)).getText().toString());
            page.findViewById(R.id.share_vote_landing).performClick();
            // Any started activity is accepted here; the share may be a chooser that wraps the
            // send intent in EXTRA_INTENT, so the extras of whichever intent is present must
            // contain the quiz question.
            Intent share = started(page, null);
            Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(String.valueOf((send != null ? send : share).getExtras()).contains("2 + 2 = ?"));
            page.findViewById(R.id.back_vote_landing).performClick();
            // Back finishes the landing page.
            assertTrue(page.isFinishing());
        } finally {
            landing.pause().stop().destroy();
        }
    }

    static HVViewPager pages(final Activity activity, final int count) throws Exception {
        // Both the adapter count and the number of attached children must reach count, because
        // cardOf searches only the pager's attached children.
        FragmentHost.waitFor(() -> {
            HVViewPager pager = activity.findViewById(R.id.pager_view);
            return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() == count
                    && pager.getChildCount() == count;
        });
        return activity.findViewById(R.id.pager_view);
    }

    /** Waits for the next started activity (of the type, if given) and takes it. */
    static Intent started(final Activity activity, final Class<?> type) throws Exception {
        FragmentHost.waitFor(() -> {
            // peek leaves the intent queued while polling, and getNextStartedActivity takes it
            // once it matches.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            // A null type accepts any started activity.
            return next != null && (type == null || next.getComponent() != null
                    && type.getName().equals(next.getComponent().getClassName()));
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    static List<String> myAnswers(long channelId, long chatId) throws Exception {
        final TestBackend.Result<List<Comment>> reply = new TestBackend.Result<>();
        CommentProxy.getInstance().getList(channelId, chatId, 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                reply.set(ret, error, comments);
            }
        });
        List<String> answers = new ArrayList<>();
        // Keeps the Message of each comment with AccountID 1001 and CommentType 50; these are the
        // recorded answers, holding the option number as text.
        for (Comment comment : reply.get()) {
            if (comment.AccountID == 1001 && comment.CommentType == 50) {
                answers.add(comment.Message);
            }
        }
        return answers;
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns "" when the view is absent, so waits can poll the text before the view exists
        // without a NullPointerException.
        return view == null ? "" : view.getText().toString();
    }

    static int colour(View card, int id) {
        // The background must be a plain ColorDrawable; any other drawable fails the cast.
        return ((ColorDrawable) card.findViewById(id).getBackground()).getColor();
    }

    static View cardOf(HVViewPager pager, String title) {
        return cardOf(pager, R.id.textView_gram_card_title, title);
    }

    static View cardOf(HVViewPager pager, int titleId, String title) {
        // Only attached children are searched, so the card must already be in the pager; with no
        // match the test fails, naming the title.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View card = pager.getChildAt(i);
            TextView t = card.findViewById(titleId);
            if (t != null && title.equals(t.getText().toString())) {
                return card;
            }
        }
        throw new AssertionError("no card " + title);
    }
}
