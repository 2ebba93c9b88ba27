package com.garmeren.android.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.events.broadcast.OpenFullScreenEvent;
import com.garmeren.android.fragments.BroadcastFragment;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.utils.FileUtil;
import com.garmeren.module.ama.CreateAnswerChatEvent;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Going live: HLSRecorderActivity, started as ActivityHelper does, takes the start form, creates
 * the type-14 chat, uploads the recording's segments and playlists, syncs the chat and its
 * comments while on air, and on stopping stores the replay playlist as the chat's address and
 * shows the finish page. The recording is the stand-in capture file the test puts in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HLSRecorderActivityTest {
    /**
     * Base of every URL the test requests directly and of the upload paths it expects to find.
     */
    static final String HOST = "http://localhost:18765";
    private BackendServer server;

    /**
     * Keeps the last chat announced by CreateAnswerChatEvent; an event whose chat is null leaves
     * created unchanged, so only a real creation ends the waits on it.
     */
    public static class Listener {
        volatile Chat created;

        @Subscribe
        public void whenCreated(CreateAnswerChatEvent ev) {
            if (ev.chat != null) {
                created = ev.chat;
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        logInAs("ann@example.com");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void logInAs(String email) throws Exception {
        final TestBackend.Result<Event> login = new TestBackend.Result<>();
        UserProxy.getInstance().login(email, "secret", new EventCallback() {
            @Override
            public void callback(Event event) {
                login.set(ret, error, event);
            }
        });
        login.get();
        assertEquals(1, login.ret);
    }

    /**
     * Runs the main looper every 20 ms for up to 20 seconds, which leaves time for upload and sync
     * rounds, and rechecks the condition before failing.
     */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Waits for the backend's copy of the chat and drops the comments the callback also receives.
     */
    static Chat fetchChat(long id) throws Exception {
        final TestBackend.Result<Chat> reply = new TestBackend.Result<>();
        ChatProxy.getInstance().getChat(id, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                reply.set(ret, error, chat);
            }
        });
        return reply.get();
    }

    /**
     * A status other than 200 fails with the URL as the message; otherwise the body is read in 8
     * KB chunks until end of stream.
     */
    static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** What the camera would record: bytes enough for three segments of the stand-in segmenter. */
    static byte[] putStandInCapture() throws Exception {
        // Seed 7 makes the bytes the same on every run, and the test compares the uploaded
        // segments byte for byte against the returned array.
        byte[] media = new byte[1300000];
        new Random(7).nextBytes(media);
        // The recording reads this file from the capture directory under the name
        // BroadcastFragment gives it, so it must exist before Go Live.
        try (OutputStream out = new FileOutputStream(new File(FileUtil.getDirectory("capture"), BroadcastFragment.STAND_IN_CAPTURE))) {
            out.write(media);
        }
        return media;
    }

    static Intent startedBy(Activity host) {
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull("nothing started", started);
        return started;
    }

    /**
     * Returns null unless the fragment is both found and visible, so waiting on it for the
     * "recording" or "finish" tag ends only when that page is actually showing.
     */
    private static View fragmentView(HLSRecorderActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible() ? fragment.getView() : null;
    }

    /**
     * Sends a type-6 comment straight to the server as another account. message must already be
     * form-encoded: "Great+show" is stored and shown as "Great show".
     */
    private static void postComment(long followingId, long chatId, long accountId, String message) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(HOST + "/api/comment/send").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("aid=" + accountId + "&id=" + followingId + "&tid=" + chatId + "&type=6&message=" + message).getBytes("UTF-8"));
        }
        assertEquals(200, post.getResponseCode());
    }

    /** The newest comment line the overlay's list shows, or null. */
    private static String lastShownComment(View ui) {
        // Only a row the layout manager has laid out can be read; if the last position isn't laid
        // out, or isn't a TextView, the result is null and the caller keeps waiting.
        RecyclerView list = (RecyclerView) ui.findViewById(R.id.comment_list_view);
        int n = list.getAdapter().getItemCount();
        View row = n > 0 ? list.getLayoutManager().findViewByPosition(n - 1) : null;
        return row instanceof TextView ? ((TextView) row).getText().toString() : null;
    }

    @Test
    public void goesLiveUploadsSyncsAndStoresTheReplay() throws Exception {
        byte[] media = putStandInCapture();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HLSRecorderActivity.goActivity(host, 3001L, null, 0);
        Intent started = startedBy(host);
        assertEquals(HLSRecorderActivity.class.getName(), started.getComponent().getClassName());
        Listener listener = new Listener();
        EventBus.getBus().register(listener);
        ActivityController<HLSRecorderActivity> controller = Robolectric.buildActivity(HLSRecorderActivity.class, started).setup();
        final HLSRecorderActivity activity = controller.get();

        // The start fragment is added after setup returns, so its view is looked up only once it
        // is showing.
        idleUntil(() -> fragmentView(activity, "start") != null);
        View form = fragmentView(activity, "start");
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Morning show");
        ((EditText) form.findViewById(R.id.content_edit_box)).setText("Live from the park");
        form.findViewById(R.id.start_broadcast_btn).performClick();
        // The pre-roll pick opens over the form; Go Live with none chosen goes live as it is.
        shadowOf(Looper.getMainLooper()).idle();
        // Go Live with no pre-roll chosen starts the broadcast from the form's title and text
        // alone.
        form.findViewById(R.id.go_live).performClick();

        // The chat id comes from the bus event; the test waits for the recording page as well,
        // since the uploads run from there.
        idleUntil(() -> listener.created != null && fragmentView(activity, "recording") != null);
        EventBus.getBus().unregister(listener);
        final long id = listener.created.ID;
        Chat chat = fetchChat(id);
        assertEquals(14, chat.Type.intValue());
        assertEquals("Morning show", chat.Title);
        assertEquals(3001L, chat.FollowingID.longValue());
        // ExtraInfo is part of the assertion message so that a failure shows its contents.
        assertTrue(chat.ExtraInfo, chat.ExtraInfo.contains("#allowcallin=0"));

        // The live playlist is the chat's address once the first segments are up.
        String prefix = HOST + "/upload/flash/1001/" + id;
        idleUntil(() -> (prefix + "-.m3u8").equals(fetchChat(id).PageUrl));

        // While on air the recorder fetches the chat and its comments (no IM connection here);
        // Ben comments from his own device.
        postComment(3001L, id, 1002L, "Great+show");
        final View ui = fragmentView(activity, "recording");
        idleUntil(() -> "Ben Kim: Great show".equals(lastShownComment(ui)));
        // The record timer must have moved off 00:00 by the time the comment shows.
        assertFalse("00:00".equals(((TextView) ui.findViewById(R.id.record_time_view)).getText().toString()));

        // Stopping uploads the closed replay playlist, stores it in the chat and shows the finish page.
        ui.findViewById(R.id.close_btn).performClick();
        idleUntil(() -> fragmentView(activity, "finish") != null);
        assertEquals("Morning show", ((TextView) fragmentView(activity, "finish").findViewById(R.id.title_view)).getText().toString());
        // Its length is the recording's: three pieces of four seconds.
        String info = ((TextView) fragmentView(activity, "finish").findViewById(R.id.info_view)).getText().toString();
        // Worked example: three segments of four seconds each give 12 s, which the finish page
        // shows first as "0:12".
        assertTrue(info, info.startsWith("0:12"));
        assertEquals(prefix + "-vod.m3u8", fetchChat(id).PageUrl);
        String vod = new String(get(prefix + "-vod.m3u8"), "UTF-8");
        assertTrue(vod, vod.trim().endsWith("#EXT-X-ENDLIST"));
        ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
        // Each of the three segments 0 to 2 must stand on its own line of the replay playlist,
        // named id-i.ts. Joined in order, their downloads must equal the capture bytes exactly,
        // and no fourth segment may be listed.
        for (int i = 0; i < 3; i++) {
            assertTrue(vod, vod.contains("\n" + id + "-" + i + ".ts\n"));
            uploaded.write(get(prefix + "-" + i + ".ts"));
        }
        assertFalse(vod, vod.contains(id + "-3.ts"));
        assertArrayEquals(media, uploaded.toByteArray());

        controller.pause().stop().destroy();
    }

    /**
     * The pick lists the channel's earlier broadcast; chosen, it is downloaded, renamed to the new
     * chat and uploaded as its start, and the broadcast goes on from there.
     */
    @Test
    public void goesLiveAfterAPreRollPickedFromTheChannel() throws Exception {
        // Channel 3014 is used because its earlier broadcast fills the pre-roll list.
        putStandInCapture();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HLSRecorderActivity.goActivity(host, 3014L, null, 0);
        Listener listener = new Listener();
        EventBus.getBus().register(listener);
        ActivityController<HLSRecorderActivity> controller = Robolectric.buildActivity(HLSRecorderActivity.class, startedBy(host)).setup();
        final HLSRecorderActivity activity = controller.get();
        idleUntil(() -> fragmentView(activity, "start") != null);
        View form = fragmentView(activity, "start");
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Evening show");
        form.findViewById(R.id.start_broadcast_btn).performClick();

        // The list fills asynchronously, so the test waits until position 0 has a bound view
        // holder before clicking it.
        idleUntil(() -> form.findViewById(R.id.listview_preroll) != null
                && ((RecyclerView) form.findViewById(R.id.listview_preroll)).findViewHolderForAdapterPosition(0) != null);
        ((RecyclerView) form.findViewById(R.id.listview_preroll)).findViewHolderForAdapterPosition(0).itemView.performClick();
        form.findViewById(R.id.go_live).performClick();

        // Going on after the pre-roll waits half a second of the main looper's clock.
        idleUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return listener.created != null && fragmentView(activity, "recording") != null;
        });
        EventBus.getBus().unregister(listener);
        final long id = listener.created.ID;
        assertEquals("Evening show", fetchChat(id).Title);
        String prefix = HOST + "/upload/flash/1001/" + id;
        // Segment 0 of the new chat holds the pre-roll's bytes, uploaded under the new chat's
        // name.
        assertEquals("pre-roll segment of the show opener", new String(get(prefix + "-0.ts"), "UTF-8"));

        // The replay plays the pre-roll and then what was recorded live.
        fragmentView(activity, "recording").findViewById(R.id.close_btn).performClick();
        idleUntil(() -> fragmentView(activity, "finish") != null);
        String vod = new String(get(prefix + "-vod.m3u8"), "UTF-8");
        // The replay must list the pre-roll segment before the first live one, and both before the
        // end tag.
        assertTrue(vod, vod.indexOf(id + "-0.ts") < vod.indexOf(id + "-1.ts") && vod.indexOf(id + "-1.ts") < vod.indexOf("#EXT-X-ENDLIST"));
        controller.pause().stop().destroy();
    }

    @Test
    public void noChatWithoutTitleNorWhenThePreRollPickIsLeft() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The final argument is 1 here, and no capture file is written because no broadcast is
        // expected to start.
        HLSRecorderActivity.goActivity(host, 3001L, null, 1);
        Listener listener = new Listener();
        EventBus.getBus().register(listener);
        final HLSRecorderActivity activity = Robolectric.buildActivity(HLSRecorderActivity.class, startedBy(host)).setup().get();
        idleUntil(() -> fragmentView(activity, "start") != null);

        // Submitting without a title must show the enter_title toast. The looper is idled before
        // and after a half-second sleep so that any delayed toast or fragment work gets to run.
        fragmentView(activity, "start").findViewById(R.id.start_broadcast_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.enter_title), ShadowToast.getTextOfLatestToast());

        // Back from the pre-roll pick goes back to the form.
        final View form = fragmentView(activity, "start");
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Late show");
        form.findViewById(R.id.start_broadcast_btn).performClick();
        idleUntil(() -> form.findViewById(R.id.back_fragment_preroll) != null);
        form.findViewById(R.id.back_fragment_preroll).performClick();
        // Go Live disappearing shows the pick has closed and the form is back.
        idleUntil(() -> form.findViewById(R.id.go_live) == null);
        EventBus.getBus().unregister(listener);
        // Neither the empty submit nor leaving the pick may create a chat.
        assertEquals(null, listener.created);
        assertNotNull(fragmentView(activity, "start"));
    }

    /** Recreated (e.g. on rotation) with the pre-roll pick open, Go Live still starts the form's broadcast. */
    @Test
    public void goesLiveFromThePreRollPickAfterRecreation() throws Exception {
        putStandInCapture();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HLSRecorderActivity.goActivity(host, 3001L, null, 0);
        Listener listener = new Listener();
        EventBus.getBus().register(listener);
        ActivityController<HLSRecorderActivity> controller = Robolectric.buildActivity(HLSRecorderActivity.class, startedBy(host)).setup();
        idleUntil(() -> fragmentView(controller.get(), "start") != null);
        View form = fragmentView(controller.get(), "start");
        ((EditText) form.findViewById(R.id.title_edit_box)).setText("Night show");
        form.findViewById(R.id.start_broadcast_btn).performClick();
        idleUntil(() -> form.findViewById(R.id.go_live) != null);

        // Recreation replaces the activity, so every later lookup goes through controller.get()
        // rather than the old instance. The restored pick must still start a broadcast with the
        // title typed before.
        controller.recreate();
        idleUntil(() -> controller.get().findViewById(R.id.go_live) != null);
        controller.get().findViewById(R.id.go_live).performClick();
        idleUntil(() -> listener.created != null);
        EventBus.getBus().unregister(listener);
        assertEquals("Night show", fetchChat(listener.created.ID).Title);
        controller.pause().stop().destroy();
    }

    /**
     * Keeps the last OpenFullScreenEvent so the test can check its need flag.
     */
    public static class FullScreenListener {
        volatile OpenFullScreenEvent event;

        @Subscribe
        public void whenFullScreen(OpenFullScreenEvent ev) {
            event = ev;
        }
    }

    /**
     * A viewer of a poollive broadcast: the overlay shows the host, follows them, shows the host's
     * comments as they come, posts one of its own and hides the comments.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void viewerOverlayShowsTheHostFollowsAndHidesComments() throws Exception {
        // The chat is created as Ann before the switch to Ben, so Ben watches Ann's broadcast as a
        // viewer.
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", 14));
        params.add(new NameValue("title", "Morning show"));
        params.add(new NameValue("pageurl", HOST + "/upload/flash/1001/live.mp4"));
        final TestBackend.Result<Chat> created = new TestBackend.Result<>();
        ChatProxy.getInstance().chatApi(3001L, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                created.set(ret, error, chat);
            }
        });
        long id = created.get().ID;
        logInAs("ben@example.com");
        // Set before the player starts, so the overlay it builds is the poollive one with the
        // host's name and a follow button.
        AppConfiguration.get().APP = "poollive";

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HLSPlayerActivity.play(host, 3001L, id, null, null, null);
        final HLSPlayerActivity player = Robolectric.buildActivity(HLSPlayerActivity.class, startedBy(host)).setup().get();
        final TextView follow = (TextView) player.findViewById(R.id.follow_button);
        idleUntil(() -> "Ann Lee".equals(((TextView) player.findViewById(R.id.name_tv)).getText().toString())
                && follow.getVisibility() == View.VISIBLE);
        assertEquals(player.getString(R.string.follow), follow.getText().toString());

        follow.performClick();
        // Following asks for confirmation first; only the dialog's positive button sends the
        // follow, after which the button reads poollive_ordered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> player.getString(R.string.poollive_ordered).equals(follow.getText().toString()));
        final TestBackend.Result<Event> profile = new TestBackend.Result<>();
        UserProxy.getInstance().getProfile(1001L, true, new EventCallback() {
            @Override
            public void callback(Event event) {
                profile.set(ret, error, event);
            }
        });
        // The follow is checked on the server through the host's profile, fetched with its second
        // argument true.
        assertEquals(2, profile.get().m_ConfirmFlag.intValue());

        // The host comments while the viewer watches; the overlay's next sync shows it.
        postComment(3001L, id, 1001L, "Welcome+all");
        // Five seconds of looper time let the overlay's next sync pick up the host's comment.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        final View ui = player.getSupportFragmentManager().findFragmentByTag("ui").getView();
        idleUntil(() -> "Ann Lee: Welcome all".equals(lastShownComment(ui)));
        ((EditText) player.findViewById(R.id.comment_edit_box)).setText("Hello from Ben");
        player.findViewById(R.id.send_comment_btn).performClick();
        idleUntil(() -> "Ben Kim: Hello from Ben".equals(lastShownComment(ui)));
        final TestBackend.Result<List<Comment>> stored = new TestBackend.Result<>();
        ChatProxy.getInstance().getChat(id, true, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                stored.set(ret, error, comments);
            }
        });
        // The comments come back newest first, so position 0 must be Ben's, stored under account
        // 1002.
        Comment newest = stored.get().get(0);
        assertEquals("Hello from Ben", newest.Message);
        assertEquals(1002L, newest.AccountID.longValue());

        FullScreenListener listener = new FullScreenListener();
        EventBus.getBus().register(listener);
        // The first click hides the comment list and bar and posts OpenFullScreenEvent with need
        // set; the second click shows them again.
        player.findViewById(R.id.player_comment_btn).performClick();
        EventBus.getBus().unregister(listener);
        assertEquals(View.GONE, player.findViewById(R.id.comment_list_view).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.comment_bar).getVisibility());
        assertTrue(listener.event != null && listener.event.need);
        player.findViewById(R.id.player_comment_btn).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.comment_list_view).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.comment_bar).getVisibility());

        // The more button leaves the player for ItemActivity.
        player.findViewById(R.id.player_more_btn).performClick();
        assertEquals(ItemActivity.class.getName(), startedBy(player).getComponent().getClassName());
    }
}
