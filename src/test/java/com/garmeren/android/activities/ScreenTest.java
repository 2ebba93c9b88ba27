package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.garmeren.android.TestBackend;
import com.garmeren.android.fragments.FragmentHost;
import com.garmeren.android.httpproxy.CommentProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.ProxyTestBase;
import com.garmeren.android.httpproxy.callback.CommandCallback;
import com.garmeren.android.httpproxy.callback.CommentListCallback;
import com.garmeren.android.model.Chat;
import com.garmeren.android.model.Comment;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the screen tests: a fresh stand-in with Ann signed in, a host that starts the
 * screen as its callers do, and waits for results that come back on other threads.
 */
abstract class ScreenTest extends ProxyTestBase {
    private static final Map<Activity, ActivityController<?>> OPENED = new HashMap<>();

    @Before
    public void signIn() throws Exception {
        OPENED.clear();
        logInAs("ann@example.com");
    }

    static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Builds the activity the host was asked to start, with that intent. */
    static <T extends Activity> T opened(Activity host, Class<T> type) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.put(controller.get(), controller);
        return controller.get();
    }

    static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Answers the picker or the pin map the screen opened, as they answer. */
    static void answer(Activity screen, Intent data) {
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, data);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        FragmentHost.waitFor(condition);
    }

    static void waitFinished(final Activity activity) throws Exception {
        waitFor(activity::isFinishing);
        // As the system does with a finished screen.
        ActivityController<?> controller = OPENED.remove(activity);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** The chats of channel or room id as the stand-in holds them, newest first. */
    static List<Chat> chatsOf(long id) throws Exception {
        final TestBackend.Result<List<Chat>> reply = new TestBackend.Result<>();
        EventProxy.getInstance().command(id, ":", null, null, true, new CommandCallback() {
            @Override
            public void callback() {
                reply.set(ret, error, chats);
            }
        });
        return reply.get();
    }

    static List<Comment> commentsOn(long channel, long chat) throws Exception {
        final TestBackend.Result<List<Comment>> reply = new TestBackend.Result<>();
        CommentProxy.getInstance().getList(channel, chat, 6, null, true, null, null, new CommentListCallback() {
            @Override
            public void callback(List<Comment> list) {
                reply.set(ret, error, list);
            }
        });
        return reply.get();
    }

    static File file(String name, Object content) throws Exception {
        File file = new File(Files.createTempDirectory("pick").toFile(), name);
        Files.write(file.toPath(), content instanceof byte[] ? (byte[]) content
                : String.valueOf(content).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** What the storage serves at url. */
    static byte[] fetch(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }
}
