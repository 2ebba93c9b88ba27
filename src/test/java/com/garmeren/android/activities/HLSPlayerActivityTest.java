/*
 * Plays a chat's video through HLSPlayerActivity against a local backend. The test uploads a short
 * file by HTTP PUT and creates a type-14 chat whose pageurl points at it. It then tells
 * Robolectric's media player that this URL lasts 60000 ms, starts the player at 5000 ms and waits
 * until the video view plays. Next it drives the play button, the seek bar and the full-screen
 * button. Last it tears the activity down and expects a PlayerSeekToEvent on the bus that carries
 * the chat id and a position no earlier than the one the video had reached.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmeren.android.EventBus;
import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.events.PlayerSeekToEvent;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;
import com.garmeren.android.view.ItemVideoView;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing a chat's video: HLSPlayerActivity.play loads the chat from the backend stand-in and plays
 * its PageUrl (a file uploaded to the stand-in) from the given position, with the player UI's pause,
 * seek and full screen; on leaving it reports the position reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HLSPlayerActivityTest {
    private BackendServer server;

    /**
     * Receives the PlayerSeekToEvent that the player posts as it closes. It is registered before
     * the activity is built and read after teardown.
     */
    public static class InlinePlayerStandIn {
        public PlayerSeekToEvent seek;

        @Subscribe
        public void whenSeekTo(PlayerSeekToEvent ev) {
            seek = ev;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        final TestBackend.Result<Event> login = new TestBackend.Result<>();
        UserProxy.getInstance().login("ann@example.com", "secret", new EventCallback() {
            @Override
            public void callback(Event event) {
                // ret and error are the callback's own fields, passed on with the event so the
                // test can read them through login after get.
                login.set(ret, error, event);
            }
        });
        login.get();
        assertEquals(1, login.ret);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs the main looper's queued work every 20 ms until done holds or ten seconds pass. The
     * last call rechecks the condition, so one met on the final pass still counts and only a real
     * miss fails with "timed out".
     */
    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    @Test
    public void playsTheVideoWithPauseSeekAndFullScreen() throws Exception {
        String url = "http://localhost:18765/upload/flash/1001/ride.mp4";
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // The file must be stored before the chat points at it, so the upload has to answer 200.
        assertEquals(200, put.getResponseCode());

        List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", 14));
        params.add(new NameValue("title", "Evening ride"));
        params.add(new NameValue("pageurl", url));
        final TestBackend.Result<Chat> created = new TestBackend.Result<>();
        ChatProxy.getInstance().chatApi(3001L, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                created.set(ret, error, chat);
            }
        });
        final Chat chat = created.get();
        assertNotNull(chat);
        // The device's player is Robolectric's: it is told how long the served file plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // play only starts an intent on host, so the test takes that intent from the shadow and
        // builds the player activity from it; 5000 is the start position in ms.
        HLSPlayerActivity.play(host, 3001L, chat.ID, null, 5000, null);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(HLSPlayerActivity.class.getName(), started.getComponent().getClassName());
        InlinePlayerStandIn inline = new InlinePlayerStandIn();
        EventBus.getBus().register(inline);
        ActivityController<HLSPlayerActivity> controller = Robolectric.buildActivity(HLSPlayerActivity.class, started).setup();
        final HLSPlayerActivity player = controller.get();

        // The chat is fetched and the video prepared after setup returns, so the view may be
        // missing or idle at first.
        idleUntil(() -> player.findViewById(R.id.video_view) != null
                && ((ItemVideoView) player.findViewById(R.id.video_view)).isPlaying());
        final ItemVideoView video = (ItemVideoView) player.findViewById(R.id.video_view);
        // Starting at 5000 ms means the current position can't be below it once playing.
        assertTrue(video.getCurrentPosition() >= 5000);
        assertEquals("Evening ride", ((TextView) player.findViewById(R.id.player_title_view)).getText().toString());

        player.findViewById(R.id.player_play_btn).performClick();
        // The same button pauses and resumes, so two clicks must return playback to playing.
        assertFalse(video.isPlaying());
        player.findViewById(R.id.player_play_btn).performClick();
        assertTrue(video.isPlaying());

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.player_seek_bar);
        // The listener is called directly with fromUser true, as a drag would; 600 ms of looper
        // time then passes before the position is checked. The progress may differ from 500 by up
        // to 20.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(video.getCurrentPosition() >= 30000);
        assertEquals(500, seekBar.getProgress(), 20);

        player.findViewById(R.id.player_fullscreen_btn).performClick();
        // The full-screen button asks for landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());

        // The position is read before teardown so the reported position can be compared with it.
        int reached = video.getCurrentPosition();
        controller.pause().stop().destroy();
        EventBus.getBus().unregister(inline);
        assertNotNull("no position reported", inline.seek);
        assertEquals(chat.ID.longValue(), inline.seek.itemId);
        assertTrue(inline.seek.position >= reached);
    }
}
