/*
 * An end-to-end test of CCDNService on a local test backend. It first lets the splash screen fill
 * in the node address, sets the account IDs, and marks Wi-Fi as connected. It then uploads a 200
 * KiB video, creates a chat that points to it, and fetches channel 3001. The service is bound and
 * opened, and started only after the listener reports onOpened. The test polls the backend for
 * node comments, downloads the video back from the node, plays it in the player, and after close
 * waits until the channel's node comment is deleted.
 */
package com.garmeren.android.ccdn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.activities.HLSPlayerActivity;
import com.garmeren.android.activities.SplashActivity;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.ItemVideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job "share a video as a node": on Wi-Fi the service opens its port, serves the chat's video it
 * downloaded under /flash/<GID>/<chatId>.mp4 with AndServer and FileRequestHandler, posts its
 * node comments (type 90) at the address the launcher's remote config gives, from which a viewer plays,
 * and deletes the channel's node comment when it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CCDNServiceTest {
    /**
     * One client is shared by the PUT, the node download and nothing else; the app's own calls go
     * through its proxies.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    private BackendServer server;
    /**
     * Kept as a field so tearDown can close the service if the test fails before its own close; it
     * is set to null after that close so it is not closed twice.
     */
    private CCDNService.CCDNBinder binder;

    @After
    public void tearDown() {
        if (binder != null) {
            binder.close();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void servesTheDownloadedVideoAndWithdrawsTheNodeOnClose() throws Exception {
        server = TestBackend.start();
        // the launcher loads the remote config (HOTFIX_URL): the node's address is this machine's as the backend sees it
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The node address is filled in only after the remote config is loaded, so the test polls
        // until it is non-empty.
        waitFor(() -> !AppConfiguration.get().st_ip.isEmpty());
        AppConfiguration config = AppConfiguration.get();
        config.ACCOUNT_ID = 1001L;
        // GID 1001 is the number that appears in the node path /flash/1001/ asserted below.
        config.GID = 1001L;
        config.PROFILE_ID = 2001L;
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set to a connected Wi-Fi connection because the service opens its
        // port on Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // a video on the storage and a chat that points to it
        byte[] video = new byte[200 * 1024];
        // A fixed seed of 5 makes the 204800 bytes the same on every run, and the same bytes are
        // compared byte for byte after the download from the node.
        new Random(5).nextBytes(video);
        String videoUrl = "http://localhost:18765/upload/flash/1002/ccdn-source.mp4";
        try (Response put = HTTP.newCall(new Request.Builder().url(videoUrl)
                .put(RequestBody.create(MediaType.parse("video/mp4"), video)).build()).execute()) {
            assertTrue(put.isSuccessful());
        }
        final TestBackend.Result<Chat> created = new TestBackend.Result<>();
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("title", "node video"));
        params.add(new NameValue("type", 1));
        params.add(new NameValue("pageurl", videoUrl));
        // A type-1 chat whose pageurl is the uploaded file, created on channel 3001.
        ChatProxy.getInstance().chatApi(3001L, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat, List<Comment> comments) {
                created.set(ret, null, chat);
            }
        });
        final Chat chat = created.get();
        final TestBackend.Result<Event> channel = new TestBackend.Result<>();
        EventProxy.getInstance().getEvent(3001L, new EventCallback() {
            @Override
            public void callback(Event event) {
                channel.set(ret, null, event);
            }
        });
        assertNotNull(channel.get());

        CCDNService service = Robolectric.setupService(CCDNService.class);
        binder = (CCDNService.CCDNBinder) service.onBind(new Intent(app, CCDNService.class));
        final boolean[] opened = new boolean[1];
        final boolean[] closed = new boolean[1];
        binder.setListener(new CCDNService.ServiceListener() {
            public void onOpened() {
                opened[0] = true;
            }

            public void onClosed() {
                closed[0] = true;
            }

            public void onError(String error) {
                // Turns any error reported by the service into an assertion failure.
                throw new AssertionError(error);
            }
        });
        // start must wait for onOpened, because the node needs its open port before it can post an
        // address.
        binder.open();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return opened[0];
            }
        });
        binder.start(channel.get(), Arrays.asList(chat));

        // the channel's node comment names the node's address, the chat's the video on the node
        final String[] nodeUrl = new String[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Polls the chat's node comment on channel 3001 until one exists, then keeps its
                // PageUrl.
                List<Comment> nodes = nodeComments(3001L, chat.ID, 6);
                if (!nodes.isEmpty()) {
                    nodeUrl[0] = nodes.get(0).PageUrl;
                }
                return nodeUrl[0] != null;
            }
        });
        // The address must be loopback, on a port of 5 followed by four digits (50000 to 59999),
        // ending in the GID and the chat id; the URL is used as the failure message.
        assertTrue(nodeUrl[0], nodeUrl[0].matches("http://127\\.0\\.0\\.1:5\\d{4}/flash/1001/" + chat.ID + "\\.mp4"));
        try (Response got = HTTP.newCall(new Request.Builder().url(nodeUrl[0]).build()).execute()) {
            assertEquals(200, got.code());
            assertArrayEquals(video, got.body().bytes());
        }
        // Exactly one node comment is expected on the channel itself, which is the one close must
        // remove.
        assertEquals(1, nodeComments(3001L, 3001L, 1).size());
        // a viewer plays the chat from the node (the device's player knows only the node's address)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(nodeUrl[0]), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HLSPlayerActivity.play(host, 3001L, chat.ID, null, null, null);
        // Builds the player from the intent play() started on the host.
        HLSPlayerActivity player = Robolectric.buildActivity(HLSPlayerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(() -> ((ItemVideoView) player.findViewById(R.id.video_view)).isPlaying());

        binder.close();
        binder = null;
        // onClosed is checked straight after close() with no wait.
        assertTrue(closed[0]);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Deleting the comment on the backend is asynchronous, so the test polls until the
                // channel's list is empty.
                return nodeComments(3001L, 3001L, 1).isEmpty();
            }
        });
    }

    /**
     * Fetches comments of kind 90 (node comments) for one target, up to 20 of them, and returns
     * the callback's list.
     */
    private static List<Comment> nodeComments(Long channelId, Long targetId, int type) throws Exception {
        final TestBackend.Result<List<Comment>> list = new TestBackend.Result<>();
        CommentProxy.getInstance().getList(channelId, targetId, type, 90, null, true, 20, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> comments) {
                list.set(ret, null, comments);
            }
        });
        return list.get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 15-second limit; the condition is checked before each pass of the main looper, which
        // is idled and then followed by a 50 ms sleep so background threads can post their
        // results.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
