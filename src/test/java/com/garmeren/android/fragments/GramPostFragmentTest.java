/*
 * Drives the story flow from a split event page. The event is opened in EventTimelineActivity, a
 * camera result is posted on the event bus, a caption is typed, two targets are picked and the
 * post is finished. The test object subscribes to the bus in setUp, so StoryCreateEvent sets the
 * created flag that the final wait needs. It unsubscribes in tearDown before stopping the server.
 * Results are checked by listing each target channel on the server and matching the chat by title.
 */
package com.garmeren.android.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.EventTimelineActivity;
import com.garmeren.android.events.story.StoryCameraResultEvent;
import com.garmeren.android.events.story.StoryCreateEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.utils.FileUtil;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubserver.BackendServer;

import static com.garmeren.android.fragments.FragmentHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A story posted from a place channel's lower pane (SplitChannelFragment with flag 0). */
@RunWith(RobolectricTestRunner.class)
public class GramPostFragmentTest {
    private BackendServer server;
    /**
     * Set from the bus subscriber. The final wait needs it together with the screen finishing.
     */
    private boolean created;

    @Subscribe
    public void whenCreated(StoryCreateEvent ev) {
        created = true;
    }

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        FragmentHost.logInAs("ann@example.com");
        // Registered after login so the subscription starts with a signed-in session. tearDown
        // unregisters it so the object does not receive events from later tests.
        EventBus.getBus().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getBus().unregister(this);
        server.stop();
    }

    /**
     * Lists the channel and returns the last chat with this exact title, or null when none
     * matches.
     */
    private static Chat titled(long id, final String title) throws Exception {
        final TestBackend.Result<Chat> reply = new TestBackend.Result<>();
        EventProxy.getInstance().command(id, ":", null, null, new CommandCallback() {
            @Override
            public void callback() {
                Chat found = null;
                for (Chat chat : chats) {
                    if (title.equals(chat.Title)) found = chat;
                }
                reply.set(ret, error, found);
            }
        });
        return reply.get();
    }

    /**
     * Posts a type-1 chat with only a title to the channel and fails if the server returns no
     * chat.
     */
    static void post(long channel, String title) throws Exception {
        final TestBackend.Result<Chat> reply = new TestBackend.Result<>();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", 1));
        params.add(new NameValue("title", title));
        ChatProxy.getInstance().chatApi(channel, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                reply.set(ret, error, chat);
            }
        });
        assertNotNull(reply.get());
    }

    @Test
    public void storyIsUploadedThenPostedToEachChosenTarget() throws Exception {
        AppConfiguration.get().postStyle = "1";
        // Event 3079: StartUp 80, Rank 205, so its page is split, with the story poster below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventTimelineActivity.class).putExtra("id", 3079L);
        final EventTimelineActivity screen = Robolectric.buildActivity(EventTimelineActivity.class, intent).setup().get();
        // The camera view appears only once the page has loaded as split with the story poster, so
        // its presence is what the test waits for.
        waitFor(() -> screen.findViewById(R.id.story_camera_photo) != null);
        // The split fragment must be the first fragment in the activity's manager.
        Fragment split = screen.getSupportFragmentManager().getFragments().get(0);
        assertTrue(split instanceof SplitChannelFragment);

        // The camera step hands on a picture; the edit step gets a caption, then "send to".
        File photo = new File(FileUtil.getDirectory("picture"), "gram-test.img");
        Files.write(photo.toPath(), "picture".getBytes(StandardCharsets.UTF_8));
        StoryCameraResultEvent shot = new StoryCameraResultEvent();
        shot.path = photo.getAbsolutePath();
        // Posting the result on the bus stands in for the camera step and moves the flow on to
        // editing.
        EventBus.getBus().post(shot);
        waitFor(() -> screen.findViewById(R.id.story_edit_text) != null);
        ((EditText) screen.findViewById(R.id.story_edit_text)).setText("Sunset at the spot");
        screen.findViewById(R.id.story_edit_send).performClick();

        // Targets: the story channel (row 0) and the room with Ben (row 1).
        waitFor(() -> screen.findViewById(R.id.story_send_list) != null
                && ((ListView) screen.findViewById(R.id.story_send_list)).getCount() == 2);
        ListView targets = (ListView) screen.findViewById(R.id.story_send_list);
        targets.setItemChecked(0, true);
        targets.setItemChecked(1, true);
        screen.findViewById(R.id.story_send_done).performClick();

        // Waits for both the creation event and the screen finishing, because either one can come
        // first.
        waitFor(() -> created && screen.isFinishing());
        // The channel gets a story (type 14) and the room a chat, both with the uploaded picture.
        Chat story = titled(3079L, "Sunset at the spot");
        assertNotNull(story);
        assertEquals(14, story.Type.intValue());
        // The uploaded file's URL falls under the event's flash folder and ends with a numeric
        // part and .jpg.
        assertTrue(story.FileUrl, story.FileUrl.matches("http://.*/flash/3079/1001-story-\\d+\\.jpg"));
        Chat inRoom = titled(4201L, "Sunset at the spot");
        assertNotNull(inRoom);
        // The room's chat reuses the channel story's URL, so one upload serves both targets.
        assertEquals(story.FileUrl, inRoom.FileUrl);
    }
}
