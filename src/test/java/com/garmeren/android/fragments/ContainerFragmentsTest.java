/*
 * Robolectric tests that open ContainerActivity for several type codes and drive the screen each
 * one hosts. Each test starts a caller from FragmentHost.caller and calls ContainerActivity.go or
 * ActivityHelper.executeActionCommand, which records an intent. FragmentHost.started then builds
 * the activity from that intent, so its extras reach the fragment. Server data is seeded or read
 * back through the proxy singletons, whose callbacks hand ret, error and a value to a
 * TestBackend.Result. Screens that load over the network are checked through FragmentHost.waitFor,
 * which keeps running the main looper until the condition holds. The backend is started before
 * each test and stopped after it.
 */
package com.garmeren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.ContainerActivity;
import com.garmeren.android.activities.helper.ActivityHelper;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.LikeProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.LikeCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.Like;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ContainerActivity types that a caller opens, each opened through ContainerActivity.go with
 * the extras its caller gives, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerFragmentsTest {
    /**
     * Backend from TestBackend.start; the proxies and the uploaded URLs below talk to it.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Started per test so every test gets its own server instance, which tearDown stops.
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        // Stopped even when a test fails, which frees the server for the next test's start.
        server.stop();
    }

    /**
     * Pairs alternate arguments into NameValue entries, so params("title", "Hikers", "type", 65)
     * gives two entries. Each even position must be a String. An odd argument count makes the last
     * read go past the array and throw.
     */
    private static List<NameValue> params(Object... namesAndValues) {
        List<NameValue> list = NameValue.list();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            list.add(new NameValue((String) namesAndValues[i], namesAndValues[i + 1]));
        }
        return list;
    }

    /** Type 4 (a profile's cover): the image at the URL fills the screen; a tap closes it. */
    @Test
    public void largeImageShowsTheImageAndClosesOnTap() throws Exception {
        // An 8×6 RGB image encoded as PNG gives the screen real, decodable image bytes to load.
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The image is uploaded to this URL first, so the screen finds it when it fetches the same
        // URL.
        String url = "http://localhost:18765/upload/cover/2001.png";
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("Content-Type", "image/png");
        OutputStream out = put.getOutputStream();
        out.write(png.toByteArray());
        out.close();
        // A 200 here confirms the upload landed before the screen is opened.
        assertEquals(200, put.getResponseCode());

        Activity caller = FragmentHost.caller();
        ContainerActivity.go(caller, 4, url);
        // Consumes the intent that go recorded on the caller and builds the ContainerActivity from
        // it.
        final Activity activity = FragmentHost.started(caller, ContainerActivity.class);
        final ImageView imageView = (ImageView) activity.findViewById(R.id.large_image_view);
        // The image loads asynchronously, so the test polls until a decoded BitmapDrawable is
        // actually set.
        FragmentHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return imageView.getDrawable() instanceof BitmapDrawable;
            }
        });
        // Tapping the image is expected to finish the activity at once, with no looper run needed.
        imageView.performClick();
        assertTrue(activity.isFinishing());
    }

    /** Type 12 (a CCDN point's page URL): the video at the URL is played. */
    @Test
    public void videoPlaysTheUrl() throws Exception {
        String url = "http://localhost:18765/upload/flash/1001/4001.mp4";
        Activity caller = FragmentHost.caller();
        ContainerActivity.go(caller, 12, url);
        Activity activity = FragmentHost.started(caller, ContainerActivity.class);
        // The shadow records the URI and the play state that the fragment set on the VideoView.
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.video_view));
        assertEquals(url, video.getVideoURIString());
        // START means start() was called on the view after the URI was set.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    /** Type 9 (groupAdd://, request 43): the text entered comes back as "text" with the caller's "extra". */
    @Test
    public void enterTextReturnsTheTextAndExtra() throws Exception {
        FragmentActivity caller = FragmentHost.caller();
        Event channel = new Event();
        channel.ID = 3001L;
        // The command for this channel event starts ContainerActivity for a result.
        ActivityHelper.executeActionCommand(caller, channel, "groupAdd://");
        // peek leaves the intent in place, so started() on the next line can still consume it.
        // Reversing the two calls would leave nothing to peek.
        assertEquals(43, shadowOf(caller).peekNextStartedActivityForResult().requestCode);
        Activity activity = FragmentHost.started(caller, ContainerActivity.class);
        EditText edit = (EditText) activity.findViewById(R.id.enter_text_edit);
        assertEquals("Enter the title", edit.getHint().toString());
        assertEquals("Create Group", activity.getTitle().toString());

        // With the field still empty, OK must show the empty-text toast and keep the screen open.
        activity.findViewById(R.id.enter_text_ok).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.ct_enter_text_empty), ShadowToast.getTextOfLatestToast());

        // The trailing space is there to show that the returned text is trimmed, as the assertion
        // below expects.
        edit.setText("Weekend hikers ");
        activity.findViewById(R.id.enter_text_ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Weekend hikers", result.getStringExtra("text"));
        // The channel's ID 3001 comes back as the string extra.
        assertEquals("3001", result.getStringExtra("extra"));
    }

    /** Type 13 (a scanned "&lt;APP&gt;://" code): confirming calls the page's URL with the session. */
    @Test
    public void qrSigninCallsThePageWithTheSession() throws Exception {
        FragmentHost.logInAs("ann@example.com");
        // One-element array so the anonymous handler, which runs on the server's own thread, can
        // store the query for the test to read.
        final String[] query = new String[1];
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort().
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/qrlogin", new HttpHandler() {
            @Override
            public void handle(HttpExchange x) throws java.io.IOException {
                query[0] = x.getRequestURI().getQuery();
                // Replies with ret 1 as JSON, the success reply the screen is expected to act on.
                byte[] body = "{\"ret\":1}".getBytes("UTF-8");
                x.sendResponseHeaders(200, body.length);
                x.getResponseBody().write(body);
                x.close();
            }
        });
        page.start();
        try {
            Activity caller = FragmentHost.caller();
            // The URL uses "localhost", which is the host name the screen shows and the one it
            // treats as allowed to get the session.
            ContainerActivity.go(caller, 13, "http://localhost:" + page.getAddress().getPort() + "/qrlogin?token=abc");
            final Activity activity = FragmentHost.started(caller, ContainerActivity.class);
            assertEquals("localhost", ((TextView) activity.findViewById(R.id.signin_host_view)).getText().toString());
            activity.findViewById(R.id.signin_confirm).performClick();
            FragmentHost.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return activity.isFinishing();
                }
            });
            // The screen keeps the code's own query and appends gid and aid for the signed-in
            // session.
            assertEquals("token=abc&gid=1001&aid=1001", query[0]);
            assertEquals(activity.getString(R.string.ct_signin_done), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            page.stop(0);
        }
    }

    /** Type 13 with a code naming another host than the app's web host: the session is not sent there. */
    @Test
    public void qrSigninSendsNoSessionToAnotherHost() throws Exception {
        FragmentHost.logInAs("ann@example.com");
        final String[] query = new String[1];
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records any request that arrives. It answers 200 with a length of -1, which HttpServer
        // sends as a response with no body.
        page.createContext("/qrlogin", x -> {
            query[0] = x.getRequestURI().getQuery();
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        page.start();
        try {
            Activity caller = FragmentHost.caller();
            ContainerActivity.go(caller, 13, "http://127.0.0.1:" + page.getAddress().getPort() + "/qrlogin?token=abc");
            final Activity activity = FragmentHost.started(caller, ContainerActivity.class);
            activity.findViewById(R.id.signin_confirm).performClick();
            // Ends either when a request arrives or when the failure toast shows. A refusing
            // screen therefore ends the wait quickly instead of timing out after ten seconds.
            FragmentHost.waitFor(() -> query[0] != null
                    || activity.getString(R.string.ct_signin_failed).equals(ShadowToast.getTextOfLatestToast()));
            // No request must have reached the page, so the session was never sent to this host.
            assertNull(query[0]);
            assertFalse(activity.isFinishing());
        } finally {
            page.stop(0);
        }
    }

    /** Type 8 (a room's option menu): shows the room's title and members; a new title is saved. */
    @Test
    public void roomUpdateShowsTheRoomAndRenamesIt() throws Exception {
        FragmentHost.logInAs("ann@example.com");
        final TestBackend.Result<Like> created = new TestBackend.Result<>();
        // Creates the room on the server. Its ID comes back through the callback and is read from
        // created.get().
        LikeProxy.getInstance().likeApi(1037556L, null, params("title", "Hikers", "type", 65), new LikeCallback() {
            @Override
            public void callback(Like like) {
                created.set(ret, error, like);
            }
        });
        final Long roomId = created.get().ID;
        final TestBackend.Result<Integer> added = new TestBackend.Result<>();
        // The command must return ret 1. The screen below is then expected to list two members.
        EventProxy.getInstance().command(1037556L, ":+" + roomId + "+@1002|", null, null, new CommandCallback() {
            @Override
            public void callback() {
                added.set(ret, error, ret);
            }
        });
        assertEquals(Integer.valueOf(1), added.get());

        Activity caller = FragmentHost.caller();
        ContainerActivity.go(caller, 8, roomId);
        Activity activity = FragmentHost.started(caller, ContainerActivity.class);
        final EditText title = (EditText) activity.findViewById(R.id.room_title_edit);
        final ListView members = (ListView) activity.findViewById(R.id.room_member_list);
        // The title and the member list fill in asynchronously, so the test waits until both are
        // present.
        FragmentHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Hikers".equals(title.getText().toString()) && members.getAdapter().getCount() == 2;
            }
        });
        // Members are listed in this order, so index 0 and index 1 are asserted separately.
        assertEquals("Ann Lee", members.getAdapter().getItem(0));
        assertEquals("Ben Kim", members.getAdapter().getItem(1));

        title.setText("Weekend hikers");
        activity.findViewById(R.id.room_save).performClick();
        // Waits for any toast and only then checks that it is the done message, so a failure toast
        // would fail the assertion instead of the wait.
        FragmentHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(activity.getString(R.string.ct_done), ShadowToast.getTextOfLatestToast());
        final TestBackend.Result<Like> reread = new TestBackend.Result<>();
        // Reads the room back from the server to prove that the rename was stored and not only
        // shown.
        LikeProxy.getInstance().getLike(null, roomId, null, true, new LikeCallback() {
            @Override
            public void callback(Like like) {
                reread.set(ret, error, like);
            }
        });
        assertEquals("Weekend hikers", reread.get().Title);
    }

    /** Type 16 (posting to an app-music event): a music added by title and link is listed and stored. */
    @Test
    public void appMusicAddsAndListsAMusic() throws Exception {
        FragmentHost.logInAs("ann@example.com");
        Activity caller = FragmentHost.caller();
        ContainerActivity.go(caller, 16, 3001L);
        final Activity activity = FragmentHost.started(caller, ContainerActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.music_list);
        // Drains the main looper so the initial list load has run before the list is checked for
        // emptiness.
        FragmentHost.idle();
        assertEquals(0, list.getAdapter().getCount());

        ((EditText) activity.findViewById(R.id.music_title_edit)).setText("Morning song");
        activity.findViewById(R.id.music_add).performClick();
        assertEquals(activity.getString(R.string.ct_music_required), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.music_link_edit)).setText("http://localhost:18765/upload/music/morning.mp3");
        activity.findViewById(R.id.music_add).performClick();
        FragmentHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        assertEquals("Morning song", list.getAdapter().getItem(0));

        final TestBackend.Result<List<Chat>> listed = new TestBackend.Result<>();
        // Lists the event's chats on the server to check what was stored.
        EventProxy.getInstance().command(3001L, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                listed.set(ret, error, chats);
            }
        });
        Chat music = null;
        // Keeps the last chat with the matching title. The value stays null if none matches, which
        // the next assertion catches.
        for (Chat chat : listed.get()) {
            if ("Morning song".equals(chat.Title)) {
                music = chat;
            }
        }
        assertNotNull(music);
        // The stored chat must have the music type and the exact link entered.
        assertEquals(Integer.valueOf(Chat.TYPE_MUSIC), music.Type);
        assertEquals("http://localhost:18765/upload/music/morning.mp3", music.FileUrl);
    }

    /** Type 2 (chatAdd:// "new friends"): a request sent to the host is listed; accepting opens a 1:1 room. */
    @Test
    public void newFriendsListsARequestAndAcceptsIt() throws Exception {
        FragmentHost.logInAs("ben@example.com");
        final TestBackend.Result<Chat> sent = new TestBackend.Result<>();
        // Posts the request as the first signed-in user, addressed with "to" to the account that
        // logs in next.
        ChatProxy.getInstance().chatApi(1801946L, null, params("type", 62, "message", "Add Friend Request",
                "title", "Add Friend Request", "to", 1003L), new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                sent.set(ret, error, chat);
            }
        });
        sent.get();
        // ret is checked after get() so the post is known to have succeeded before switching
        // users.
        assertEquals(1, sent.ret);

        // Switches the session so the screen opens as the request's recipient.
        FragmentHost.logInAs("cy@example.com");
        Activity caller = FragmentHost.caller();
        ContainerActivity.go(caller, 2);
        Activity activity = FragmentHost.started(caller, ContainerActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.new_friends_list);
        FragmentHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        // Builds a row straight from the adapter to read its name and press its accept button.
        final android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ben Kim", ((TextView) row.findViewById(R.id.new_friend_name)).getText().toString());
        row.findViewById(R.id.new_friend_accept).performClick();
        // The row is rebuilt on every poll because the adapter can redraw after accepting. A
        // disabled accept button marks the request as handled.
        FragmentHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Button accept = (Button) list.getAdapter().getView(0, null, list).findViewById(R.id.new_friend_accept);
                return !accept.isEnabled();
            }
        });

        final TestBackend.Result<List<Like>> rooms = new TestBackend.Result<>();
        // Lists the rooms so the test can check that accepting created exactly one.
        EventProxy.getInstance().command(1037556L, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                rooms.set(ret, error, likes);
            }
        });
        assertEquals(1, rooms.get().size());
        // The single room is one-to-one and records 1002 as its OriginalID.
        assertEquals(Integer.valueOf(Like.TYPE_ONE_TO_ONE), rooms.value.get(0).Type);
        assertEquals(Long.valueOf(1002L), rooms.value.get(0).OriginalID);
    }
}
