/*
 * Covers the posting forms reached from a channel's action. Each test creates a child channel of
 * 3001 with chosen startup, devicename and fromid fields, then runs an action through
 * ActivityHelper.executeActionCommand on a FragmentActivity caller and opens the form it started.
 * It checks the refusals for empty or invalid fields, then reads the channel's list to check the
 * chat or event the post created. setUp starts the backend server and logs in before the caller is
 * built, and tearDown stops the server after each test.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.module.forum.ForumFormActivity;
import com.garmeren.module.fund.activity.CreateFundActivity;
import com.garmeren.module.job.JobFormActivity;
import com.garmeren.module.market.MarketFormActivity;
import com.garmeren.module.market.MatchFormActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import stubserver.BackendServer;

import static com.garmeren.android.fragments.FragmentHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Posting with the forms, each reached as the "post://" and "addQuiz://" actions reach it
 * (ActivityHelper.executeActionCommand, goPost by the channel's kind), into a new channel of that
 * kind on the backend stand-in; an empty required field is refused with a message.
 */
@RunWith(RobolectricTestRunner.class)
public class PostFormsTest {
    /**
     * Started before each test and stopped after it. failedPostKeepsTheForm stops it early so that
     * the post fails.
     */
    private BackendServer server;
    /**
     * The activity every action runs from, so every form under test is started from it.
     */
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
     * Creates a channel under parent 3001 through eventApi, with extra query fields such as
     * "startup=30&devicename=Market". The tests vary startup and fromid to reach different forms.
     */
    private static Event channel(String fields) throws Exception {
        final TestBackend.Result<Event> made = new TestBackend.Result<>();
        EventProxy.getInstance().eventApi("parent=3001&" + fields, new EventCallback() {
            @Override
            public void callback(Event event) {
                made.set(ret, error, event);
            }
        });
        // Fails the test if the backend made no event. The created event is then read from
        // made.value.
        assertNotNull(made.get());
        return made.value;
    }

    /** Runs the action as a top-bar button does and opens the form it started. */
    private <T extends Activity> T act(Event channel, String action, Class<T> form) throws Exception {
        // Polls for a recorded activity start instead of checking once, because the form need not
        // start within this call. started() then builds the form from that start.
        ActivityHelper.executeActionCommand(caller, channel, action);
        waitFor(() -> shadowOf(caller).peekNextStartedActivity() != null);
        return started(caller, form);
    }

    /**
     * Sets every listed field and clears those past the given values, so a shorter call empties
     * fields filled before. For example, fill(form, edits, "Saturday") leaves the content field
     * empty.
     */
    private static void fill(Activity form, int[] edits, String... values) {
        for (int i = 0; i < edits.length; i++) {
            ((EditText) form.findViewById(edits[i])).setText(i < values.length ? values[i] : "");
        }
    }

    /** Taps the button with a required field empty: the form stays and says what is missing. */
    private static void refused(Activity form, int button, int message) {
        // The toast is read right after the click without waiting, so the refusal must be raised
        // synchronously.
        form.findViewById(button).performClick();
        assertFalse(form.isFinishing());
        assertEquals(form.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static Chat posted(Activity form, int button, long channelId, int type) throws Exception {
        // Requires exactly one chat in the channel after the form finishes, which is why each test
        // posts into a freshly created channel.
        form.findViewById(button).performClick();
        waitFor(form::isFinishing);
        List<Chat> chats = list(channelId).chats;
        assertEquals(1, chats.size());
        assertEquals(Integer.valueOf(type), chats.get(0).Type);
        return chats.get(0);
    }

    /** Broadcast channel, action 5: ChatFormActivity posts a web link. */
    @Test
    public void chatFormPostsALink() throws Exception {
        Event live = channel("startup=14&devicename=Live");
        Activity form = act(live, "post://" + live.ID + "?actionid=5", ChatFormActivity.class);
        int[] edits = {R.id.chat_form_title, R.id.chat_form_content};
        refused(form, R.id.chat_form_submit, R.string.chat_form_enter_title);
        fill(form, edits, "Our site", "not a link");
        refused(form, R.id.chat_form_submit, R.string.chat_form_enter_url);

        fill(form, edits, "Our site", "https://example.com/");
        Chat chat = posted(form, R.id.chat_form_submit, live.ID, Chat.TYPE_BROADCAST);
        assertEquals("Our site", chat.Title);
        assertEquals("https://example.com/", chat.PageUrl);
        assertTrue(chat.hasExtraInfo("web"));
    }

    /** A picture picked for a post (EventTimelineActivity's request 25): uploaded, then posted with its link. */
    @Test
    public void chatFormPostsAPickedPicture() throws Exception {
        // Writes a 40x30 blue JPEG into the picture directory so the form has a real image file to
        // upload.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        File file = new File(FileUtil.getDirectory("picture"), "pick-post.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Opens the form directly for channel 3001 with the file path, without going through
        // executeActionCommand.
        ChatFormActivity.doPictureForm(caller, 3001L, file.getAbsolutePath());
        Activity form = started(caller, ChatFormActivity.class);
        refused(form, R.id.chat_form_submit, R.string.chat_form_enter_title);
        ((EditText) form.findViewById(R.id.chat_form_title)).setText("Blue sky");
        form.findViewById(R.id.chat_form_submit).performClick();
        waitFor(form::isFinishing);

        Chat chat = list(3001L).chats.get(0);
        assertEquals("Blue sky", chat.Title);
        assertEquals(Integer.valueOf(Chat.TYPE_CHAT), chat.Type);
        // The uploaded file's URL must sit under /upload/file/3001/1001- on the local server, and
        // a GET on it must answer 200.
        assertTrue(chat.FileUrl, chat.FileUrl.startsWith("http://localhost:18765/upload/file/3001/1001-"));
        assertEquals(200, ((HttpURLConnection) new URL(chat.FileUrl).openConnection()).getResponseCode());
    }

    /** Forum (29), job (28) and match (34) channels: a title and message become a chat of that kind. */
    @Test
    public void titleAndMessageFormsPostTopics() throws Exception {
        // Each row holds the channel's startup kind, the expected form class, and the title edit,
        // content edit and submit button ids. The startup value is also the expected chat Type.
        Object[][] kinds = {
                {29, ForumFormActivity.class, R.id.forum_title_edit, R.id.forum_content_edit, R.id.forum_submit_btn},
                {28, JobFormActivity.class, R.id.forum_title_edit, R.id.forum_content_edit, R.id.forum_submit_btn},
                {34, MatchFormActivity.class, R.id.forum_title_edit, R.id.forum_content_edit, R.id.forum_submit_btn}};
        for (Object[] kind : kinds) {
            int startUp = (Integer) kind[0];
            int[] edits = {(Integer) kind[2], (Integer) kind[3]};
            int submit = (Integer) kind[4];
            Event board = channel("startup=" + startUp + "&devicename=Board" + startUp);
            @SuppressWarnings("unchecked")
            Activity form = act(board, "post://" + board.ID, (Class<? extends Activity>) kind[1]);
            // The form titles itself with the channel's devicename, for example "Board29".
            assertEquals("Board" + startUp, text(form, R.id.actionbar_title));
            // An empty title is refused first. With the title alone, the empty content is refused
            // next.
            refused(form, submit, R.string.form_enter_title);
            fill(form, edits, "Saturday");
            refused(form, submit, R.string.form_enter_content);

            fill(form, edits, "Saturday", "Meet at nine.");
            Chat chat = posted(form, submit, board.ID, startUp);
            assertEquals("Saturday", chat.Title);
            assertEquals("Meet at nine.", chat.Message);
        }
    }

    /** A briefcase channel (FromID set) lists events, so the post becomes a child event there. */
    @Test
    public void briefcasePostBecomesAChildEvent() throws Exception {
        Event cases = channel("startup=29&devicename=Cases&fromid=1");
        Activity form = act(cases, "post://" + cases.ID, ForumFormActivity.class);
        fill(form, new int[]{R.id.forum_title_edit, R.id.forum_content_edit}, "Case one", "Details.");
        form.findViewById(R.id.forum_submit_btn).performClick();
        waitFor(form::isFinishing);
        // The post is listed among the channel's events, not its chats, with the title as
        // DeviceName and the message as Description.
        List<Event> events = list(cases.ID).events;
        assertEquals(1, events.size());
        assertEquals("Case one", events.get(0).DeviceName);
        assertEquals("Details.", events.get(0).Description);
    }

    /** Market (30) and fund (33) channels: the price or goal is posted as the chat's points. */
    @Test
    public void pricedFormsPostWithTheirAmount() throws Exception {
        Event market = channel("startup=30&devicename=Market");
        Activity form = act(market, "post://" + market.ID, MarketFormActivity.class);
        int[] edits = {R.id.forum_title_edit, R.id.forum_content_edit, R.id.market_price_edit};
        fill(form, edits, "Bike", "Blue, barely used.");
        // With title and content but no price the market form refuses. Once given, the price
        // becomes CashPoints.
        refused(form, R.id.forum_submit_btn, R.string.form_enter_price);
        fill(form, edits, "Bike", "Blue, barely used.", "120");
        assertEquals(Integer.valueOf(120), posted(form, R.id.forum_submit_btn, market.ID, Chat.TYPE_MARKET).CashPoints);

        Event fund = channel("startup=33&devicename=Funds");
        // The fund form uses its own field and button ids, so edits is rebuilt for it.
        form = act(fund, "post://" + fund.ID, CreateFundActivity.class);
        edits = new int[]{R.id.fund_title_edit, R.id.fund_content_edit, R.id.fund_goal_edit};
        fill(form, edits, "New nets", "For the court.");
        refused(form, R.id.fund_submit_btn, R.string.fund_enter_goal);
        fill(form, edits, "New nets", "For the court.", "500");
        assertEquals(Integer.valueOf(500), posted(form, R.id.fund_submit_btn, fund.ID, Chat.TYPE_FUND).CashPoints);
    }

    /** A post the backend does not take: the form stays open, says so, and can be sent again. */
    @Test
    public void failedPostKeepsTheForm() throws Exception {
        Event market = channel("startup=30&devicename=Market");
        Activity form = act(market, "post://" + market.ID, MarketFormActivity.class);
        fill(form, new int[]{R.id.forum_title_edit, R.id.forum_content_edit, R.id.market_price_edit}, "Bike", "Blue.", "120");
        // Stopping the server before the submit makes the post request fail.
        server.stop();
        form.findViewById(R.id.forum_submit_btn).performClick();
        // Waits for the submit button to be enabled again, then checks that the form stayed and
        // the failure toast was shown.
        waitFor(() -> form.findViewById(R.id.forum_submit_btn).isEnabled());
        assertFalse(form.isFinishing());
        assertEquals(form.getString(R.string.form_post_failed), ShadowToast.getTextOfLatestToast());
    }

    /** addQuiz:// with photo id 0 opens the poll (17); with a photo id, the quiz (18) with that answer. */
    @Test
    public void pollAndQuizPostTheirOptions() throws Exception {
        Event polls = channel("devicename=Polls");
        int[] edits = {R.id.poll_question_edit, R.id.poll_option1_edit, R.id.poll_option2_edit, R.id.poll_option3_edit};
        // Here s=3 shows up below as SubType 3, and p=0 as PhotoID 0.
        Activity poll = act(polls, "addQuiz://r=1&s=3&p=0", PollSubmitActivity.class);
        assertEquals(poll.getString(R.string.poll_poll_title), text(poll, R.id.actionbar_title));
        // Choosing the text poll comes first, and then the question and option fields are filled.
        poll.findViewById(R.id.text_poll_btn).performClick();
        refused(poll, R.id.poll_text_submit, R.string.poll_enter_question);
        fill(poll, edits, "Lunch?", "Pizza", "Soup");
        // With only two of the three option fields filled, poll_enter_options is the refusal.
        refused(poll, R.id.poll_text_submit, R.string.poll_enter_options);
        fill(poll, edits, "Lunch?", "Pizza", "Soup", "Salad");
        Chat chat = posted(poll, R.id.poll_text_submit, polls.ID, Chat.TYPE_QUIZ);
        // The options are stored in ExtraInfo as "#n=text" entries numbered from 1.
        assertEquals("#1=Pizza#2=Soup#3=Salad", chat.ExtraInfo);
        assertEquals(Integer.valueOf(3), chat.SubType);
        assertEquals(Integer.valueOf(0), chat.PhotoID);
        // its channel, where the pair screen goes once all its cards are answered
        assertEquals(polls.ID, chat.ReferenceID);

        Event quizzes = channel("devicename=Quizzes");
        Activity quiz = act(quizzes, "addQuiz://r=1&s=3&p=2", PollSubmitActivity.class);
        assertEquals(quiz.getString(R.string.poll_quiz_title), text(quiz, R.id.actionbar_title));
        quiz.findViewById(R.id.text_poll_btn).performClick();
        fill(quiz, edits, "2 + 2?", "3", "4", "5");
        EditText answer = (EditText) quiz.findViewById(R.id.poll_answer_edit);
        // With p=2 the answer field starts out as "2".
        assertEquals("2", answer.getText().toString());
        // "4" is refused even though it is the text of option 2, while "2" is accepted and posted
        // as PhotoID 2.
        answer.setText("4");
        refused(quiz, R.id.poll_text_submit, R.string.poll_enter_answer);
        answer.setText("2");
        assertEquals(Integer.valueOf(2), posted(quiz, R.id.poll_text_submit, quizzes.ID, Chat.TYPE_QUIZ).PhotoID);
    }

    /** addQuiz:// quiz with photos: each slot's picked photo is uploaded and the chosen slot is the answer. */
    @Test
    public void photoQuizUploadsItsPictures() throws Exception {
        Event quizzes = channel("devicename=Quizzes");
        Activity quiz = act(quizzes, "addQuiz://r=1&s=2&p=1", PollSubmitActivity.class);
        quiz.findViewById(R.id.photo_poll_btn).performClick();
        // Runs pending main-looper work after choosing photo mode, before the slots are tapped.
        idle();
        int[] slots = {R.id.picture1_poll, R.id.picture2_poll};
        for (int i = 0; i < slots.length; i++) {
            // Each slot starts a picker for a result. The test writes a small file and answers
            // with its path under "photos".
            quiz.findViewById(slots[i]).performClick();
            ShadowActivity.IntentForResult asked = shadowOf(quiz).getNextStartedActivityForResult();
            File photo = new File(FileUtil.getDirectory("picture"), "quiz-" + i + ".img");
            Files.write(photo.toPath(), ("photo " + i).getBytes("UTF-8"));
            shadowOf(quiz).receiveResult(asked.intent, Activity.RESULT_OK,
                    new Intent().putExtra("photos", new String[]{photo.getAbsolutePath()}));
        }
        ((EditText) quiz.findViewById(R.id.question_poll_photo_et)).setText("Which is the lake?");
        // With both photos and a question but no answer slot chosen, vote_info1 is the refusal.
        // Choosing the second image makes PhotoID 2.
        refused(quiz, R.id.next_photo_poll, R.string.vote_info1);
        quiz.findViewById(R.id.select2_image).performClick();

        Chat chat = posted(quiz, R.id.next_photo_poll, quizzes.ID, Chat.TYPE_QUIZ);
        assertEquals("Which is the lake?", chat.Title);
        assertEquals(Integer.valueOf(2), chat.SubType);
        assertEquals(Integer.valueOf(2), chat.PhotoID);
        // Each slot's photo is uploaded and its URL is stored in ExtraInfo as "#n=url". The regex
        // requires URLs ending in .jpg even though the picked files end in .img.
        assertTrue(chat.ExtraInfo, chat.ExtraInfo.matches("#1=http://\\S+\\.jpg#2=http://\\S+\\.jpg"));
    }

    /** Story channel (51): StoryActivity takes a picked photo, edits it and posts it with its text. */
    @Test
    public void storyPostsAPickedPhoto() throws Exception {
        Event stories = channel("startup=51&devicename=Tales");
        Activity story = act(stories, "post://" + stories.ID, StoryActivity.class);
        // The camera-photo button must start PickPhotoActivity for a result, checked by class
        // name, and it is answered with one path.
        story.findViewById(R.id.story_camera_photo).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(story).getNextStartedActivityForResult();
        assertEquals(PickPhotoActivity.class.getName(), asked.intent.getComponent().getClassName());
        File photo = new File(FileUtil.getDirectory("picture"), "pick-story.img");
        Files.write(photo.toPath(), "picture".getBytes("UTF-8"));
        shadowOf(story).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("photos", new String[]{photo.getAbsolutePath()}));
        // Lets the story screen handle the picked photo before its text is set.
        idle();

        ((EditText) story.findViewById(R.id.story_edit_text)).setText("At the lake");
        // A story posts as a broadcast chat, with its text as Title and an uploaded file as
        // FileUrl.
        Chat chat = posted(story, R.id.story_edit_post, stories.ID, Chat.TYPE_BROADCAST);
        assertEquals("At the lake", chat.Title);
        assertNotNull(chat.FileUrl);
    }
}
