/*
 * setUp gives each test a fresh process state, a running BackendServer and a signed-in user.
 * createChat then posts chats through ChatProxy, registering each video URL with ShadowMediaPlayer
 * so its player can play to the end. The test only advances the clock through runUntil, then reads
 * pager state and pages found by their fragment tags; it never touches the UI.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.garmeren.android.R;
import com.garmeren.android.TestBackend;
import com.garmeren.android.fragments.autoplay.AutoplayADFragment;
import com.garmeren.android.fragments.autoplay.AutoplayGiftFragment;
import com.garmeren.android.fragments.autoplay.AutoplayMediaFragment;
import com.garmeren.android.httpproxy.ChatProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.ChatCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Auto-play of a list of chats: AutoPlayActivity.goPlay pages through them as each finishes (a
 * video at its end, a gift page or the ad page after its time), puts the ad page after the sixth
 * id, and finishes after the last page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AutoPlayActivityTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        // Login is asynchronous; the Result latch blocks until the callback runs, and the test
        // requires ret 1 before going on.
        final TestBackend.Result<Event> login = new TestBackend.Result<>();
        UserProxy.getInstance().login("ann@example.com", "secret", new EventCallback() {
            @Override
            public void callback(Event event) {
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
     * Creates a chat in channel 3001 and returns its server ID; pageUrl is given only for video
     * chats and may be null.
     */
    private long createChat(int type, String title, String pageUrl, int cashPoints) throws Exception {
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("type", type));
        params.add(new NameValue("title", title));
        if (pageUrl != null) {
            params.add(new NameValue("pageurl", pageUrl));
            // The shadow player needs media info for a URL before it can prepare it; 3000 and 0
            // make a 3 s clip with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pageUrl), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        params.add(new NameValue("cashpoints", cashPoints));
        final TestBackend.Result<Chat> created = new TestBackend.Result<>();
        ChatProxy.getInstance().chatApi(3001L, null, params, new ChatCallback() {
            @Override
            public void callback(Chat chat) {
                created.set(ret, error, chat);
            }
        });
        // get waits up to 10 s for the callback, then the new chat's ID is returned.
        return created.get().ID;
    }

    /** Lets the clock run (players, timers) and the network answer until done. */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        // At most 400 steps of 250 ms looper time, 100 s of simulated clock, each with a short
        // real sleep for network threads; the final assert fails if done is still false.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }

    /** The pager's page at position, by the tag FragmentPagerAdapter gives it. */
    private static Fragment page(AutoPlayActivity activity, ViewPager pager, int position) {
        // FragmentPagerAdapter tags its pages with the pager id and position; a page not yet
        // created gives null, which fails the instanceof checks.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    @Test
    public void pagesThroughTheChatsWithTheAdPageAndFinishes() throws Exception {
        long[] ids = new long[7];
        for (int i = 0; i < 7; i++) {
            // Index 4 is a type 1 gift chat with 10 cash points and no video; the other six are
            // type 14 clips. Pages 0 to 5 hold ids 0 to 5, the ad is page 6 and id 6 is page 7.
            ids[i] = i == 4
                    ? createChat(1, "Gift", null, 10)
                    : createChat(14, "Clip " + i, "http://localhost:18765/upload/flash/1001/clip" + i + ".mp4", 0);
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // goPlay only records a start intent on the host; the test builds the AutoPlayActivity
        // from that intent itself.
        AutoPlayActivity.goPlay(host, ids);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(AutoPlayActivity.class.getName(), started.getComponent().getClassName());
        final AutoPlayActivity activity = Robolectric.buildActivity(AutoPlayActivity.class, started).setup().get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager_view);

        // Seven ids give eight pages: the ad slot follows the sixth id.
        assertEquals(8, pager.getAdapter().getCount());
        assertTrue(page(activity, pager, 0) instanceof AutoplayMediaFragment);
        assertTrue(page(activity, pager, 4) instanceof AutoplayGiftFragment);

        // The first clip ends after its 3 s and the pager moves to page 1; by then the progress
        // text is expected to be filled.
        runUntil(() -> pager.getCurrentItem() == 1);
        TextView progress = (TextView) activity.findViewById(R.id.progress_view);
        assertFalse(progress.getText().toString().isEmpty());

        // Pages 1 to 5 advance in turn, including the gift page on its timer.
        runUntil(() -> pager.getCurrentItem() == 6);
        assertTrue(page(activity, pager, 6) instanceof AutoplayADFragment);
        // The ad page moves on by itself.
        runUntil(() -> pager.getCurrentItem() == 7);
        // After the last page there is nothing left to move to, so the activity finishes.
        runUntil(() -> activity.isFinishing());
    }
}
